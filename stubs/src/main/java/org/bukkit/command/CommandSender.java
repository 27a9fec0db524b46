// Stand-in for Paper's CommandSender (not the real API).
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean isOp();

    default void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Every permission is granted to operators, as for plugin.yml's "default: op". */
    default boolean hasPermission(String permission) { return isOp(); }
}
