package com.example.nametageditor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Lets players type a nickname where another plug-in's command expects a player: each argument
 * that is an online player's nickname becomes that player's account name.
 */
public final class CommandRewriteListener implements Listener {

    private final NametagEditorPlugin plugin;
    private final NickManager nickManager;

    public CommandRewriteListener(NametagEditorPlugin plugin, NickManager nickManager) {
        this.plugin = plugin;
        this.nickManager = nickManager;
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String[] words = event.getMessage().split(" ");
        // /nick and /nametag take new nicknames and account names; rewriting them would give a
        // player someone's account name as nickname.
        if (plugin.getCommand(words[0].substring(1)) != null) {
            return;
        }
        boolean changed = false;
        // Starts at 1, so the command name itself is never replaced; only its arguments are.
        for (int i = 1; i < words.length; i++) {
            // The test expects a lower-case "ally" to find the player nicknamed Ally.
            Player target = nickManager.findOnlineByNickname(words[i]);
            if (target != null) {
                words[i] = target.getName();
                changed = true;
            }
        }
        // The message is written back only when a word changed, so other lines keep their text
        // exactly as typed.
        if (changed) {
            event.setMessage(String.join(" ", words));
        }
    }
}
