// Stand-in for Paper's Plugin (not the real API).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();
    Logger getLogger();
    File getDataFolder();
}
