package com.zenterel.manageafk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plug-in of target/classes through the stand-in server, one console line at a time, and reads
 * what it prints. A job's test comes first, then the rules that the jobs rest on.
 */
class ManageAFKTest {

    /**
     * The exact denial text, § colour codes included; several tests compare whole printed lines
     * against it, so any change to the message makes them fail.
     */
    private static final String NO_PERMISSION = "§cYou have no permission to use this command!";

    /**
     * JUnit gives each test its own empty folder, and the server's plugins/ManageAFK data folder
     * is resolved under it, so config writes never reach target/classes.
     */
    @TempDir
    Path folder;

    /**
     * Collects every line the server prints; output() reads it and then resets it.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Replaced on each start call; tests that start twice leave the second server as the one
     * Bukkit hands out, since the Server constructor registers itself there.
     */
    private Server server;

    /** Starts the server; pairs of (text, replacement) change the shipped config.yml before it starts. */
    private String start(boolean placeholderApi, String... changes) throws Exception {
        // With no changes, no config file is written, so the plug-in writes its own copy of the
        // default, which startWritesConfigAndRegistersTheExpansion compares byte for byte.
        if (changes.length > 0) {
            String config = Files.readString(Path.of("target/classes/config.yml"));
            // changes is read as (text, replacement) pairs, so its length must be even; an odd
            // count makes changes[i + 1] throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < changes.length; i += 2) {
                // Fails with the missing text as its message, so a key renamed in the shipped
                // config shows up as a failure rather than a setting silently left unchanged.
                assertTrue(config.contains(changes[i]), changes[i]);
                // replace changes every occurrence, so callers include surrounding text to hit
                // only one key, as "\nOP-AFK: true" does to leave "NON-OP-AFK: true" alone.
                config = config.replace(changes[i], changes[i + 1]);
            }
            // The server gives a plug-in the folder plugins/<name> under its own folder, so the
            // file must sit there before enable for the plug-in to read it.
            Path file = folder.resolve("plugins/ManageAFK/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        // Autoflush and UTF-8 make each println land in the buffer at once with its § characters
        // intact.
        server = new Server(folder.toFile(), new PrintStream(printed, true, UTF_8), placeholderApi);
        // Loading reads plugin.yml, registering its commands and permission defaults; enable then
        // turns plug-ins on, each after those it soft-depends on.
        server.load(new File("target/classes"));
        server.enable();
        return output();
    }

    /**
     * The usual case: PlaceholderAPI present, plus any config changes.
     */
    private String start(String... changes) throws Exception {
        return start(true, changes);
    }

    /** Carries out the lines and gives what they printed. */
    private String type(String... lines) {
        // Lines run in order and their prints pile up, so the result is the combined output of all
        // of them.
        for (String line : lines) server.line(line);
        return output();
    }

    private String tick(int ticks) {
        server.tick(ticks);
        return output();
    }

    /**
     * Reading and then resetting means each call sees only what was printed since the previous
     * call.
     */
    private String output() {
        String text = printed.toString(UTF_8);
        printed.reset();
        return text;
    }

    // ---- jobs ----

    @Test
    void startWritesConfigAndRegistersTheExpansion() throws Exception {
        // true with no changes picks the boolean overload and leaves the config to the plug-in.
        String out = start(true);
        assertTrue(out.contains("§aManageAFK") && out.contains("§ePlugin loaded correctly!"), out);
        assertEquals(Files.readString(Path.of("target/classes/config.yml")),
                Files.readString(folder.resolve("plugins/ManageAFK/config.yml")));
        // Steve is online and not AFK, so the expansion answers §cNo; an unregistered expansion
        // would have left the placeholder as written.
        assertEquals("§cNo\n", type("join Steve", "papi Steve %manageafk_is_afk%"));
    }

    @Test
    void startWithoutPlaceholderApiDisablesItself() throws Exception {
        // Once ManageAFK has disabled itself, dispatchCommand skips commands of disabled plug-ins,
        // so its command reads as unknown.
        String out = start(false);
        assertTrue(out.contains("§cERROR: PlaceholderAPI is required. ManageAFK will now disable itself."), out);
        assertFalse(out.contains("Plugin loaded correctly!"), out);
        assertEquals("Unknown command: manageafk help\n", type("manageafk help"));
    }

    @Test
    void helpForNoHelpAndUnknownSubCommands() throws Exception {
        start();
        // The server strips a leading slash; no argument, help and an unknown argument all give
        // the help text.
        for (String line : new String[] {"manageafk", "/manageafk help", "manageafk nonsense"}) {
            String out = type(line);
            assertTrue(out.startsWith("§f§l---------[ManageAFK]----------\n§6§l/manageafk reload\n"), out);
        }
    }

    @Test
    void reloadUsesTheChangedConfig() throws Exception {
        start();
        Path config = folder.resolve("plugins/ManageAFK/config.yml");
        // Edits the file after start; the new message only shows once reload makes the plug-in
        // read it again.
        Files.writeString(config, Files.readString(config).replace("is now AFK!", "went away"));
        String out = type("join Steve", "manageafk reload");
        assertTrue(out.contains("§aManageAFK configuration reloaded successfully!\n"
                + "[ManageAFK] Configuration reloaded by CONSOLE"), out);
        assertTrue(type("as Steve manageafk afk").contains("[Steve] §eSteve went away"));
    }

    @Test
    void afkCommandEntersAndLeaves() throws Exception {
        start("AFK-Enter-Commands: []", "AFK-Enter-Commands: [\"say %player_name% left\"]",
                "AFK-Leave-Commands: []", "AFK-Leave-Commands: [\"say %player_name% returned\"]");
        String out = type("join Steve", "as Steve manageafk afk", "info Steve");
        assertTrue(out.contains("[Steve] §eSteve is now AFK!\n[ManageAFK] Steve entered AFK.\n"
                + "Unknown command: say Steve left\n"), out);
        // While AFK, walk and fly speeds are 1.0E-4; after leaving, the restored 0.2 and 0.1 are
        // checked only once a tick has passed.
        assertTrue(out.contains("walk 1.0E-4 fly 1.0E-4"), out);
        out = type("as Steve manageafk afk");
        assertTrue(out.contains("[Steve] §aSteve is back!\n[ManageAFK] Steve left AFK.\n"
                + "Unknown command: say Steve returned\n"), out);
        tick(1);
        assertTrue(type("info Steve").contains("walk 0.2 fly 0.1"));
    }

    @Test
    void idlePlayerGoesAfterTheTimeout() throws Exception {
        // Timeout of 1 second: nothing happens in the first 20 ticks, and Steve goes AFK only
        // after a real 1.1 second sleep, so idle time is read from the wall clock rather than
        // counted in ticks.
        start("AFK-Timeout: 90", "AFK-Timeout: 1");
        type("join Steve");
        assertEquals("", tick(20));
        Thread.sleep(1100);
        assertTrue(tick(20).contains("[Steve] §eSteve is now AFK!"));
    }

    @Test
    void warnedThenKicked() throws Exception {
        // Kick Time 180 becomes 3 and the warning Time 10 becomes 1. The warning then comes at (3
        // - 1) × 20 = 40 ticks and the kick at 3 × 20 = 60, hence 39 quiet ticks, one, 19 quiet,
        // one.
        start("  Time: 180", "  Time: 3", "  Time: 10", "  Time: 1");
        type("join Steve", "as Steve manageafk afk");
        assertEquals("", tick(39));
        assertTrue(tick(1).startsWith("[Steve] §6Steve, you are about to be kicked..."));
        assertEquals("", tick(19));
        assertTrue(tick(1).startsWith("Steve was kicked: §cYou have been kicked for being AFK."));
    }

    @Test
    void movingEndsAfk() throws Exception {
        start();
        type("join Steve", "as Steve manageafk afk");
        // move takes x y z yaw pitch offsets; turning the head by 5 degrees alone ends AFK.
        assertTrue(type("move Steve 0 0 0 5 0").contains("[Steve] §aSteve is back!"));
    }

    @Test
    void listNamesAfkPlayers() throws Exception {
        start();
        assertEquals("§6There are no players AFK at the moment...\n", type("manageafk list"));
        type("join Steve", "join Alex", "as Steve manageafk afk");
        // Alex is online but not AFK, so only Steve is listed; 0s because no time has passed.
        assertEquals("§6AFK Players:\n§f- Steve (0s)\n", type("manageafk list"));
    }

    @Test
    void clearTakesEveryoneOutOfAfk() throws Exception {
        start();
        assertEquals("§6No one is currently AFK...\n", type("manageafk clear"));
        type("join Steve", "as Steve manageafk afk");
        // The info and papi lines come straight after clear with no tick between.
        String out = type("manageafk clear", "info Steve", "papi Steve %manageafk_is_afk%");
        assertTrue(out.contains("[Steve] §aSteve is back!\n"), out);
        assertTrue(out.contains("§aYou cleared all the AFK states!\n"), out);
        assertTrue(out.endsWith("walk 0.2 fly 0.1\n§cNo\n"), out);
    }

    @Test
    void placeholdersHelpListsThem() throws Exception {
        start();
        String out = type("manageafk placeholders");
        for (String id : new String[] {"is_afk", "afk_time", "kick_time", "permission"}) {
            assertTrue(out.contains("§b§l%manageafk_" + id + "%"), id);
        }
    }

    @Test
    void adminMenusActOnThePlayer() throws Exception {
        start();
        // join Admin op makes an operator; the dashboard lists every online player, AFK or not,
        // with the default 180 second kick time as 3m.
        type("join Admin op", "join Steve", "as Steve manageafk afk");
        String out = type("as Admin manageafk gui");
        assertTrue(out.startsWith("[Admin] opened AFK Dashboard (Page 1/1)\n"), out);
        assertTrue(out.matches("(?s).*\\[§7Player: §fSteve, §7Status: §fAFK, §7AFK Time: §f(N/A|0s), "
                + "§7Kick in: §f3m]\n.*"), out);
        assertTrue(out.matches("(?s).*\\[§7Player: §fAdmin, §7Status: §fActive, §7AFK Time: §f(N/A|0s), "
                + "§7Kick in: §f3m]\n.*"), out);
        // Slot 1 is Steve, the second player to join; clicking opens his Manage menu and the click
        // is cancelled so no item moves.
        out = type("click Admin 1");
        assertTrue(out.startsWith("[Admin] opened Manage Steve\n") && out.endsWith("click cancelled\n"), out);
        // In the Manage menu, slot 16 removes AFK, 12 sets it, 14 warns and 10 kicks; the menu
        // closes after an action, so the dashboard is reopened before each.
        out = type("click Admin 16");
        assertTrue(out.contains("[Steve] §aSteve is back!") && out.contains("manually removed from AFK mode"), out);
        assertTrue(out.endsWith("[Admin] closed the inventory\nclick cancelled\n"), out);
        type("as Admin manageafk gui", "click Admin 1");
        assertTrue(type("click Admin 12").contains("[Steve] §eSteve is now AFK!"));
        type("as Admin manageafk gui", "click Admin 1");
        assertTrue(type("click Admin 14").startsWith("[Steve] §6You are about to be kicked..."));
        type("as Admin manageafk gui", "click Admin 1");
        assertTrue(type("click Admin 10").startsWith("Steve was kicked: §cYou got kicked by an Administrator."));
        assertEquals("§cOnly players can use this command.\n", type("manageafk gui"));
    }

    @Test
    void invulnerableWhileAfk() throws Exception {
        start("AFK-Invulnerable: false", "AFK-Invulnerable: true");
        assertEquals("damage not cancelled\n", type("join Steve", "damage Steve"));
        type("as Steve manageafk afk");
        // With invulnerability on, both damage and fire are cancelled while AFK.
        assertEquals("damage cancelled\nburn cancelled\n", type("damage Steve", "burn Steve"));
    }

    @Test
    void worldChangeEndsAfkAndQuitOrJoinClearsIt() throws Exception {
        start();
        type("join Steve", "as Steve manageafk afk");
        assertTrue(type("world Steve nether").contains("[Steve] §aSteve is back!"));
        tick(1);
        // Position and head angle carry over to the new world, and speeds are back after a tick.
        assertTrue(type("info Steve").contains("Steve in nether 0.0 64.0 0.0 0.0 0.0 walk 0.2 fly 0.1"));
        // Going AFK, quitting and joining again leaves Steve not AFK.
        type("as Steve manageafk afk", "quit Steve", "join Steve");
        assertEquals("§cNo\n", type("papi Steve %manageafk_is_afk%"));
    }

    @Test
    void returnLaunchesTheConfiguredFirework() throws Exception {
        // The unknown colour NOPE is dropped, leaving only #FF0000; the lower-case type star is
        // accepted as STAR, and Power 5 comes out as power 2.
        start("  Enabled: false", "  Enabled: true", "Type: BURST", "Type: star",
                "Colors: [AQUA, LIME]", "Colors: [RED, NOPE]", "Power: 1", "Power: 5", "Flicker: true", "Flicker: false");
        type("join Steve", "as Steve manageafk afk");
        assertTrue(type("move Steve 0 1 0").contains("Firework launched at world 0.0 64.0 0.0 0.0 0.0: "
                + "[STAR colors [#FF0000] fade [#FFFFFF] trail true flicker false] power 2"));
    }

    @Test
    void placeholdersAnswerForThePlayer() throws Exception {
        start();
        type("join Steve", "as Steve manageafk afk");
        String out = type("papi Steve %manageafk_is_afk%|%manageafk_afk_time%|%manageafk_kick_time%|"
                + "%manageafk_permission%|%manageafk_other%");
        // kick_time reads 3m, or 2m 59s if a second has passed by then; %manageafk_other% stays as
        // written because the expansion gives no value for it.
        assertTrue(out.matches("§aYes\\|0s\\|(3m|2m 59s)\\|manageafk.help/manageafk.use\\|%manageafk_other%\n"), out);
        // Ghost is not online, so is_afk gives an empty string, leaving only the brackets.
        assertEquals("[]\n", type("papi Ghost [%manageafk_is_afk%]"));
    }

    @Test
    void tabCompletesSubCommands() throws Exception {
        start();
        type("join Steve");
        // The trailing space gives an empty last argument, so all seven sub-commands are offered;
        // CL gives clear, so matching ignores case.
        assertEquals("[afk, reload, help, list, clear, gui, placeholders]\n", type("tab Steve manageafk "));
        assertEquals("[clear]\n", type("tab Steve manageafk CL"));
    }

    @Test
    void subCommandsNeedTheirPermission() throws Exception {
        start();
        // Op is an operator with no permissions set; Admin holds only manageafk.admin, which still
        // opens every admin sub-command.
        type("join Steve", "join Op op", "join Admin", "perm Admin manageafk.admin");
        for (String sub : new String[] {"reload", "list", "clear", "placeholders"}) {
            assertEquals("[Steve] " + NO_PERMISSION + "\n", type("as Steve manageafk " + sub), sub);
            assertFalse(type("as Op manageafk " + sub).contains(NO_PERMISSION), sub);
            assertFalse(type("as Admin manageafk " + sub).contains(NO_PERMISSION), sub);
        }
        // Steve can use help and afk by default until both are set to false.
        type("perm Steve manageafk.help false", "perm Steve manageafk.use false");
        assertEquals("[Steve] " + NO_PERMISSION + "\n[Steve] " + NO_PERMISSION + "\n",
                type("as Steve manageafk help", "as Steve manageafk afk"));
    }

    @Test
    void stopCancelsKickAndWarningTasks() throws Exception {
        start();
        type("join Steve", "as Steve manageafk afk");
        // Only the once-a-second timeout check is left; the kick and the warning were cancelled.
        assertEquals("Stopped with 1 task(s) still scheduled\n", type("stop"));
    }

    // ---- rules ----

    @Test
    void consoleCannotGoAfk() throws Exception {
        start();
        assertEquals("§cOnly players can use this command.\n", type("manageafk afk"));
    }

    @Test
    void timeoutSparesBypassAndTheExcludedKind() throws Exception {
        // Timeout 0 sends anyone not exempt AFK at the first check. With OP-AFK false only Steve
        // goes, since Op is an operator and Bypass holds manageafk.bypass.timeout.
        start("AFK-Timeout: 90", "AFK-Timeout: 0", "\nOP-AFK: true", "\nOP-AFK: false");
        type("join Steve", "join Op op", "join Bypass", "perm Bypass manageafk.bypass.timeout");
        assertEquals("[Steve] §eSteve is now AFK!\n[ManageAFK] Steve entered AFK.\n", tick(20));
        // A second server with NON-OP-AFK false turns it around: only the operator goes AFK.
        start("AFK-Timeout: 90", "AFK-Timeout: 0", "NON-OP-AFK: true", "NON-OP-AFK: false");
        type("join Steve", "join Op op");
        assertEquals("[Op] §eOp is now AFK!\n[ManageAFK] Op entered AFK.\n", tick(20));
    }

    @Test
    void noKickWithBypassWhenDisabledOrAfterLeaving() throws Exception {
        start("  Time: 180", "  Time: 3");
        // Bypass holds manageafk.bypass.kick and Steve toggles AFK on and off, so 60 ticks, the 3
        // second kick time, pass with no kick.
        type("join Steve", "join Bypass", "perm Bypass manageafk.bypass.kick", "as Bypass manageafk afk",
                "as Steve manageafk afk", "as Steve manageafk afk");
        assertFalse(tick(60).contains("kick"));
        // The second server turns AFK-Kick off entirely while keeping the 3 second time.
        start("AFK-Kick:\n  Enabled: true", "AFK-Kick:\n  Enabled: false", "  Time: 180", "  Time: 3");
        type("join Steve", "as Steve manageafk afk");
        assertFalse(tick(60).contains("kick"));
    }

    @Test
    void smallMovesKeepAfkAndArePutBack() throws Exception {
        start();
        type("join Steve", "as Steve manageafk afk");
        // The small step is undone whole while the one-block drop is kept, leaving Steve at 0.0
        // 63.0 0.0; a 0.2 rise then ends AFK.
        assertEquals("", type("move Steve 0.07 0.1 0.07", "move Steve 0 -1 0"));
        assertTrue(type("info Steve").contains("Steve in world 0.0 63.0 0.0 0.0 0.0"));
        assertTrue(type("move Steve 0 0.2 0").contains("is back!"));
    }

    @Test
    void colourCodesBecomeHexColours() throws Exception {
        // Both <#ff0000> and &#00ff00 become §x followed by one § before each hex digit, and the
        // space before &#00ff00 stays.
        start("\"&e%player_name% is now AFK!\"", "\"<#ff0000>ab<#0000ff> &#00ff00x\"");
        assertEquals("[Steve] §x§f§f§0§0§0§0a§x§0§0§0§0§f§fb §x§0§0§f§f§0§0x\n",
                type("join Steve", "as Steve manageafk afk").lines().findFirst().get() + "\n");
    }

    @Test
    void dashboardPagesTurn() throws Exception {
        start();
        // With 46 players, page 1 fills slots 0 to 44 with the Next arrow in 53, and P45 lands in
        // slot 0 of page 2, whose Previous arrow sits in 45.
        for (int i = 0; i < 46; i++) type("join P" + i);
        String out = type("as P0 manageafk gui");
        assertTrue(out.startsWith("[P0] opened AFK Dashboard (Page 1/2)") && out.contains("[P0]   53: ARROW §eNext Page"));
        assertFalse(out.contains(" 45: "), out);
        out = type("click P0 53");
        assertTrue(out.startsWith("[P0] opened AFK Dashboard (Page 2/2)\n[P0]   0: PLAYER_HEAD §fP45"), out);
        assertTrue(out.contains("[P0]   45: ARROW §ePrevious Page") && !out.contains(" 53: "), out);
        assertTrue(type("click P0 45").startsWith("[P0] opened AFK Dashboard (Page 1/2)"));
    }

    @Test
    void placeholdersWhenNotAfkAfterTheKickTimeForAnOpAndUnknown() throws Exception {
        // Kick Time 0; Steve is not AFK and has lost help and use, so he gets No, 0s, N/A and N/A,
        // while Bypass, AFK with the kick bypass, shows 0s.
        start("  Time: 180", "  Time: 0");
        type("join Steve", "join Op op", "join Bypass", "perm Bypass manageafk.bypass.kick",
                "as Bypass manageafk afk", "perm Steve manageafk.help false", "perm Steve manageafk.use false");
        assertEquals("§cNo 0s N/A N/A\n", type("papi Steve %manageafk_is_afk% %manageafk_afk_time% "
                + "%manageafk_kick_time% %manageafk_permission%"));
        assertEquals("0s\n", type("papi Bypass %manageafk_kick_time%"));
        // Op keeps operator status after losing these permissions, so the placeholder gives OP;
        // %unknown_thing% has no expansion and stays.
        for (String perm : new String[] {"help", "use", "reload", "list", "admin"}) type("perm Op manageafk." + perm + " false");
        assertEquals("OP %unknown_thing%\n", type("papi Op %manageafk_permission% %unknown_thing%"));
    }
}
