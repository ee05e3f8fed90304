/*
 * Tracks player idleness on a Bukkit server, marks idle players AFK, freezes their movement, and
 * can warn and then kick them after a further delay. A timer running every 20 ticks compares each
 * online player's lastActivity timestamp with the timeout and calls toggleAFK, which the afk
 * command also uses. Move events refresh the timestamp, and when a move carries real input they
 * run the same leave steps inline. Entering AFK saves walk and fly speeds before lowering them and
 * schedules warning and kick tasks whose IDs are stored per UUID, so leaving, quitting, joining,
 * changing world or clearing can cancel them. Chat text passes through PlaceholderAPI and then
 * color, and getters at the end expose the state to a placeholder expansion.
 */
package com.zenterel.manageafk;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * ManageAFK main class
 */
public class ManageAFK extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    // ======== Core state ========
    private final Set<UUID> afkPlayers = new HashSet<>();
    /**
     * Scheduler task ID of each AFK player's pending kick, written by scheduleFor and removed and
     * cancelled by cancelPlayerTasks.
     */
    private final Map<UUID, Integer> kickTasks = new HashMap<>();
    /**
     * Scheduler task ID of the pending kick warning; filled only when the warning time fits before
     * the kick time.
     */
    private final Map<UUID, Integer> warningTasks = new HashMap<>();

    // Movement restore
    private final Map<UUID, Float> oldWalkSpeed = new HashMap<>();
    /**
     * Together with oldWalkSpeed, this is filled by freezeMovement and drained by restoreMovement.
     * restoreMovement only writes back speeds it finds here, so calling it for a player who was
     * never frozen changes nothing.
     */
    private final Map<UUID, Float> oldFlySpeed  = new HashMap<>();

    // ======== Configuration values ========
    private boolean opAfk;
    /**
     * opAfk and nonOpAfk decide whether ops and non-ops are subject to the idle timeout and the
     * kick; both shouldApplyTimeout and shouldApplyKick check them.
     */
    private boolean nonOpAfk;
    /**
     * When false, join, leave, kick, reload and clear events are not echoed to the console.
     */
    private boolean consoleLogging;

    /**
     * Converted to milliseconds by the timer, so the default of 90 gives a cutoff of 90000 ms of
     * no input.
     */
    private int afkTimeoutSeconds;      // AFK-Timeout
    private boolean kickEnabled;        // AFK-Kick.Enabled
    /**
     * Counted from the moment of entering AFK and turned into ticks by scheduleFor; for example,
     * 180 seconds becomes a 3600-tick delay.
     */
    private int kickAfterSeconds;       // AFK-Kick.Time
    private boolean warnEnabled;        // AFK-Kick-Warning.Enabled
    /**
     * The warning fires this many seconds before the kick, and only when the value is positive and
     * smaller than kickAfterSeconds.
     */
    private int warnBeforeSeconds;      // AFK-Kick-Warning.Time
    private String warnMessage;         // AFK-Kick-Warning.Message
    /**
     * Created only after the PlaceholderAPI check passes, and used only by the gui subcommand.
     */
    private GUI gui;                    // GUI Management System

    // AFK enter/leave messages
    private String msgEnter;            // AFK-Enter-Message
    private String msgLeave;            // AFK-Leave-Message

    // Firework on return (configurable; default OFF)
    private boolean fwEnabled;
    /**
     * Parsed with FireworkEffect.Type.valueOf after uppercasing; an unknown name falls back to
     * BURST when the firework spawns.
     */
    private String fwType;
    /**
     * Color names are resolved by mapColor, and names it does not know are dropped rather than
     * rejected.
     */
    private List<String> fwColors;
    private List<String> fwFadeColors;
    /**
     * Clamped to the range 0 to 2 when applied to the firework meta.
     */
    private int fwPower;
    private boolean fwTrail;
    private boolean fwFlicker;

    // PlaceholderAPI flag
    private boolean hasPAPI;

    // ======== Color patterns ========
    private static final Pattern HEX_PATTERN =
            Pattern.compile("&#([A-Fa-f0-9]{6})");

    /**
     * Matches <#RRGGBB>text<#RRGGBB>. The lazy middle group makes the first closing tag end the
     * span, and color() replaces each match with per-character interpolated colors.
     */
    private static final Pattern GRADIENT_PATTERN =
            Pattern.compile("<#([A-Fa-f0-9]{6})>(.*?)<#([A-Fa-f0-9]{6})>");

    // ======== Messages ========
    private static final String NO_PERMISSION =
            color("&cYou have no permission to use this command!");

    // ======== Activity tracking ========
    private final Map<UUID, Long> lastActivity = new HashMap<>();

    // Millis-based clock
    private long now() { return System.currentTimeMillis(); }

    // ---------------------------------------------------------------------
    // Enable / Disable
    // ---------------------------------------------------------------------
    @Override
    public void onEnable() {
        // Create default config if missing
        saveDefaultConfig();
        // Must run before the timer is created, because the timer reads afkTimeoutSeconds on every
        // pass.
        reloadLocalConfig();

        // Detect PlaceholderAPI
        hasPAPI = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;

        // Startup banner
        logStartupBanner();

        // Hard dependency on PlaceholderAPI
        if (!hasPAPI) {
            // This path returns before events, commands, the timer and the expansion are
            // registered, so nothing is tracked while the plugin shuts itself down.
            consoleSevere(color("&cERROR: PlaceholderAPI is required. ManageAFK will now disable itself."));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Register events + command
        Bukkit.getPluginManager().registerEvents(this, this);
        // requireNonNull throws if the command is missing from the plugin descriptor, which aborts
        // enabling.
        Objects.requireNonNull(getCommand("manageafk")).setExecutor(this);
        Objects.requireNonNull(getCommand("manageafk")).setTabCompleter(this);
        this.gui = new GUI(this);
        
        // Timeout: cada segundo pone en AFK a quien supere el tiempo sin actividad
        new BukkitRunnable() {
            @Override
            public void run() {
                // The 1000L literal makes the multiplication use long arithmetic.
                final long cutoffMillis = afkTimeoutSeconds * 1000L;
                final long nowTs = now();

                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Players who are already AFK are skipped, so toggleAFK called from this loop
                    // only ever puts a player into AFK and never takes one out.
                    if (afkPlayers.contains(p.getUniqueId())) continue;
                    // Skips players with the timeout bypass permission and those excluded by the
                    // OP-AFK or NON-OP-AFK settings.
                    if (!shouldApplyTimeout(p)) continue;

                    // A missing timestamp defaults to now, which makes the elapsed time 0, so an
                    // untracked player is never flagged on this pass. onPlayerJoin and
                    // onPlayerMove normally seed the entry.
                    long last = lastActivity.getOrDefault(p.getUniqueId(), nowTs);
                    // >= para incluir exactamente cuando se cumple el timeout
                    if (nowTs - last >= cutoffMillis) {
                        // toggleAFK resets lastActivity to now, freezes the player and schedules
                        // the kick. With the defaults, a player who is idle for 90 seconds enters
                        // AFK on the next pass.
                        toggleAFK(p);
                    }
                }
            }
        }.runTaskTimer(this, 20L, 20L);

        // These messages print only on the success path, after the hard dependency check.
        consoleInfo(color("&ePlugin loaded correctly!"));
        consoleInfo(color("&aSuccessfully connected to PlaceHolderAPI!"));
        // Registers the placeholder expansion and gives it this plugin instance as its source of
        // AFK data.
        new ManageAFKExpansion(this).register();
    }

    @Override
    public void onDisable() {
        // cancelAllTasks cancels pending kick and warning tasks and empties the task, speed and
        // activity maps; the lines below then empty the AFK set.
        cancelAllTasks();
        afkPlayers.clear();
        oldWalkSpeed.clear();
        oldFlySpeed.clear();
    }

    // ---------------------------------------------------------------------
    // Config helpers
    // ---------------------------------------------------------------------
    private void reloadLocalConfig() {
        // reloadConfig re-reads the file so that edits take effect. Each value is then copied into
        // a field, with the given default used when a key is absent. Kick tasks that are already
        // scheduled keep their original delays.
        reloadConfig();
        FileConfiguration cfg = getConfig();

        this.opAfk = cfg.getBoolean("OP-AFK", true);
        this.nonOpAfk = cfg.getBoolean("NON-OP-AFK", true);
        this.consoleLogging = cfg.getBoolean("Console-Logging", true);

        this.msgEnter = cfg.getString("AFK-Enter-Message", "&e%player_name% is now AFK!");
        this.msgLeave = cfg.getString("AFK-Leave-Message", "&a%player_name% is back!");

        this.afkTimeoutSeconds = cfg.getInt("AFK-Timeout", 90);

        this.kickEnabled = cfg.getBoolean("AFK-Kick.Enabled", true);
        this.kickAfterSeconds = cfg.getInt("AFK-Kick.Time", 180);

        this.warnEnabled = cfg.getBoolean("AFK-Kick-Warning.Enabled", true);
        this.warnBeforeSeconds = cfg.getInt("AFK-Kick-Warning.Time", 10);
        this.warnMessage = cfg.getString("AFK-Kick-Warning.Message", "&6%player_name%, you are about to be kicked...");

        // Firework config (default disabled)
        this.fwEnabled = cfg.getBoolean("AFK-Return-Fireworks.Enabled", false);
        this.fwType = cfg.getString("AFK-Return-Fireworks.Type", "BURST");
        this.fwColors = cfg.getStringList("AFK-Return-Fireworks.Colors");
        this.fwFadeColors = cfg.getStringList("AFK-Return-Fireworks.Fade-Colors");
        this.fwPower = cfg.getInt("AFK-Return-Fireworks.Power", 1);
        this.fwTrail = cfg.getBoolean("AFK-Return-Fireworks.Trail", true);
        this.fwFlicker = cfg.getBoolean("AFK-Return-Fireworks.Flicker", true);
    }

    /**
     * Printed before the PlaceholderAPI check, so the banner appears even when the plugin then
     * disables itself.
     */
    private void logStartupBanner() {
        consoleInfo(color("&6___________________________"));
        consoleInfo(color("&6|                         &6|"));
        consoleInfo(color("&6|      &aManageAFK          &6|"));
        consoleInfo(color("&6|_________________________&6|"));
        consoleInfo(color("&6Author of ManageAFK: pluginauthor"));
    }

    // ---------------------------------------------------------------------
    // Commands
    // ---------------------------------------------------------------------
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Accepts the call when either the registered name or the typed label matches; otherwise
        // it returns false.
        if (!command.getName().equalsIgnoreCase("manageafk") && !label.equalsIgnoreCase("manageafk")) return false;

        // No arguments at all is treated the same as the help subcommand.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            if (!canExecute(sender, "manageafk.help")) {
                sender.sendMessage(NO_PERMISSION);
                return true;
            }
            sendHelp(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            if (!canExecute(sender, "manageafk.reload")) {
                sender.sendMessage(NO_PERMISSION);
                return true;
            }
            // Only the cached fields are refreshed. Enter and leave command lists and
            // AFK-Invulnerable are read from getConfig() each time they are used, so they also see
            // the reloaded file.
            reloadLocalConfig();
            sender.sendMessage(color("&aManageAFK configuration reloaded successfully!"));
            if (consoleLogging) {
                consoleInfo("[ManageAFK] Configuration reloaded by " + sender.getName());
            }
            return true;
        }

        // This is a toggle: the same subcommand both enters and leaves AFK.
        if (args[0].equalsIgnoreCase("afk")) {
            // Only players are accepted, because the toggle needs a player to freeze and message.
            if (!(sender instanceof Player)) {
                sender.sendMessage(color("&cOnly players can use this command."));
                return true;
            }
            if (!canExecute(sender, "manageafk.use")) {
                sender.sendMessage(NO_PERMISSION);
                return true;
            }
            Player player = (Player) sender;
            toggleAFK(player);
            return true;
        }

        if (args[0].equalsIgnoreCase("clear")) {
            // Clearing every AFK player needs the admin node, or op status through canExecute.
            if (!canExecute(sender, "manageafk.admin")) {
                sender.sendMessage(NO_PERMISSION);
                return true;
            }

            if (afkPlayers.isEmpty()) {
                sender.sendMessage(color("&6No one is currently AFK..."));
                return true;
            }

            try {
                if (consoleLogging) {
                    consoleInfo("[ManageAFK] AFK states cleared by " + sender.getName());
                }

                // A copy is needed because afkPlayers is emptied after the loop, and these IDs are
                // still needed afterward to reset their timestamps.
                Set<UUID> snapshot = new HashSet<>(afkPlayers);

                for (UUID id : snapshot) {
                    Player target = Bukkit.getPlayer(id);

                    // Tasks are cancelled even for players who are offline, so no kick or warning
                    // runs later for them.
                    cancelPlayerTasks(id);

                    if (target != null) {
                        // Speeds are restored right away here, whereas toggleAFK defers
                        // restoration to the next tick.
                        restoreMovement(target);
                        // Only the leave message is sent; leave commands and fireworks do not run
                        // on an admin clear.
                        sendEnterLeaveMessage(target, false);
                    }
                }

                // Limpia los estados AFK y reinicia los timestamps de quienes salen
                afkPlayers.clear();
                // Without this reset, the timer would put players back into AFK on its next pass.
                // For example, a player AFK for 200 seconds with a 90-second timeout would
                // re-enter within a second.
                snapshot.forEach(id -> lastActivity.put(id, now()));

                sender.sendMessage(color("&aYou cleared all the AFK states!"));
            } catch (Exception e) {
                sender.sendMessage(color("&cAn error occured while clearing the AFK states or list..."));
                consoleSevere("[ManageAFK] Error while clearing the AFK states or list");
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("placeholders")) {
            if (!canExecute(sender, "manageafk.admin")) {
                sender.sendMessage(NO_PERMISSION);
                return true;
            }
            // These lines use section-sign codes directly, so they bypass color().
            sender.sendMessage("§f---------------------------------------------------");
            sender.sendMessage("§6§lManageAFK - Official PlaceHolders:");
            sender.sendMessage("");
            sender.sendMessage("§b§l%manageafk_is_afk%");
            sender.sendMessage("§lShows Yes or No in base of player status.");
            sender.sendMessage("");
            sender.sendMessage("§b§l%manageafk_afk_time%");
            sender.sendMessage("§lTells how long the player has been AFK.");
            sender.sendMessage("");
            sender.sendMessage("§b§l%manageafk_kick_time%");
            sender.sendMessage("§lTells how much time remains before KICK.");
            sender.sendMessage("");
            sender.sendMessage("§b§l%manageafk_permission%");
            sender.sendMessage("§lTells your ManageAFK permission or/and OP.");
            sender.sendMessage("");
            sender.sendMessage("§f---------------------------------------------------");
            return true;
        }

        if (args[0].equalsIgnoreCase("gui")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(color("&cOnly players can use this command."));
                return true;
            }
            // Opens the GUI dashboard at page 1.
            gui.openDashboard(p, 1); // abre la página 1 del dashboard
            return true;
        }

        if (args[0].equalsIgnoreCase("list")) {
            if (!canExecute(sender, "manageafk.list")) {
                sender.sendMessage(NO_PERMISSION);
                return true;
            }
            // An empty set returns early, so the header is never sent on its own.
            if (afkPlayers.isEmpty()) {
                sender.sendMessage(color("&6There are no players AFK at the moment..."));
                return true;
            }

            sender.sendMessage(color("&6AFK Players:"));

            for (UUID id : afkPlayers) {
                Player target = Bukkit.getPlayer(id);
                // Offline IDs are skipped silently and still count as AFK.
                if (target == null) continue; // jugador offline

                // -1 marks a missing timestamp, which is shown as Unknown.
                long last = lastActivity.getOrDefault(id, -1L);
                String time;

                if (last == -1L) {
                    time = "Unknown";
                } else {
                    // toggleAFK stamps lastActivity on entry, and any input that would update it
                    // also ends AFK, so for a listed player this is the time since entering AFK.
                    // For example, 125 seconds prints as 2m 5s and 3725 seconds prints as 1h 2m
                    // 5s.
                    long diff = now() - last; // millis desde la última actividad
                    long sec = diff / 1000;

                    if (sec < 60) {
                        time = sec + "s";
                    } else if (sec < 3600) {
                        long m = sec / 60;
                        long s = sec % 60;
                        time = m + "m " + s + "s";
                    } else {
                        long h = sec / 3600;
                        long m = (sec % 3600) / 60;
                        long s = sec % 60;
                        time = h + "h " + m + "m " + s + "s";
                    }
                }
                sender.sendMessage(color("&f- " + target.getName() + " (" + time + ")"));
            }
            return true;
        }

        // Any unrecognised subcommand shows the help text and returns true, so Bukkit prints no
        // usage line.
        sendHelp(sender);
        return true;
    }

    /**
     * Op status or the admin node grants every subcommand; anyone else needs the specific node.
     */
    private boolean canExecute(CommandSender sender, String perm) {
        if (sender.isOp()) return true; // Compatibilidad con OPs vanilla
        if (sender.hasPermission("manageafk.admin")) return true;
        return sender.hasPermission(perm);
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(color("&f&l---------[ManageAFK]----------"));
        sender.sendMessage(color("&6&l/manageafk reload"));
        sender.sendMessage(color("&b&lReloads the plugin."));
        sender.sendMessage(color("&6&l/manageafk afk"));
        sender.sendMessage(color("&b&lSets you in AFK mode."));
        sender.sendMessage(color("&6&l/manageafk list"));
        sender.sendMessage(color("&b&lLists all AFK players."));
        sender.sendMessage(color("&6&l/manageafk clear"));
        sender.sendMessage(color("&b&lClears AFK states and list."));
        sender.sendMessage(color("&6&l/manageafk gui"));
        sender.sendMessage(color("&b&lOpens a Management GUI."));
        sender.sendMessage(color("&6&l/manageafk placeholders"));
        sender.sendMessage(color("&b&lShows ManageAFK placeholders."));
        sender.sendMessage(color("&f&l---------[ManageAFK]----------"));
    }

    // ---------------------------------------------------------------------
    // AFK state
    // ---------------------------------------------------------------------
    public void toggleAFK(Player player) {
        // Public so that other code can flip a player's state. The timestamp reset below makes
        // time-since-entry start at zero, and on leaving it restarts the idle clock.
        final UUID id = player.getUniqueId();

        // Siempre actualizar lastActivity al cambiar estado
        lastActivity.put(id, now());

        // This is the leave branch. The kick and warning tasks are cancelled before they can fire,
        // and speeds are restored on the next tick through the scheduler.
        if (afkPlayers.contains(id)) {
            // Salir de AFK
            afkPlayers.remove(id);
            cancelPlayerTasks(id);

            // Restaurar movimiento en el siguiente tick
            Bukkit.getScheduler().runTask(this, () -> restoreMovement(player));

            // Mensaje de vuelta
            sendEnterLeaveMessage(player, false);

            // Efectos y comandos
            if (fwEnabled) spawnReturnFireworks(player.getLocation());
            // The leave command list is read from the loaded config on every call rather than
            // cached, and each entry runs as the console.
            executeCustomCommands(getConfig().getStringList("AFK-Leave-Commands"), player);

        } else {
            // Entrar en AFK
            afkPlayers.add(id);
            // The current speeds must be saved before anything else, because restoreMovement
            // writes back only what freezeMovement stored.
            freezeMovement(player);

            // Mensaje de entrada
            sendEnterLeaveMessage(player, true);

            // Comandos de entrada
            executeCustomCommands(getConfig().getStringList("AFK-Enter-Commands"), player);

            // Programar tareas de kick/warning
            scheduleFor(player);
        }
    }

    /**
     * Sends the message only to the player concerned, not to the whole server, and optionally
     * echoes it to the console.
     */
    private void sendEnterLeaveMessage(Player player, boolean entering) {
        String base = entering ? msgEnter : msgLeave;
        String parsed = applyPlaceholders(player, base);
        player.sendMessage(parsed);

        if (consoleLogging) {
            String log = entering
                    ? "[ManageAFK] " + player.getName() + " entered AFK."
                    : "[ManageAFK] " + player.getName() + " left AFK.";
            consoleInfo(log);
        }
    }

    /**
     * Null and empty entries are skipped. Each command has the player's placeholders resolved and
     * is dispatched with console permissions.
     */
    private void executeCustomCommands(List<String> commands, Player player) {
        for (String cmd : commands) {
            if (cmd == null || cmd.isEmpty()) continue;
            String parsed = applyPlaceholders(player, cmd);
            // Executes as console
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
        }
    }

    // Applies PAPI then color translations (hex / legacy)
    private String applyPlaceholders(Player player, String text) {
        // PlaceholderAPI runs first so that color codes inside placeholder output are translated
        // as well.
        String msg = text;
        if (hasPAPI) {
            msg = PlaceholderAPI.setPlaceholders(player, msg);
        }
        return color(msg);
    }

    // ---------------------------------------------------------------------
    // Colors / Gradients / Hex support
    // ---------------------------------------------------------------------
    public static String color(String message) {
        // A null message yields an empty string. Processing then runs in three stages: gradients,
        // then &#RRGGBB codes, then legacy & codes.
        if (message == null) return "";

        // After every replacement the matcher is rebuilt on the new string, because the old
        // matcher still scans the previous text. The loop ends when no gradient tags remain.
        Matcher gradientMatcher = GRADIENT_PATTERN.matcher(message);
        while (gradientMatcher.find()) {
            String startHex = gradientMatcher.group(1);
            String text = gradientMatcher.group(2);
            String endHex = gradientMatcher.group(3);

            // A gradient with empty text removes its tags and leaves nothing in their place.
            if (text.isEmpty()) {
                message = message.replace(gradientMatcher.group(0), "");
                gradientMatcher = GRADIENT_PATTERN.matcher(message);
                continue;
            }

            // A single character takes the start color only, which avoids the division by length -
            // 1 = 0 below.
            if (text.length() == 1) {
                ChatColor single = ChatColor.of("#" + startHex);
                message = message.replace(gradientMatcher.group(0), single + text);
                gradientMatcher = GRADIENT_PATTERN.matcher(message);
                continue;
            }

            // Each pair of hex digits is parsed as one channel value from 0 to 255.
            int r1 = Integer.parseInt(startHex.substring(0, 2), 16);
            int g1 = Integer.parseInt(startHex.substring(2, 4), 16);
            int b1 = Integer.parseInt(startHex.substring(4, 6), 16);

            int r2 = Integer.parseInt(endHex.substring(0, 2), 16);
            int g2 = Integer.parseInt(endHex.substring(2, 4), 16);
            int b2 = Integer.parseInt(endHex.substring(4, 6), 16);

            StringBuilder out = new StringBuilder();
            int length = text.length();

            for (int i = 0; i < length; i++) {
                // This is linear interpolation with integer division that truncates toward zero.
                // For ff0000 to 0000ff over "abc", index 1 gives r = 255 - 255/2 = 128 and b = 127
                // (#80007f), and index 2 reaches exactly #0000ff.
                int r = r1 + (r2 - r1) * i / (length - 1);
                int g = g1 + (g2 - g1) * i / (length - 1);
                int b = b1 + (b2 - b1) * i / (length - 1);

                // Formats the channels as lowercase #rrggbb, which ChatColor.of accepts.
                ChatColor cc = ChatColor.of(String.format("#%02x%02x%02x", r, g, b));
                out.append(cc).append(text.charAt(i));
            }

            // String.replace swaps every occurrence of the matched span, so identical gradient
            // spans are converted in one pass.
            message = message.replace(gradientMatcher.group(0), out.toString());
            gradientMatcher = GRADIENT_PATTERN.matcher(message);
        }

        // The matcher keeps scanning the original string while message changes. Because replace
        // converts every copy of a code at once, later matches of the same code find nothing left
        // to replace.
        Matcher hexMatcher = HEX_PATTERN.matcher(message);
        while (hexMatcher.find()) {
            String hexCode = hexMatcher.group(1);
            message = message.replace("&#" + hexCode, ChatColor.of("#" + hexCode).toString());
        }

        // Whatever & codes remain, such as &c or &l, become legacy section-sign codes.
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Programa las tareas de kick/warning de un jugador que entra en AFK
     */
    private void scheduleFor(Player player) {
        final UUID id = player.getUniqueId();

        // Solo programar kick si está habilitado y aplica
        if (!kickEnabled || !shouldApplyKick(player)) {
            return;
        }

        // For example, a kick at 180 seconds and a warning at 10 seconds give a warning delay of
        // 170 × 20 = 3400 ticks. A warning time of 200 seconds with a 180-second kick skips the
        // warning entirely.
        if (warnEnabled && warnBeforeSeconds > 0 && kickAfterSeconds > warnBeforeSeconds) {
            // Programar warning ANTES del kick
            int warnDelay = (kickAfterSeconds - warnBeforeSeconds) * 20; // warn before kick

            int warnTaskId = new BukkitRunnable() {
                @Override
                public void run() {
                    // AFK status is re-checked when the task fires, so a player who has already
                    // left AFK gets no warning.
                    if (afkPlayers.contains(id)) {
                        String msg = applyPlaceholders(player, warnMessage);
                        player.sendMessage(msg);
                        if (consoleLogging) {
                            consoleInfo("[ManageAFK] Kick warning for " + player.getName());
                        }
                    }
                }
            }.runTaskLater(this, warnDelay).getTaskId();

            // The warning's task ID is stored so that cancelPlayerTasks can cancel it when the
            // player leaves AFK.
            warningTasks.put(id, warnTaskId);
        }

        // Programar kick
        int kickDelay = kickAfterSeconds * 20;

        // The delay is in ticks at 20 per second, so the default of 180 seconds becomes 3600
        // ticks. The task returns early if the player is no longer AFK when it fires.
        int kickTaskId = new BukkitRunnable() {
            @Override
            public void run() {
                // Verificar que sigue en AFK antes de kickear
                if (!afkPlayers.contains(id)) return;

                // The saved speeds are written back before the player disconnects, which drains
                // their entries from the speed maps.
                restoreMovement(player);

                String kickMsg = color("&cYou have been kicked for being AFK.");
                // After the kick, cleanupPlayer removes the player's AFK entry, remaining tasks,
                // timestamp and any saved speeds.
                player.kickPlayer(kickMsg);

                if (consoleLogging) {
                    consoleInfo("[ManageAFK] " + player.getName() + " was kicked for AFK.");
                }

                // Limpieza completa
                cleanupPlayer(id);
            }
        }.runTaskLater(this, kickDelay).getTaskId();

        // Stored so that leaving AFK, quitting, joining, changing world or an admin clear can
        // cancel the kick.
        kickTasks.put(id, kickTaskId);
    }

    /**
     * The bypass permission is checked first. For example, an op with OP-AFK set to false never
     * times out.
     */
    private boolean shouldApplyTimeout(Player player) {
        if (player.hasPermission("manageafk.bypass.timeout")) return false;
        if (player.isOp() && !this.opAfk) return false;
        if (!player.isOp() && !this.nonOpAfk) return false;
        return true;
    }

    /**
     * Follows the same op and non-op rules as shouldApplyTimeout but uses the kick bypass node,
     * and it finally returns kickEnabled itself.
     */
    private boolean shouldApplyKick(Player player) {
        if (player.hasPermission("manageafk.bypass.kick")) return false;
        if (player.isOp() && !this.opAfk) return false;
        if (!player.isOp() && !this.nonOpAfk) return false;
        return this.kickEnabled;
    }

    // ---------------------------------------------------------------------
    // Event handlers
    // ---------------------------------------------------------------------

    /**
     * Detección de actividad y salida de AFK por movimiento
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player p = event.getPlayer();
        // A missing timestamp is seeded here, so a player who has not yet given input starts
        // counting from their first move event.
        UUID id = p.getUniqueId();

        // Inicializar lastActivity si no existe
        lastActivity.putIfAbsent(id, now());

        // Solo movimientos significativos (rotación o desplazamiento)
        if (hasPlayerInput(event)) {
            // Only moves that hasPlayerInput accepts refresh the idle clock; small drifts and
            // falls do not.
            lastActivity.put(id, now());
        }

        // Si no está en AFK, nada más que hacer
        if (!afkPlayers.contains(id)) return;

        // Bloquear movimiento si está congelado
        if (!hasPlayerInput(event)) {
            // Ancla XZ; la Y solo puede bajar (caída)
            Location from = event.getFrom();
            // For a frozen player, X and Z are pinned to the start position and Y may only
            // decrease, so gravity still applies but pushes and jumps do not move them. For
            // example, a move from Y 64 to Y 64.3 stays at 64.
            Location to = event.getTo().clone();
            to.setX(from.getX());
            to.setY(Math.min(from.getY(), to.getY()));
            to.setZ(from.getZ());
            event.setTo(to);
            return;
        }

        // Si hay input real, salir de AFK
        afkPlayers.remove(id);
        // These are the same leave steps as toggleAFK's leave branch, except that lastActivity was
        // already updated above.
        cancelPlayerTasks(id);

        // Restaurar en el siguiente tick
        Bukkit.getScheduler().runTask(this, () -> restoreMovement(p));

        // Mensaje de vuelta
        sendEnterLeaveMessage(p, false);

        // Efectos y comandos
        if (fwEnabled) spawnReturnFireworks(p.getLocation());
        executeCustomCommands(getConfig().getStringList("AFK-Leave-Commands"), p);
    }

    /**
     * Detecta input real del jugador (rotación o desplazamiento suficiente)
     */
    private boolean hasPlayerInput(PlayerMoveEvent e) {
        // Missing locations count as no input.
        if (e.getFrom() == null || e.getTo() == null) return false;

        // mundos nulos o cambio de mundo
        if (e.getFrom().getWorld() == null || e.getTo().getWorld() == null) return false;
        // A world change never counts as input; onPlayerChangedWorld handles that case separately.
        if (!e.getFrom().getWorld().equals(e.getTo().getWorld())) return false;

        // Cambio de YAW o PITCH (rotación de cabeza)
        if (e.getFrom().getYaw() != e.getTo().getYaw() || e.getFrom().getPitch() != e.getTo().getPitch()) {
            // Any change in yaw or pitch counts as input, however small.
            return true;
        }

        // Umbrales de desplazamiento horizontal y vertical
        double dx = e.getTo().getX() - e.getFrom().getX();
        double dy = e.getTo().getY() - e.getFrom().getY();
        double dz = e.getTo().getZ() - e.getFrom().getZ();

        // Horizontal movement counts once the squared distance exceeds 0.01, that is, more than
        // 0.1 blocks. For example, dx = dz = 0.08 gives 0.0128, which counts. Vertical movement
        // counts only when rising more than 0.1, so falls are never treated as input.
        double distSq = dx * dx + dz * dz;

        if (distSq > 0.01) return true;
        if (dy > 0.1) return true;

        return false;
    }

    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        // AFK-Invulnerable is read from the loaded config at every event and defaults to false, so
        // AFK players normally take damage.
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        if (!afkPlayers.contains(p.getUniqueId())) return;
        if (getConfig().getBoolean("AFK-Invulnerable", false)) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onCombust(EntityCombustEvent e) {
        // Uses the same rule as onDamage, so an invulnerable AFK player is not set on fire.
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        if (!afkPlayers.contains(p.getUniqueId())) return;
        if (getConfig().getBoolean("AFK-Invulnerable", false)) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        // Speeds must be restored before cleanupPlayer runs, because cleanup discards the saved
        // values.
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();

        // Restaurar movimiento antes de limpiar
        restoreMovement(p);
        cleanupPlayer(id);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        // Removes any leftover state from a previous session. When quit cleanup has already run,
        // these calls find nothing to undo.
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();

        // Limpiar estado previo si existía
        afkPlayers.remove(id);
        cancelPlayerTasks(id);
        restoreMovement(p);
        // cleanupPlayer also deletes lastActivity, which is why the timestamp is set again
        // afterward.
        cleanupPlayer(id);

        // Inicializar timestamp
        lastActivity.put(id, now());
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent e) {
        // Changing world takes a player out of AFK with the same leave steps, and the idle clock
        // is reset whether or not they were AFK.
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();

        if (afkPlayers.contains(id)) {
            afkPlayers.remove(id);
            cancelPlayerTasks(id);

            // Restaurar en el siguiente tick
            Bukkit.getScheduler().runTask(this, () -> restoreMovement(p));

            sendEnterLeaveMessage(p, false);

            if (fwEnabled) spawnReturnFireworks(p.getLocation());
            executeCustomCommands(getConfig().getStringList("AFK-Leave-Commands"), p);
        }

        // Reset timestamp al cambiar de mundo
        lastActivity.put(id, now());
    }

    // ---------------------------------------------------------------------
    // Task management
    // ---------------------------------------------------------------------

    /**
     * Cancelar tareas con null-checks
     */
    private void cancelPlayerTasks(UUID id) {
        // remove returns null when no task was stored, and those nulls are skipped below.
        Integer kickTaskId = kickTasks.remove(id);
        Integer warningTaskId = warningTasks.remove(id);

        if (kickTaskId != null) {
            Bukkit.getScheduler().cancelTask(kickTaskId);
        }
        if (warningTaskId != null) {
            Bukkit.getScheduler().cancelTask(warningTaskId);
        }
    }

    private void cancelAllTasks() {
        // Cancels every stored kick and warning task, then empties the task, speed and activity
        // maps; afkPlayers is left for the caller.
        kickTasks.values().forEach(Bukkit.getScheduler()::cancelTask);
        warningTasks.values().forEach(Bukkit.getScheduler()::cancelTask);
        kickTasks.clear();
        warningTasks.clear();
        oldWalkSpeed.clear();
        oldFlySpeed.clear();
        lastActivity.clear();
    }

    /**
     * Does not restore speeds itself, so callers that need the saved speeds written back call
     * restoreMovement first.
     */
    private void cleanupPlayer(UUID id) {
        afkPlayers.remove(id);
        cancelPlayerTasks(id);
        lastActivity.remove(id);
        oldWalkSpeed.remove(id);
        oldFlySpeed.remove(id);
    }

    // ---------------------------------------------------------------------
    // Console logging
    // ---------------------------------------------------------------------
    private void consoleInfo(String msg) {
        // consoleInfo and consoleSevere both write to the console sender, so color codes are
        // rendered and no log level is attached.
        Bukkit.getConsoleSender().sendMessage(msg);
    }

    private void consoleSevere(String msg) {
        Bukkit.getConsoleSender().sendMessage(msg);
    }

    // ---------------------------------------------------------------------
    // Movement freeze/restore
    // ---------------------------------------------------------------------
    private void freezeMovement(Player p) {
        // The current speeds are saved before being lowered to 0.0001, a nonzero value. An
        // IllegalArgumentException from a setter is ignored so the rest of the freeze still runs,
        // and the velocity is zeroed afterward to stop any momentum.
        UUID id = p.getUniqueId();
        oldWalkSpeed.put(id, p.getWalkSpeed());
        oldFlySpeed.put(id, p.getFlySpeed());

        try { 
            p.setWalkSpeed(0.0001f); 
        } catch (IllegalArgumentException ignored) {}

        try { 
            p.setFlySpeed(0.0001f); 
        } catch (IllegalArgumentException ignored) {}

        // Detiene cualquier inercia
        p.setVelocity(p.getVelocity().setX(0).setY(0).setZ(0));
    }

    /**
     * The saved values are removed as they are read, so a second call for the same player does
     * nothing.
     */
    private void restoreMovement(Player p) {
        UUID id = p.getUniqueId();
        Float w = oldWalkSpeed.remove(id);
        Float f = oldFlySpeed.remove(id);

        if (w != null) {
            try { 
                p.setWalkSpeed(w); 
            } catch (IllegalArgumentException ignored) {}
        }

        if (f != null) {
            try { 
                p.setFlySpeed(f); 
            } catch (IllegalArgumentException ignored) {}
        }
    }

    // ---------------------------------------------------------------------
    // Fireworks on return
    // ---------------------------------------------------------------------
    private void spawnReturnFireworks(Location loc) {
        // Nothing happens when fireworks are off, when there is no world, or when spawning throws.
        if (!fwEnabled || loc == null || loc.getWorld() == null) return;

        Firework fw;
        try {
            fw = loc.getWorld().spawn(loc, Firework.class);
        } catch (Exception ex) {
            return;
        }

        FireworkMeta meta = fw.getFireworkMeta();
        FireworkEffect.Type type;

        try {
            // Accepts the type name in any case; an unknown name falls back to BURST.
            type = FireworkEffect.Type.valueOf(fwType.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            type = FireworkEffect.Type.BURST;
        }

        // Each list is filtered through mapColor, and a list that turns out empty is simply not
        // applied to the builder.
        List<Color> mainColors = parseColors(fwColors);
        List<Color> fadeColors = parseColors(fwFadeColors);

        FireworkEffect.Builder builder = FireworkEffect.builder().with(type);

        if (!mainColors.isEmpty()) builder.withColor(mainColors);
        if (!fadeColors.isEmpty()) builder.withFade(fadeColors);

        builder.trail(fwTrail)
               .flicker(fwFlicker);

        meta.addEffect(builder.build());
        // Power is clamped to 0 to 2; for example, 5 becomes 2 and -1 becomes 0.
        meta.setPower(Math.max(0, Math.min(2, fwPower)));
        fw.setFireworkMeta(meta);
    }

    /**
     * Entries are trimmed and uppercased before lookup, so " red " maps to RED. A null list yields
     * an empty result, and unknown names are filtered out.
     */
    private List<Color> parseColors(List<String> names) {
        if (names == null) return Collections.emptyList();
        return names.stream()
                .map(s -> s.trim().toUpperCase(Locale.ROOT))
                .map(this::mapColor)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns null for any name not listed, and parseColors then drops it.
     */
    private Color mapColor(String name) {
        return switch (name) {
            case "AQUA" -> Color.AQUA;
            case "BLACK" -> Color.BLACK;
            case "BLUE" -> Color.BLUE;
            case "FUCHSIA" -> Color.FUCHSIA;
            case "GRAY" -> Color.GRAY;
            case "GREEN" -> Color.GREEN;
            case "LIME" -> Color.LIME;
            case "MAROON" -> Color.MAROON;
            case "NAVY" -> Color.NAVY;
            case "OLIVE" -> Color.OLIVE;
            case "ORANGE" -> Color.ORANGE;
            case "PURPLE" -> Color.PURPLE;
            case "RED" -> Color.RED;
            case "SILVER" -> Color.SILVER;
            case "TEAL" -> Color.TEAL;
            case "WHITE" -> Color.WHITE;
            case "YELLOW" -> Color.YELLOW;
            default -> null;
        };
    }

    // ---------------------------------------------------------------------
    // Tab-completion
    // ---------------------------------------------------------------------
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are given only for the first argument, by lowercase prefix match. For
        // example, "RE" suggests reload.
        if (!command.getName().equalsIgnoreCase("manageafk")) return Collections.emptyList();
        if (args.length == 1) {
            List<String> base = Arrays.asList("afk", "reload", "help", "list", "clear", "gui", "placeholders");
            return base.stream()
                .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    // ---------------------------------------------------------------------
    // PlaceholderAPI expansion accessors
    // ---------------------------------------------------------------------
    public boolean isAFK(UUID id) { return afkPlayers.contains(id); }
    /**
     * An untracked player reports now, which makes the elapsed time zero.
     */
    public long getLastActivity(UUID id) { return lastActivity.getOrDefault(id, now()); }
    public boolean isKickEnabled() { return kickEnabled; }
    public int getKickAfterSeconds() { return kickAfterSeconds; }
    private final Map<UUID, UUID> managedTargets = new HashMap<>();
    /**
     * Returns the live map rather than a copy, so changes made by callers affect this instance.
     */
    public Map<UUID, UUID> getManagedTargets() { return managedTargets; }

    // Objetos a exponer a PlaceholderExpansion
    public boolean isPlayerAFK(Player p) {
        return afkPlayers.contains(p.getUniqueId());
    }

    /**
     * Tiempo en millis desde la última actividad
     */
    public long getAFKTime(Player p) {
        // Returns milliseconds, and 0 for an untracked player.
        UUID id = p.getUniqueId();
        long last = lastActivity.getOrDefault(id, now());
        return (now() - last); // millis desde la última actividad
    }

    /**
     * Segundos restantes para el kick, o -1 si está deshabilitado
     */
    public long getKickCountdown(Player p) {
        // Measured from lastActivity rather than from the scheduled task. With a 180-second kick
        // and 50 seconds elapsed it returns 130, while 200 seconds elapsed gives -20, which is
        // clamped to -1.
        if (!kickEnabled) return -1; // deshabilitado

        UUID id = p.getUniqueId();
        long last = lastActivity.getOrDefault(id, now());
        long elapsed = (now() - last) / 1000; // segundos sin actividad

        long remaining = kickAfterSeconds - elapsed;

        return Math.max(remaining, -1); // como mínimo -1
    }
}
