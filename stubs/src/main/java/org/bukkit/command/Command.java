// Stand-in for Paper's Command (not the real API): a command as plugin.yml declares it.
package org.bukkit.command;

public class Command {
    private final String name;
    private final String permission;
    private final String usage;

    protected Command(String name, String permission, String usage) {
        this.name = name;
        this.permission = permission;
        this.usage = usage;
    }

    public String getName() { return name; }
    public String getPermission() { return permission; }
    public String getUsage() { return usage; }
}
