/*
 * Drives the plug-in end to end through a scripted Server. start writes an optional config.yml
 * into a fresh temporary plugins folder and builds a Server that loads and enables the plug-in.
 * run then feeds that Server text lines such as "join alice", "tick 40", "answer alice DECLINED"
 * or "alice /realism" and returns what they printed. start must come before run, since run uses
 * the Server it created. Each start replaces the Server but keeps the same output buffer and
 * folder, so a later start in one test reads the config an earlier one left on disk.
 */
package de.fenrotia.realism;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GoRRealismLoaderTest {
    /**
     * No sha1 key is set here, yet OFFER expects one, so the offered hash comes from the plug-in
     * when the key is absent.
     */
    private static final String PACK = "resource-pack:\n  url: https://a.example/p\n  fallback-url: https://b.example/p\n";
    /**
     * The exact line setResourcePack prints for alice on the primary URL; its own § codes stay
     * because run strips only the message prefix.
     */
    private static final String OFFER = "alice is offered https://a.example/p sha1 0a1d6b7e0b334e868628a83f26eebe6768fe85f2 prompt"
            + " §6GoR Realism §7adds optional 128× realistic materials. You may also join without it. force false\n";

    @TempDir
    Path plugins;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    /**
     * A null config leaves the folder empty, so enabling makes the plug-in write its own config;
     * the result is whatever enabling printed, such as warnings.
     */
    private String start(String config) throws Exception {
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        server = new Server(plugins.toFile(), new PrintStream(output, true, UTF_8));
        return run();
    }

    /**
     * With no lines it only collects output that is already pending, such as the startup log.
     */
    private String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        // Stripping the "§6GoR Realism: §7" prefix lets expectations hold only the message bodies.
        String printed = output.toString(UTF_8).replace("§6GoR Realism: §7", "");
        // Resetting makes each call return only what its own lines printed.
        output.reset();
        return printed;
    }

    /**
     * Server builds the data folder as pluginsFolder/name, so this path holds only while
     * plugin.yml names the plug-in GoRRealismLoader.
     */
    private Path configFile() {
        return plugins.resolve("GoRRealismLoader/config.yml");
    }

    private static void assertContains(String text, String... parts) {
        for (String part : parts) {
            // Passing the text as the message shows the whole output when a part is missing.
            assertTrue(text.contains(part), text);
        }
    }

    @Test
    void startSavesConfigAndWarnsAboutABadUrlOrHash() throws Exception {
        // One check covers the startup warning, the console's info reply and the saved file; no
        // file exists before this start, so the plug-in writes its defaults.
        assertContains(start(null) + run("/realism info") + Files.readString(configFile()),
                "WARNING: Primary resource-pack URL", "3.2.0 enabled", "error=Primary", "delay-ticks: 40");
        // Six hex digits fall short of a SHA-1's forty, so startup warns.
        assertContains(start(PACK + "  sha1: 0a1d6b"), "WARNING: Resource-pack SHA-1");
    }

    @Test
    void migrationBelowSchema3ReplacesOnlyEmptyAndOldOfficialHashes() throws Exception {
        String legacy = "ba0ce81fbb908bca34034b1354389eaecca2a12c";
        // Each row is the schema written, the sha1 written and the expected sha1 prefix: an empty
        // or legacy hash under schema 2 becomes the 0a1d6b7e one, the legacy hash under schema 3
        // stays, and a custom 40-digit hash stays.
        for (String[] hashes : new String[][] {{"2", "''", "0a1d6b7e"}, {"2", legacy, "0a1d6b7e"}, {"3", legacy, legacy},
                {"2", "ab".repeat(20), "abab"}}) {
            start("schema-version: " + hashes[0] + "\nresource-pack:\n  required: true\n  sha1: " + hashes[1]);
            // Every row also expects required forced to false, schema 3 written back and
            // delay-ticks added.
            assertContains(Files.readString(configFile()), "sha1: " + hashes[2], "required: false", "schema-version: 3", "delay-ticks: 40");
        }
    }

    @Test
    void joinOffersThePackAfterTheDelayWhenValidAndStillOnline() throws Exception {
        start(PACK);
        // Worked timing: alice joins at clock 0, so her offer is due at 40; "tick 39" stops at 39
        // with nothing printed; bob joins at 39, is due at 79, and quits.
        assertEquals("", run("join alice", "tick 39", "join bob", "quit bob"));
        // Advancing to 79 runs both tasks, but only alice is still online, so only her offer
        // prints.
        assertEquals(OFFER, run("tick 40"));
        // A disabled pack, a too-short SHA-1 and an ftp URL each leave the player at not_sent
        // after the delay.
        for (String config : new String[] {PACK + "  enabled: false", PACK + "  sha1: 0a1d6b", "resource-pack:\n  url: ftp://x"}) {
            start(config);
            assertEquals("alice: not_sent\n", run("join alice", "tick 40", "alice /realism"));
        }
    }

    @Test
    void answersAreRecordedAndShownByStatus() throws Exception {
        start(PACK);
        // Before any answer a player is not_sent; each answer then replaces the state: ACCEPTED
        // gives accepted, SUCCESSFULLY_LOADED gives loaded, DECLINED gives declined.
        assertEquals("alice: not_sent\nCONSOLE: GoR Realism Loader is active; the pack is voluntary.\nalice: accepted\n"
                + "alice: loaded\nalice: declined\n", run("join alice", "alice /realism", "/realism status", "answer alice ACCEPTED",
                "alice /realism", "answer alice SUCCESSFULLY_LOADED", "alice /realism", "answer alice DECLINED", "alice /realism"));
    }

    @Test
    void aFailedDownloadTriesAnotherFallbackOnceThenGivesUp() throws Exception {
        start(PACK);
        // A failed download leaves alice at sent and schedules the fallback 20 ticks later, so
        // after 19 ticks nothing has been offered.
        assertEquals("alice: sent\n", run("join alice", "answer alice FAILED_DOWNLOAD", "tick 19", "alice /realism"));
        // The 20th tick offers the fallback URL.
        assertContains(run("tick 1"), "alice is offered https://b.example/p");
        // A second failure gives up: the player is told and marked failed.
        assertContains(run("answer alice FAILED_DOWNLOAD", "alice /realism"), "could not be downloaded", "alice: failed");
        // When the fallback equals the primary URL, the first failure gives up at once.
        start(PACK.replace("b.example", "a.example"));
        assertContains(run("join alice", "answer alice FAILED_DOWNLOAD"), "could not be downloaded");
    }

    @Test
    void quitForgetsStateAndFallbackAttempt() throws Exception {
        start(PACK);
        // Quitting and rejoining resets alice to not_sent and lets a new failure retry the
        // fallback.
        run("join alice", "answer alice FAILED_DOWNLOAD", "quit alice", "join alice");
        assertContains(run("alice /realism", "answer alice FAILED_DOWNLOAD", "tick 20"), "not_sent", "offered https://b");
    }

    @Test
    void packOffersAgainWithAFreshFallbackAttempt() throws Exception {
        start(PACK);
        // Uses up alice's fallback attempt.
        run("join alice", "answer alice FAILED_DOWNLOAD", "tick 20");
        // "/realism pack" re-offers the primary URL and renews the fallback attempt, so another
        // failure is retried after 20 ticks; from the console the command is refused.
        assertContains(run("alice /realism pack", "answer alice FAILED_DOWNLOAD", "tick 20", "/realism send"), OFFER
                + "alice: The optional pack offer was sent again.", "offered https://b", "CONSOLE: This command can only");
        start("resource-pack:\n  url: ftp://x");
        // With an unusable URL, send reports an error and marks the player failed.
        assertContains(run("join alice", "alice /realism send", "alice /realism"), "§cThe pack URL or SHA-1", "alice: failed");
    }

    @Test
    void infoShowsDiagnosticsToAdminsOnly() throws Exception {
        start(PACK);
        // alice declined and bob loaded, which gives the loaded:1 and declined:1 counts checked
        // below.
        run("join alice", "join bob op", "answer alice DECLINED", "answer bob SUCCESSFULLY_LOADED");
        // Without op, alice is denied every permission, so info is refused.
        assertEquals("alice: §cNo permission.\n", run("alice /realism info"));
        assertContains(run("bob /realism info"), "enabled=true", "url=https://a.example/p", "fallback=ready",
                "sha1=0a1d6b7e", "clients=loaded:1, declined:1, failed:0");
    }

    @Test
    void reloadReadsAndMigratesConfigFromDiskForAdminsOnly() throws Exception {
        start("resource-pack:\n  enabled: false");
        // This file is read only on reload; the offer that follows carries OFFER's SHA-1, so the
        // written hash is replaced, and the pack is enabled again because the new file has no
        // enabled key.
        Files.writeString(configFile(), "schema-version: 2\n" + PACK + "  sha1: 4575df75a1cc1f451d88b11f46b7838f55ed726c");
        assertEquals("alice: §cNo permission.\n", run("join alice", "alice /realism reload"));
        assertContains(run("/realism reload", "alice /realism pack"), "Configuration reloaded", OFFER);
    }

    @Test
    void unknownSubCommandShowsUsage() throws Exception {
        start(PACK);
        // Even the op console gets a usage line listing only status and pack.
        assertEquals("CONSOLE: §6/realism status §7| §6/realism pack\n", run("/realism foo"));
    }

    @Test
    void tabCompletesTheFirstArgumentByPermissionAndPrefix() throws Exception {
        start(PACK);
        // The trailing space yields an empty argument that matches every name; "re" narrows bob's
        // list to reload; a second argument gets nothing; non-ops get only status and pack.
        assertEquals("alice completes: [status, pack]\nbob completes: [status, pack, info, reload]\nbob completes: [reload]\n"
                + "bob completes: []\n", run("join alice", "join bob op", "tab alice /realism ", "tab bob /realism ",
                "tab bob /realism re", "tab bob /realism info "));
    }

    @Test
    void stopClearsAllStates() throws Exception {
        start(PACK);
        run("join alice", "answer alice SUCCESSFULLY_LOADED");
        // stop disables the plug-in without removing alice, so her state reads not_sent
        // afterwards.
        server.stop();
        assertEquals("alice: not_sent\n", run("alice /realism"));
    }
}
