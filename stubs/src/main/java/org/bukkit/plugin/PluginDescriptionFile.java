// Stand-in for the Spigot API: what a plugin.yml says of its plug-in.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

public class PluginDescriptionFile {

    private final Map<String, Object> yml;

    public PluginDescriptionFile(Map<String, Object> yml) {
        this.yml = yml;
    }

    public String getName() {
        return (String) yml.get("name");
    }

    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }

    @SuppressWarnings("unchecked")
    public List<String> getSoftDepend() {
        return (List<String>) yml.getOrDefault("softdepend", List.of());
    }
}
