// Stand-in for Paper's ConsoleCommandSender (not the real API): what it is sent goes to the console.
package org.bukkit.command;

import java.util.logging.Logger;

public class ConsoleCommandSender implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    @Override public void sendMessage(String message) { Logger.getLogger("Server").info(message); }
}
