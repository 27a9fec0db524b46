// Stand-in for Paper's PlayerInventory (not the real API): the items a player holds, without slots.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayerInventory {
    private final List<ItemStack> items = new ArrayList<>();

    /** Everything fits, so the map of what was left over is always empty. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        items.addAll(List.of(stacks));
        return new HashMap<>();
    }

    public void clear() { items.clear(); }
}
