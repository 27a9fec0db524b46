// Stand-in for Paper's Material (not the real API): a few of the game's materials.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, OAK_LOG, OAK_PLANKS, GLASS, TORCH,
    DIAMOND, IRON_INGOT, GOLD_INGOT, BREAD, APPLE, DIAMOND_SWORD, DIAMOND_PICKAXE;

    /** Name as in "diamond" or "minecraft:diamond", any case; null when there is no such material. */
    public static Material matchMaterial(String name) {
        String n = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material m : values()) if (m.name().equals(n)) return m;
        return null;
    }
}
