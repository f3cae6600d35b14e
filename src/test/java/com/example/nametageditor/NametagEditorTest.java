/*
 * Runs the plug-in against the stub Server: start builds a server in a fresh temporary directory,
 * loads the compiled classes through their plugin.yml and plays console lines. run captures all a
 * line prints, tasks included, by swapping System.out. Tests then check printed text, a player's
 * show line or the YAML files under plugins/NametagEditor.
 */
package com.example.nametageditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plays console lines on the stand-in server, which loads the plug-in through its plugin.yml. */
class NametagEditorTest {
    @TempDir
    File dir;
    private Server server;

    /** The plug-in whose displays a name change refreshes. */
    public static final class CustomizableRanks extends JavaPlugin {
        /**
         * Static because the server creates the instance by reflection; the count survives between
         * tests, so the test resets it after loading.
         */
        static int refreshes;

        public void refreshAllDisplays() {
            refreshes++;
        }
    }

    private void start(String... lines) throws Exception {
        server = new Server(dir);
        server.load(new File("target/classes"));
        for (String line : lines) {
            run(line);
        }
    }

    /** What the line printed. */
    private String run(String line) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is global, so lines printed while the chat event runs on another thread are
        // captured too; finally restores the console even when the line throws.
        System.setOut(new PrintStream(out, true));
        try {
            server.line(line);
        } finally {
            System.setOut(console);
        }
        return out.toString().trim();
    }

    private Path file(String name) {
        return dir.toPath().resolve("plugins/NametagEditor/" + name);
    }

    private void configure(String settings) throws Exception {
        // The whole file is replaced, so earlier settings do not carry over: after configuring
        // max-nickname-length 0, allow-duplicate-nicknames false is gone again.
        Files.writeString(file("config.yml"), "settings:\n" + settings);
        run("nametag reload");
    }

    /** Jobs 1 and 13: a restart keeps the identities and the user's config. */
    @Test
    void enableLoadsIdentitiesAndConfigAndAppliesThemToPlayersOnline() throws Exception {
        start("join Alice", "Alice: /nick Ally", "nametag skin Alice Bob");
        server.stop();
        assertTrue(Files.readString(file("config.yml")).contains("max-nickname-length: 16"));
        Files.writeString(file("config.yml"), "settings:\n  apply-custom-name: false\n");
        // Appends an entry whose key is no UUID, which the next load must survive and the next
        // save must drop.
        Files.writeString(file("identities.yml"), Files.readString(file("identities.yml")) + "  not-a-uuid:\n    nickname: Ghost\n");
        server = new Server(dir);
        // Alice joins before the plug-in loads, so enabling must apply her stored nickname to
        // players already online.
        run("join Alice");
        server.load(new File("target/classes"));
        // With apply-custom-name false the custom name stays unset and hidden; Bob never joined,
        // so no texture is found for him and the profile keeps Alice-skin.
        assertEquals("Alice: display=Ally, list=Ally, custom=- (hidden), profile=Alice Alice-skin, metadata=[Ally]", run("show Alice"));
        assertEquals("Spieler: Alice\nNickname: Ally\nSkin: Bob", run("nametag info Alice"));
        run("nametag set Alice Ally2");
        assertFalse(Files.readString(file("identities.yml")).contains("Ghost"));
    }

    @Test
    void joinAndQuitUseTheNickname() throws Exception {
        start("join Alice", "Alice: /nick Ally", "quit Alice");
        // Game with a capital G comes from the plug-in's own message; the server's default, seen
        // once the setting is off, says game.
        assertEquals("Ally joined the Game", run("join Alice"));
        assertEquals("Alice: display=Ally, list=Ally, custom=Ally (visible), profile=Alice Alice-skin, metadata=[Ally]", run("show Alice"));
        assertEquals("Ally left the Game", run("quit Alice"));
        configure("  join-quit-message-enabled: false\n");
        assertEquals("Alice joined the game", run("join Alice"));
    }

    @Test
    void nickSetsAndClearsUnderTheRules() throws Exception {
        start("join Alice", "join Bob");
        assertEquals("Alice issued server command: /nick Ally\n[Alice] Nickname gesetzt auf Ally", run("Alice: /nick Ally"));
        assertTrue(run("Bob: /nick ThisNameIsFarTooLong").endsWith("Nickname ist zu lang (max 16)."));
        assertTrue(run("Bob: /nick B-b").endsWith("Nickname enthaelt ungueltige Zeichen."));
        configure("  allow-duplicate-nicknames: false\n");
        assertTrue(run("Bob: /nick ALLY").endsWith("Nickname ist bereits vergeben."));
        configure("  max-nickname-length: 0\n");
        // A limit of 0 is reported as max 1 and still refuses a two-letter name.
        assertTrue(run("Bob: /nick Bo").endsWith("Nickname ist zu lang (max 1)."));
        assertTrue(run("Alice: /nick clear").endsWith("Nickname entfernt."));
        // A line without a player name before the colon runs as the console.
        assertEquals("Nur Spieler koennen /nick nutzen.", run("nick Ally"));
    }

    @Test
    void nametagSetClearAndInfoRespectWhoMayEditWhom() throws Exception {
        // op makes Alice an operator, so permission nodes that default to op are hers and not
        // Bob's.
        start("join Alice op", "join Bob");
        assertEquals("[Alice] Nickname gesetzt: Bob -> Bobby", run("Alice: /nametag set Bob Bobby").split("\n")[1]);
        assertTrue(run("Bob: /nametag set Alice Al").endsWith("Du darfst nur deinen eigenen Namen bearbeiten."));
        run("nametag skin Bob Alice");
        run("nametag clear Bob");
        assertEquals("Spieler: Bob\nNickname: (kein Nickname)\nSkin: Alice", run("nametag info Bob"));
        run("Bob: /nametag skin Bob clear");
        assertFalse(Files.readString(file("identities.yml")).contains("nickname"));
    }

    @Test
    void skinIsCopiedFromOnlineAndOfflineSourcesAndCleared() throws Exception {
        start("join Alice", "join Bob", "join Carol", "quit Carol");
        run("nametag skin Alice Bob");
        assertTrue(run("show Alice").contains("profile=Alice Bob-skin"));
        run("nametag skin Alice Carol");
        assertTrue(run("show Alice").contains("profile=Alice Carol-skin"));
        run("nametag skin Alice clear");
        assertTrue(run("show Alice").contains("profile=Alice Alice-skin"));
    }

    @Test
    void reloadDropsEntriesDeletedFromTheFile() throws Exception {
        start("join Alice", "Alice: /nick Ally");
        Files.writeString(file("identities.yml"), "players: {}\n");
        assertEquals("NametagEditor neu geladen.", run("nametag reload"));
        assertTrue(run("show Alice").startsWith("Alice: display=Alice"));
    }

    @Test
    void guiEditsANicknameThroughTheChatPrompt() throws Exception {
        start("join Alice op", "join Bob");
        // Slot 0 holds the first known player's head, with the nickname line in its lore.
        assertTrue(run("Alice: /nametag").contains("0: PLAYER_HEAD Bob [Nickname: (kein Nickname)"));
        run("click Alice 0");
        // Slot 0 opened Bob's editor and slot 10 asks for a nickname, so Alice's next chat line is
        // the value.
        run("click Alice 10");
        assertTrue(run("Alice: Bobby").startsWith("[Alice] Nickname gesetzt: Bob -> Bobby\n[Alice] opened chest: Bearbeiten: Bob"));
        assertTrue(run("show Bob").startsWith("Bob: display=Bobby"));
        // A player without admin rights gets his own editor, and a refused value leaves his name.
        assertTrue(run("Bob: /nametag").contains("opened chest: Bearbeiten: Bob"));
        run("click Bob 10");
        assertTrue(run("Bob: B-b").startsWith("[Bob] Nickname enthaelt ungueltige Zeichen."));
    }

    @Test
    void tabCompletionOffersOnlyWhatTheSenderMayUse() throws Exception {
        start("join Alice op", "join Bob");
        // Bob, without admin rights, is offered only clear for /nick and only himself as a target.
        assertEquals("[clear]", run("tab Bob /nick "));
        assertEquals("[Bob]", run("tab Bob /nametag set "));
        assertEquals("[clear, Alice, Bob]", run("tab Alice /nametag skin Bob "));
    }

    @Test
    void nicknamesInOtherCommandsBecomeAccountNames() throws Exception {
        start("join Alice", "join Bob", "Alice: /nick Ally");
        // The nickname is matched without regard to case: ally becomes Alice.
        assertTrue(run("Bob: /msg ally hi").startsWith("Bob issued server command: /msg Alice hi\n"));
        // /nick belongs to this plug-in, so its argument is left as typed.
        assertTrue(run("Bob: /nick Ally").startsWith("Bob issued server command: /nick Ally\n"));
    }

    @Test
    void customizableRanksIsRefreshedWhileEnabledAndWanted() throws Exception {
        start("join Alice");
        Path ranks = Files.createDirectories(dir.toPath().resolve("ranks"));
        // A plugin.yml for the nested class lets the server load it from its own folder; the class
        // itself comes from the parent class loader.
        Files.writeString(ranks.resolve("plugin.yml"), "name: CustomizableRanks\nmain: " + CustomizableRanks.class.getName() + "\n");
        server.load(ranks.toFile());
        // Reset after loading, since the count is static and would carry earlier refreshes.
        CustomizableRanks.refreshes = 0;
        run("Alice: /nick Ally");
        assertEquals(1, CustomizableRanks.refreshes);
        configure("  refresh-customizableranks: false\n");
        run("Alice: /nick Al");
        // Still 1: with the setting off, the second nickname change refreshes nothing.
        assertEquals(1, CustomizableRanks.refreshes);
    }
}
