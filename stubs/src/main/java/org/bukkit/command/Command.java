// Stand-in for the Spigot API: a command that a plugin.yml declares, with its executor and tab completer.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {

    private final String name;
    private final JavaPlugin plugin;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public Command(String name, JavaPlugin plugin) {
        this.name = name;
        this.plugin = plugin;
    }

    public String getName() { return name; }
    public JavaPlugin getPlugin() { return plugin; }
    public CommandExecutor getExecutor() { return executor; }
    public TabCompleter getTabCompleter() { return tabCompleter; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }
}
