/*
 * Drives the CactusAFK plugin end to end through TestServer. Each test may write config.yml or
 * shop.yml first, then starts the server and feeds it console lines such as join, chat, move and
 * wait. It then checks the printed lines and the saved data.yml. Each test gets a fresh TestServer
 * on a new temporary folder, and its plugins are disabled afterwards, so no balance, file or arena
 * carries over between tests. Tests that need a ready arena run ARENA first. FAST cuts rewards and
 * the teleport delay to one second, so the wait lines stay short.
 */
package com.zalmerix.cactusafk;

import static com.zalmerix.cactusafk.TestServer.ARENA;
import static com.zalmerix.cactusafk.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of shared/jobs.md, then the rules they rest on; each through the plugin as the server loads it. */
final class CactusAFKPluginTest {
    /**
     * Pays 5 every second and makes /afk wait one second. For example, wait 2.1 spent inside the
     * arena pays twice, for a balance of 10.
     */
    private static final String FAST = "settings:\n  reward-amount: 5\n  reward-interval-seconds: 1\n  teleport:\n    delay-seconds: 1\n";

    /**
     * JUnit gives each test a new empty folder, which serves as the plugins folder; the plugin's
     * own files go under CactusAFK inside it.
     */
    @TempDir
    Path folder;
    TestServer server;

    @BeforeEach
    void create() {
        server = new TestServer(folder);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void enableWritesFilesAndRegistersAllAndDisableSavesBalances() throws Exception {
        // The log from enabling must contain this line, which shows that the plugin registered its
        // placeholder expansion while it started.
        assertHas(server.write("config.yml", FAST).start(), "[CactusAFK] INFO: PlaceholderAPI expansion registered: %cactusafk_cactuses%");
        assertTrue(Files.exists(server.file("shop.yml")));
        server.run(ARENA);
        List<String> out = server.run("join Steve", "chat Steve /cafk info", "chat Steve /afkshop", "move Steve 15 64 15", "wait 1.1");
        assertHas(out, "Steve chat: Status: Ready", "Steve inventory: Cactus AFK Shop", "Steve actionbar: +5 AFK Cactus! | Balance: 5");
        // data() gives -1 for a missing key. The reward exists only in memory until the plugin is
        // disabled on the next lines, and only then does data.yml hold the 5.
        assertEquals(-1, server.data("Steve", "balance"));
        server.stop();
        assertEquals(5, server.data("Steve", "balance"));
    }

    @Test
    void configUpdateAddsMissingKeysKeepsAdminValuesAndBacksUp() throws Exception {
        // An old config-version with only reward-amount set, so the update must add every missing
        // key around the admin's value of 7.
        String old = "config-version: 1\nsettings:\n  reward-amount: 7\n";
        server.write("config.yml", old).start();
        String updated = Files.readString(server.file("config.yml"));
        assertTrue(updated.contains("reward-amount: 7") && updated.contains("reward-interval-seconds: 60") && updated.contains("no-permission:"));
        assertEquals(old, Files.readString(server.file("config.yml.backup")));
        server.stop();
        // With the backup gone, a second start of the now up-to-date config must neither back it
        // up again nor rewrite it.
        Files.delete(server.file("config.yml.backup"));
        server.start();
        assertFalse(Files.exists(server.file("config.yml.backup")));
        assertEquals(updated, Files.readString(server.file("config.yml")));
    }

    @Test
    void arenaSetupIsSavedWarnsAboutWorldsAndSurvivesRestart() throws Exception {
        server.start();
        // Setting position 2 in the nether still reports it as set but warns; the later setpos2
        // back in world replaces it.
        List<String> out = server.run("join Admin", "op Admin", "move Admin 1 64 -2", "chat Admin /cactusafk setpos1",
                "move Admin 9 70 9 world_nether", "chat Admin /cactusafk setpos2");
        assertHas(out, "Admin chat: [CactusAFK] Position 1 set in world at 1, 64, -2.",
                "Admin chat: [CactusAFK] Position 2 set in world_nether at 9, 70, 9.",
                "Admin chat: [CactusAFK] Position 1 and position 2 are in different worlds.");
        server.run("move Admin 9 70 9 world", "chat Admin /cactusafk setpos2", "chat Admin /cactusafk setspawn");
        // Both pos2 and the spawn were set at x 9, so x: 9.0 in config.yml shows the arena reached
        // disk before the restart below reads it back.
        assertTrue(Files.readString(server.file("config.yml")).contains("x: 9.0"));
        server.stop();
        server.start();
        assertHas(server.run("cactusafk info"), "console: Status: Ready", "console: World: world");
        assertHas(server.run("join Steve", "chat Steve /cactusafk tp"), "Steve teleport: world 9.0 70.0 9.0");
    }

    @Test
    void infoShowsStatusWorldRewardAndInterval() throws Exception {
        server.start();
        // With no arena and no config written, info shows the defaults: 1 Cactus every 60 seconds.
        assertHas(server.run("cactusafk info"), "console: Status: Not configured", "console: World: not set",
                "console: Reward: 1 Cactus every 60 seconds");
        server.run(ARENA);
        assertHas(server.run("cactusafk info"), "console: Status: Ready");
    }

    @Test
    void helpShowsAdminHelpOnlyToAdmins() throws Exception {
        server.start();
        List<String> player = server.run("join Steve", "chat Steve /cactusafk");
        assertHas(player, "Steve chat: /afkshop - Open the AFK shop");
        // Admin is a line that the op's help shows below, so the player's help must not contain
        // it.
        assertFalse(player.contains("Steve chat: Admin"));
        // The unknown sub-command nonsense still answers Steve with a line reading CactusAFK.
        assertHas(server.run("join Admin", "op Admin", "chat Admin /cactusafk help", "chat Steve /cactusafk nonsense"),
                "Admin chat: Admin", "Steve chat: CactusAFK");
    }

    @Test
    void afkCountsDownThenTeleports() throws Exception {
        server.write("config.yml", FAST).start();
        server.run(ARENA);
        // The second /afk is refused while the one-second countdown from the first is still
        // running.
        assertHas(server.run("join Steve", "chat Steve /afk", "chat Steve /afk"), "Steve actionbar: AFK • Teleporting you in 1...",
                "Steve chat: [CactusAFK] You are already teleporting to the AFK Area.");
        // wait 2.1 runs 42 ticks, more than the one-second delay, before the teleport to the spawn
        // at 15, 64, 15 is checked.
        assertHas(server.run("wait 2.1"), "Steve teleport: world 15.0 64.0 15.0", "Steve chat: [CactusAFK] Teleported to the AFK Area.");
    }

    @Test
    void tpTeleportsAtOnce() throws Exception {
        server.start();
        server.run(ARENA);
        assertHas(server.run("join Steve", "chat Steve /cactusafk tp"), "Steve teleport: world 15.0 64.0 15.0",
                "Steve chat: [CactusAFK] Teleported to the AFK Area.");
    }

    @Test
    void arenaPaysRewardsWithTitlesSoundsAndActionBar() throws Exception {
        server.write("config.yml", FAST).start();
        server.run(ARENA);
        // 2.1 seconds inside at 5 a second pays twice, 5 then 10. Moving out pauses rewards, and
        // the second spent outside adds nothing, so both placeholders still read 10.
        List<String> out = server.run("join Steve", "move Steve 15 64 15", "wait 2.1", "move Steve 50 64 50", "wait 1");
        assertHas(out, "Steve title: AFK Area | Earn 5 AFK Cactus every 1s", "Steve sound: BLOCK_NOTE_BLOCK_PLING",
                "Steve title: +5 AFK Cactus | Balance: 10", "Steve sound: ENTITY_EXPERIENCE_ORB_PICKUP",
                "Steve title: Left the AFK Area | Rewards paused", "Steve sound: BLOCK_NOTE_BLOCK_BASS");
        assertHas(server.run("papi Steve %cactusafk_balance% %cactusafk_total_earned%"), "Steve papi: 10 10");
    }

    @Test
    void balanceShowsOwnOrAnotherPlayers() throws Exception {
        server.start();
        // 1200 is shown grouped as 1,200. The console has no balance of its own, so a bare balance
        // from it prints the usage line.
        assertHas(server.run("join Steve", "join Admin", "op Admin", "cactusafk give Steve 1200", "chat Steve /cactusafk balance",
                "chat Admin /cactusafk bal Steve", "cactusafk balance"), "Steve chat: [CactusAFK] Steve has 1,200 AFK Cactus.",
                "Admin chat: [CactusAFK] Steve has 1,200 AFK Cactus.", "console: Usage: /cactusafk balance <player>");
    }

    @Test
    void adminEditsAreSavedAndToldToTheTarget() throws Exception {
        server.start();
        List<String> out = server.run("join Steve", "cactusafk give Steve 50", "cactusafk take Steve 20", "cactusafk set Steve 7");
        assertHas(out, "console: [CactusAFK] Gave 50 AFK Cactus to Steve. New balance: 50",
                "console: [CactusAFK] Took 20 AFK Cactus from Steve. New balance: 30",
                "console: [CactusAFK] Set the balance of Steve to 7.", "Steve chat: [CactusAFK] Your AFK Cactus balance is now 7.");
        // Unlike the arena reward in the first test, admin edits are in data.yml at once, without
        // a stop.
        assertEquals(7, server.data("Steve", "balance"));
    }

    @Test
    void reloadReadsTheFilesAgain() throws Exception {
        server.start();
        server.run(ARENA);
        // Only the file changes, from the default reward of 1 to 3; the arena set before the
        // reload stays Ready.
        Files.writeString(server.file("config.yml"), Files.readString(server.file("config.yml")).replace("reward-amount: 1", "reward-amount: 3"));
        assertHas(server.run("cactusafk reload", "cactusafk info"), "console: [CactusAFK] CactusAFK reloaded.",
                "console: Reward: 3 Cactus every 60 seconds", "console: Status: Ready");
    }

    @Test
    void tabCompletesSubCommandsNamesAndAmounts() throws Exception {
        server.start();
        // A non-op gets only the player sub-commands. The prefix s gives the four admin ones in
        // this order, give offers the online names, and after typing 1 the amounts are 1, 10, 100
        // and 1000.
        assertHas(server.run("join Steve", "join Admin", "op Admin", "tab Steve /cactusafk ", "tab Admin /cactusafk s",
                "tab Admin /cactusafk give ", "tab Admin /cactusafk give Steve 1"), "Steve tab: [tp, balance, info, help]",
                "Admin tab: [setpos1, setpos2, setspawn, set]", "Admin tab: [Steve, Admin]", "Admin tab: [1, 10, 100, 1000]");
    }

    @Test
    void arenaProtectsPlayersInsideOnly() throws Exception {
        // Turns block-place protection off, so placing stays allowed inside the arena while
        // breaking is still cancelled.
        server.write("config.yml", "settings:\n  arena-protection:\n    prevent-block-place: false\n").start();
        server.run(ARENA);
        // Outside, hunger goes through and food drops to 19. Inside, damage, hunger and breaking
        // are cancelled, and food reads 20 again, so the plugin refills it while Steve is inside.
        assertHas(server.run("join Steve", "hunger Steve", "move Steve 15 64 15", "hurt Steve", "hunger Steve", "break Steve", "place Steve"),
                "Steve hunger: not cancelled", "Steve food: 19", "Steve hurt: cancelled", "Steve hunger: cancelled", "Steve food: 20", "Steve break: cancelled", "Steve place: not cancelled");
        // The same x, y, z in the nether is outside the arena, so damage goes through. Admin, an
        // op, breaks a block inside the arena without it being cancelled.
        assertHas(server.run("move Steve 15 64 15 world_nether", "hurt Steve", "move Admin 15 64 15", "break Admin"),
                "Steve hurt: not cancelled", "Admin break: not cancelled");
    }

    @Test
    void shopSellsItemsThroughConsoleCommandsAndNeverMovesItems() throws Exception {
        server.start();
        // Slot 11 costs 100, so 150 - 100 leaves 50. The diamond comes from the give console
        // command, while the click itself is cancelled so the shop's own item never moves.
        List<String> out = server.run("join Steve", "cactusafk give Steve 150", "chat Steve /afkshop", "click Steve 11");
        assertHas(out, "Steve slot 4: SUNFLOWER x1 Balance: 150 AFK Cactus []",
                "Steve slot 15: GOLDEN_APPLE x2 Golden Apples [Cost: 50 AFK Cactus, Click to buy]", "Steve item: DIAMOND x1",
                "Steve chat: [CactusAFK] Purchased Diamond for 100 AFK Cactus. New balance: 50", "Steve click: cancelled");
        // With only 50 left, a second click on slot 11 is refused; slot 22 closes the shop.
        assertHas(server.run("wait 0.4", "click Steve 11", "drag Steve", "click Steve 22", "wait 0.1"),
                "Steve chat: [CactusAFK] You need 100 AFK Cactus, but you only have 50.", "Steve drag: cancelled", "Steve inventory: closed");
        // The refused purchase took nothing, and the first purchase is already in data.yml without
        // a stop.
        assertEquals(50, server.data("Steve", "balance"));
    }

    @Test
    void placeholdersAnswerForThePlayer() throws Exception {
        server.start();
        server.run(ARENA);
        // time_left reads the full default interval of 60 right after entering. The unknown
        // parameter x is left as written.
        assertHas(server.run("join Steve", "cactusafk give Steve 1234", "move Steve 15 64 15",
                "papi Steve %cactusafk_cactuses% %cactusafk_balance_formatted% %cactusafk_in_arena% %cactusafk_time_left% %cactusafk_x%"),
                "Steve papi: 1234 1,234 true 60 %cactusafk_x%");
    }

    @Test
    void balancesPersistThroughQuitAutosaveAndRestart() throws Exception {
        // An autosave every 10 seconds puts Alex's rewards into data.yml while the server still
        // runs; the check asks only for at least 50, ten payouts of 5.
        server.write("config.yml", FAST + "  autosave-interval-seconds: 10\n").start();
        server.run(ARENA);
        server.run("join Steve", "join Alex", "move Alex 15 64 15", "wait 10.1");
        assertTrue(server.data("Alex", "balance") >= 50);
        server.run("move Steve 15 64 15", "wait 1", "quit Steve");
        // One second inside pays Steve 5, and quitting writes it out, since the next autosave is
        // still about nine seconds away.
        assertEquals(5, server.data("Steve", "total-earned"));
        server.stop();
        server.start();
        assertHas(server.run("join Steve", "papi Steve %cactusafk_balance% %cactusafk_total_earned%"), "Steve papi: 5 5");
    }

    @Test
    void adminCommandsNeedPermissionAndPlayerCommandsNeedAPlayer() throws Exception {
        server.start();
        String denied = "Steve chat: [CactusAFK] You do not have permission to do that.";
        List<String> out = server.run("join Steve", "chat Steve /cactusafk give Steve 5", "chat Steve /cactusafk setpos1",
                "chat Steve /cactusafk reload", "chat Steve /cactusafk balance Steve");
        // Each refusal prints exactly one line. balance with a player name needs the admin
        // permission even when the name is Steve's own.
        assertEquals(List.of(denied, denied, denied, denied), out);
        String playersOnly = "console: [CactusAFK] Only players can use this command.";
        // The console gets one players-only line for each command that acts on the sender as a
        // player.
        assertEquals(List.of(playersOnly, playersOnly, playersOnly, playersOnly),
                server.run("cactusafk setspawn", "cactusafk tp", "afk", "afkshop"));
    }

    @Test
    void balanceEditsRefuseBadInputAndStayBetweenZeroAndMax() throws Exception {
        server.start();
        // Nobody never joined, so it is not found. 0, -3 and lots all get the above-zero message,
        // and set without an amount prints the usage.
        assertHas(server.run("join Steve", "cactusafk give Nobody 5", "cactusafk give Steve 0", "cactusafk take Steve -3",
                "cactusafk give Steve lots", "cactusafk set Steve"), "console: [CactusAFK] Player Nobody was not found.",
                "console: [CactusAFK] Please enter a valid number above zero.", "console: Usage: /cactusafk set <player> <amount>");
        // Taking 25 from 10 leaves 0, not -15, and set to 0 is accepted.
        assertHas(server.run("cactusafk give Steve 10", "cactusafk take Steve 25", "cactusafk set Steve 0"),
                "console: [CactusAFK] Took 25 AFK Cactus from Steve. New balance: 0", "console: [CactusAFK] Set the balance of Steve to 0.");
        // Giving 1 on top of 9,223,372,036,854,775,807, the largest long, keeps that value instead
        // of wrapping to a negative balance.
        assertHas(server.run("cactusafk give Steve 9223372036854775807", "cactusafk give Steve 1"),
                "console: [CactusAFK] Gave 1 AFK Cactus to Steve. New balance: 9,223,372,036,854,775,807");
    }

    @Test
    void teleportNeedsASpawnStopsWhenThePlayerMovesAndCanBeImmediate() throws Exception {
        server.write("config.yml", FAST).start();
        String notReady = "Steve chat: [CactusAFK] The AFK Area is not set up yet.";
        // Without an arena, /afk and tp both refuse with the same single line.
        assertEquals(List.of(notReady, notReady), server.run("join Steve", "chat Steve /afk", "chat Steve /cactusafk tp"));
        server.run(ARENA);
        // Moving Steve to 3 64 0 during the countdown cancels it, and no teleport follows in the
        // 42 ticks after.
        List<String> out = server.run("chat Steve /afk", "move Steve 3 64 0", "wait 2.1");
        assertHas(out, "Steve chat: [CactusAFK] Teleport cancelled because you moved.");
        assertFalse(out.contains("Steve teleport: world 15.0 64.0 15.0"));
        // With the delay at 0, /afk teleports within the same console line, with no wait.
        Files.writeString(server.file("config.yml"), Files.readString(server.file("config.yml")).replace("delay-seconds: 1", "delay-seconds: 0"));
        assertHas(server.run("cactusafk reload", "chat Steve /afk"), "Steve teleport: world 15.0 64.0 15.0");
    }

    @Test
    void arenaHoldsItsBlocksInItsWorldOnly() throws Exception {
        server.start();
        server.run(ARENA);
        // The arena corners are blocks 10,64,10 and 19,70,19. So x 19.9 and y 70.5 are inside, x
        // 20.1 and y 63.9 are outside, and the same spot in the end world is outside.
        assertHas(server.run("join Steve", "move Steve 19.9 70.5 10", "papi Steve %cactusafk_in_arena%", "move Steve 20.1 70 10",
                "papi Steve out %cactusafk_in_arena%", "move Steve 15 63.9 15", "papi Steve below %cactusafk_in_arena%",
                "move Steve 15 64 15 world_the_end", "papi Steve end %cactusafk_in_arena%"),
                "Steve papi: true", "Steve papi: out false", "Steve papi: below false", "Steve papi: end false");
    }

    @Test
    void shopRefundsOnlyWhenNoRewardCommandRan() throws Exception {
        // broken runs only a command that does not exist, while kit first gives a diamond and then
        // fails.
        server.write("shop.yml", "items:\n  broken:\n    slot: 0\n    cost: 30\n    commands: ['nosuchcommand %player%']\n"
                + "  kit:\n    slot: 1\n    cost: 30\n    commands: ['give %player% diamond 1', 'nosuchcommand %player%']\n").start();
        assertHas(server.run("join Steve", "cactusafk give Steve 40", "chat Steve /afkshop", "click Steve 0"),
                "Steve chat: [CactusAFK] The reward command failed. Your AFK Cactus were refunded.", "Steve sound: BLOCK_ANVIL_LAND");
        // The failed purchase refunded all 30, so the balance is back at 40.
        assertEquals(40, server.data("Steve", "balance"));
        assertHas(server.run("wait 0.4", "click Steve 1"), "Steve item: DIAMOND x1",
                "Steve chat: [CactusAFK] A reward command failed after others ran, so your AFK Cactus were not refunded.");
        // kit stays paid because its give already ran, so 40 - 30 = 10.
        assertEquals(10, server.data("Steve", "balance"));
    }
}
