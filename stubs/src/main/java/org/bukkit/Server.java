// Stand-in for a Spigot server: loads plug-in jars, enables them, ticks their tasks, hands them commands and
// events, and carries out the console lines that the README lists. It is also the console, plug-in manager
// and scheduler that Bukkit hands out.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server implements CommandSender {

    private record Handler(JavaPlugin plugin, Listener listener, Method method) {}

    private static final class Task {
        final Runnable run;
        final long period;
        long next;
        Task(Runnable run, long next, long period) { this.run = run; this.next = next; this.period = period; }
    }

    private final File folder;
    private final PrintStream out;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<Integer, Task> tasks = new TreeMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final List<Player> players = new ArrayList<>();
    private long tick;
    private int nextTaskId = 1;

    /** A server working in folder, printing to out; with placeholderApi it holds the plug-in PlaceholderAPI. */
    public Server(File folder, PrintStream out, boolean placeholderApi) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        PlaceholderAPI.EXPANSIONS.clear();
        if (placeholderApi) add(new JavaPlugin() {}, Map.of("name", "PlaceholderAPI", "version", "stand-in"), null);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out, !Arrays.asList(args).contains("--without-placeholderapi"));
        for (String arg : args) {
            if (!arg.startsWith("--")) server.load(new File(arg));
        }
        server.enable();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                out.println(e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            server.tick(1);
            for (String line; (line = lines.poll()) != null; ) {
                try {
                    if (!server.line(line)) return;
                } catch (Exception e) {
                    out.println("Error in line '" + line + "': " + e);
                }
            }
            Thread.sleep(50);
        }
    }

    // ---- plug-ins ----

    /** Loads the plug-in jar (or class folder) from its plugin.yml. */
    @SuppressWarnings("unchecked")
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        add(plugin, yml, loader);
        ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet()
                .forEach(name -> commands.put(name.toLowerCase(), new Command(name, plugin)));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of()))
                .forEach((name, perm) -> permissionDefaults.put(name, String.valueOf(perm.get("default"))));
    }

    private void add(JavaPlugin plugin, Map<String, Object> yml, URLClassLoader loader) {
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        plugins.add(plugin);
    }

    /** Enables the plug-ins, each after those that it soft-depends on. */
    public void enable() {
        List<JavaPlugin> left = new ArrayList<>(plugins);
        while (!left.isEmpty()) {
            JavaPlugin next = left.stream()
                    .filter(p -> p.getDescription().getSoftDepend().stream()
                            .noneMatch(name -> left.stream().anyMatch(o -> o.getName().equals(name))))
                    .findFirst().orElse(left.get(0));
            left.remove(next);
            next.setEnabled(true);
        }
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Only turns the plug-in off here; Spigot's plug-in manager also cancels the plug-in's
     * scheduled tasks and unregisters its listeners.
     */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }

    public Server getPluginManager() {
        return this;
    }

    public Command getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.add(new Handler(plugin, listener, method));
        }
    }

    public <T extends Event> T callEvent(T event) {
        // Handlers run in registration order, with no EventPriority ordering and no
        // ignoreCancelled skipping, both of which Spigot applies.
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.plugin().isEnabled() || !handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                // A handler's exception is rethrown here, where Spigot logs it and goes on with
                // the remaining handlers.
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return event;
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = getCommand(words[0]);
        // No check of the command's permission and no usage message when the executor returns
        // false, both of which Spigot's plug-in commands give; Spigot's unknown-command text also
        // differs.
        if (command == null || !command.getPlugin().isEnabled() || command.getExecutor() == null) {
            out.println("Unknown command: " + line);
            return false;
        }
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // ---- scheduler ----

    public Server getScheduler() {
        return this;
    }

    /** Runs run after delay ticks (at least one), then every period ticks when period is above 0; gives its id. */
    public int schedule(Runnable run, long delay, long period) {
        tasks.put(nextTaskId, new Task(run, tick + Math.max(1, delay), period));
        return nextTaskId++;
    }

    /**
     * The plug-in argument is ignored, so a disabled plug-in can still schedule here, where Spigot
     * throws.
     */
    public void runTask(JavaPlugin plugin, Runnable run) {
        schedule(run, 1, 0);
    }

    public void cancelTask(int id) {
        tasks.remove(id);
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick++;
            for (Map.Entry<Integer, Task> entry : new ArrayList<>(tasks.entrySet())) {
                Task task = entry.getValue();
                if (task.next > tick || tasks.get(entry.getKey()) != task) continue;
                if (task.period > 0) task.next += task.period;
                else tasks.remove(entry.getKey());
                task.run.run();
            }
        }
    }

    // ---- players and worlds ----

    public List<Player> getOnlinePlayers() {
        // Hands out the live list; Spigot gives a view that can't be changed.
        return players;
    }

    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    private Optional<Player> online(String name) {
        return players.stream().filter(p -> p.getName().equals(name)).findFirst();
    }

    private Player player(String name) {
        return online(name).orElseThrow(() -> new IllegalArgumentException("no player " + name));
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /** The default of a permission that a loaded plugin.yml declares, or null. */
    public String getPermissionDefault(String permission) {
        return permissionDefaults.get(permission);
    }

    public List<String> getDeclaredPermissions() {
        return new ArrayList<>(permissionDefaults.keySet());
    }

    public void quit(Player player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player);
    }

    // ---- the console ----

    @Override
    public void sendMessage(String message) {
        out.println(message);
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every check passes for the console here; Spigot's console, though an operator, gets
        // false for a permission whose default is false.
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    /** Carries out one console line; false once the server stopped. */
    public boolean line(String line) {
        String[] w = line.trim().split(" +");
        switch (w[0]) {
            case "" -> { }
            case "stop" -> {
                for (int i = plugins.size() - 1; i >= 0; i--) plugins.get(i).setEnabled(false);
                out.println("Stopped with " + tasks.size() + " task(s) still scheduled");
                return false;
            }
            case "join" -> {
                Player player = new Player(this, w[1], w.length > 2 && w[2].equals("op"),
                        new Location(world("world"), 0, 64, 0, 0, 0));
                players.add(player);
                callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> quit(player(w[1]));
            case "perm" -> player(w[1]).setPermission(w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
            case "as" -> dispatchCommand(player(w[1]), rest(line, 2).replaceFirst("^/", ""));
            case "tab" -> {
                String[] words = rest(line, 2).replaceFirst("^/", "").split(" ", -1);
                Command command = getCommand(words[0]);
                out.println(command == null || command.getTabCompleter() == null ? "[]"
                        : command.getTabCompleter().onTabComplete(player(w[1]), command, words[0],
                                Arrays.copyOfRange(words, 1, words.length)));
            }
            case "move" -> {
                Player player = player(w[1]);
                Location from = player.getLocation();
                Location to = new Location(from.getWorld(), from.getX() + Double.parseDouble(w[2]),
                        from.getY() + Double.parseDouble(w[3]), from.getZ() + Double.parseDouble(w[4]),
                        from.getYaw() + (w.length > 5 ? Float.parseFloat(w[5]) : 0),
                        from.getPitch() + (w.length > 6 ? Float.parseFloat(w[6]) : 0));
                player.setLocation(callEvent(new PlayerMoveEvent(player, from.clone(), to)).getTo());
            }
            case "world" -> {
                Player player = player(w[1]);
                Location at = player.getLocation();
                player.setLocation(new Location(world(w[2]), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()));
                callEvent(new PlayerChangedWorldEvent(player));
            }
            case "damage" -> out.println("damage " + cancelled(callEvent(new EntityDamageEvent(player(w[1])))));
            case "burn" -> out.println("burn " + cancelled(callEvent(new EntityCombustEvent(player(w[1])))));
            case "click" -> {
                Player player = player(w[1]);
                Inventory view = player.getOpenInventory();
                int slot = Integer.parseInt(w[2]);
                out.println("click " + cancelled(callEvent(new InventoryClickEvent(player, view, slot,
                        slot < view.getSize() ? view.getItem(slot) : null))));
            }
            case "papi" -> out.println(PlaceholderAPI.setPlaceholders(online(w[1]).orElse(null), rest(line, 2)));
            case "info" -> out.println(player(w[1]).info());
            default -> dispatchCommand(this, line.trim().replaceFirst("^/", ""));
        }
        return true;
    }

    private static String rest(String line, int words) {
        return line.stripLeading().split(" +", words + 1)[words];
    }

    private static String cancelled(Event event) {
        return event.isCancelled() ? "cancelled" : "not cancelled";
    }
}
