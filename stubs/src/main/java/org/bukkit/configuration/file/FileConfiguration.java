// Stand-in for the Spigot API: a plug-in's config.yml, read with SnakeYAML; paths are dotted ("AFK-Kick.Time").
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads the YAML into nested maps and keeps no default section, so a missing key yields the def
 * argument rather than a bundled value, as Bukkit's would.
 */
public class FileConfiguration {

    private final Map<?, ?> root;

    private FileConfiguration(Map<?, ?> root) {
        this.root = root == null ? Map.of() : root;
    }

    /** Reads the file; a missing one gives an empty configuration. */
    public static FileConfiguration load(File file) {
        if (!file.exists()) return new FileConfiguration(null);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return new FileConfiguration(new Yaml().load(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) node = node instanceof Map<?, ?> map ? map.get(key) : null;
        return node;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Every element is kept, maps and nulls included; Bukkit's getStringList keeps only
        // strings and primitive wrappers.
        if (get(path) instanceof List<?> values) values.forEach(v -> list.add(String.valueOf(v)));
        return list;
    }
}
