/*
 * Connects the plugin to the server. On enable it loads stored identities into NickManager and
 * registers three event listeners: itself, a command-rewrite listener and the GUI. It also binds
 * the nametag and nick commands to its own executor and tab completer. Join and quit events pass
 * players to NickManager and build yellow messages from configurable formats, with %name% replaced
 * by the visible name. Each command parses its arguments, checks permission through canEditOthers,
 * canUseSelf or canEditTarget, and hands the change to NickManager, showing any
 * IllegalArgumentException message to the sender.
 */
package com.example.nametageditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class NametagEditorPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Created in onEnable and passed to the GUI and the rewrite listener, so all of them work on
     * the same in-memory identity map.
     */
    private NickManager nickManager;
    private NametagEditorGUI gui;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder only when it is absent, before
        // NickManager or the handlers read settings from it.
        saveDefaultConfig();

        this.nickManager = new NickManager(this);
        // Loading comes before any listener is registered, so no join, command or GUI view runs
        // against an empty identity map.
        this.nickManager.load();
        this.gui = new NametagEditorGUI(this, nickManager);

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new CommandRewriteListener(this, nickManager), this);
        getServer().getPluginManager().registerEvents(gui, this);

        // getCommand returns null for a command missing from the plugin description; the check
        // skips binding instead of failing the whole enable.
        if (getCommand("nametag") != null) {
            getCommand("nametag").setExecutor(this);
            getCommand("nametag").setTabCompleter(this);
        }
        if (getCommand("nick") != null) {
            getCommand("nick").setExecutor(this);
            getCommand("nick").setTabCompleter(this);
        }

        // Players already online when the plugin enables never fire a join event for it, so their
        // stored nickname and skin are applied here.
        for (Player online : Bukkit.getOnlinePlayers()) {
            nickManager.handleJoin(online);
        }
    }

    @Override
    public void onDisable() {
        if (nickManager != null) {
            nickManager.save();
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The message reads the nickname from NickManager. For example, the format "%name% joined
        // the Game" with the stored nickname Alex gives "Alex joined the Game", and without a
        // nickname it uses the login name.
        nickManager.handleJoin(player);
        if (getConfig().getBoolean("settings.join-quit-message-enabled", true)) {
            String format = getConfig().getString("settings.join-format", "%name% joined the Game");
            // Guards against a null format so that replace below cannot throw.
            if (format == null) {
                format = "%name% joined the Game";
            }
            String message = format.replace("%name%", nickManager.getVisibleName(player));
            event.joinMessage(Component.text(message, NamedTextColor.YELLOW));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (getConfig().getBoolean("settings.join-quit-message-enabled", true)) {
            String format = getConfig().getString("settings.quit-format", "%name% left the Game");
            if (format == null) {
                format = "%name% left the Game";
            }
            String message = format.replace("%name%", nickManager.getVisibleName(player));
            event.quitMessage(Component.text(message, NamedTextColor.YELLOW));
        }
        nickManager.handleQuit(player);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /nick only ever edits the sender's own identity, so it needs a player sender and the
        // self permission, which admins pass through canEditOthers.
        if (command.getName().equalsIgnoreCase("nick")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(Component.text("Nur Spieler koennen /nick nutzen."));
                return true;
            }
            if (!canUseSelf(player)) {
                sender.sendMessage(Component.text("Keine Berechtigung."));
                return true;
            }
            if (args.length == 0) {
                sender.sendMessage(Component.text("Nutze: /nick <name|clear>"));
                return true;
            }
            // The keyword is matched ignoring case, so /nick cannot set "clear" or "CLEAR" as a
            // nickname.
            if (args[0].equalsIgnoreCase("clear")) {
                nickManager.clearNickname(player);
                sender.sendMessage(Component.text("Nickname entfernt."));
                return true;
            }
            String nickname = args[0];
            // setNickname throws for blank, too long, pattern-breaking or duplicate names, and the
            // exception text is sent back unchanged.
            try {
                nickManager.setNickname(player, nickname);
                sender.sendMessage(Component.text("Nickname gesetzt auf " + nickname));
            } catch (IllegalArgumentException ex) {
                sender.sendMessage(Component.text(ex.getMessage()));
            }
            return true;
        }

        // A bare /nametag opens the main GUI for a player, while other senders get the usage line.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                gui.openMain(player);
                return true;
            }
            sender.sendMessage(Component.text("Nutze: /nametag <set|clear|skin|info|reload|gui> ..."));
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "gui" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(Component.text("Nur Spieler koennen das GUI nutzen."));
                    return true;
                }
                // Opening another player's editor needs admin rights; the name is resolved through
                // getOfflinePlayer and only its UUID is passed on.
                if (args.length >= 2) {
                    if (!canEditOthers(player)) {
                        sender.sendMessage(Component.text("Keine Berechtigung."));
                        return true;
                    }
                    OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                    gui.openEditor(player, target.getUniqueId(), 0);
                    return true;
                }
                gui.openMain(player);
                return true;
            }
            case "reload" -> {
                if (!canEditOthers(sender)) {
                    sender.sendMessage(Component.text("Keine Berechtigung."));
                    return true;
                }
                // The config is reloaded before the identities, so the settings read during
                // handleJoin come from the new file. load clears the map first, and handleJoin
                // then reapplies names and skins for everyone online.
                reloadConfig();
                nickManager.load();
                for (Player online : Bukkit.getOnlinePlayers()) {
                    nickManager.handleJoin(online);
                }
                sender.sendMessage(Component.text("NametagEditor neu geladen."));
                return true;
            }
            case "set" -> {
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Nutze: /nametag set <spieler> <nickname>"));
                    return true;
                }
                // The name is resolved to an OfflinePlayer whether or not that player is online.
                // canEditTarget then limits players without admin rights to their own UUID.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                if (!canEditTarget(sender, target)) {
                    sender.sendMessage(Component.text("Du darfst nur deinen eigenen Namen bearbeiten."));
                    return true;
                }
                String nickname = args[2];
                try {
                    nickManager.setNickname(target, nickname);
                    sender.sendMessage(Component.text("Nickname gesetzt: " + args[1] + " -> " + nickname));
                } catch (IllegalArgumentException ex) {
                    sender.sendMessage(Component.text(ex.getMessage()));
                }
                return true;
            }
            case "clear" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Nutze: /nametag clear <spieler>"));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                if (!canEditTarget(sender, target)) {
                    sender.sendMessage(Component.text("Du darfst nur deinen eigenen Namen bearbeiten."));
                    return true;
                }
                nickManager.clearNickname(target);
                sender.sendMessage(Component.text("Nickname entfernt fuer " + args[1]));
                return true;
            }
            case "skin" -> {
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Nutze: /nametag skin <spieler> <skinName|clear>"));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                if (!canEditTarget(sender, target)) {
                    sender.sendMessage(Component.text("Du darfst nur deinen eigenen Namen bearbeiten."));
                    return true;
                }
                String skinInput = args[2];
                // clear removes only the skin override; any nickname stays, as
                // NickManager.clearSkin keeps it.
                if (skinInput.equalsIgnoreCase("clear")) {
                    nickManager.clearSkin(target);
                    sender.sendMessage(Component.text("Skin-Override entfernt fuer " + args[1]));
                    return true;
                }
                // The source name is stored without checking that it exists; the lookup happens
                // when NickManager applies the skin.
                nickManager.setSkinSource(target, skinInput);
                sender.sendMessage(Component.text("Skin-Quelle gesetzt: " + args[1] + " -> " + skinInput));
                return true;
            }
            case "info" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Nutze: /nametag info <spieler>"));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                if (!canEditTarget(sender, target)) {
                    sender.sendMessage(Component.text("Du darfst nur deinen eigenen Namen einsehen."));
                    return true;
                }
                // getIdentity returns null when the target has neither a nickname nor a skin
                // stored, so both lines fall back to placeholder text.
                NickManager.Identity identity = nickManager.getIdentity(target.getUniqueId());
                String nickname = identity == null || identity.nickname().isBlank() ? "(kein Nickname)" : identity.nickname();
                String skin = identity == null || identity.skinSource().isBlank() ? "(kein Skin-Override)" : identity.skinSource();
                sender.sendMessage(Component.text("Spieler: " + args[1]));
                sender.sendMessage(Component.text("Nickname: " + nickname));
                sender.sendMessage(Component.text("Skin: " + skin));
                return true;
            }
            default -> {
                sender.sendMessage(Component.text("Unbekannter Subcommand."));
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("nick")) {
            if (args.length == 1) {
                // Only the clear keyword is suggested, since any other first argument is taken as
                // a free-text nickname.
                return filter(args[0], List.of("clear"));
            }
            return List.of();
        }

        if (args.length == 1) {
            return filter(args[0], List.of("set", "clear", "skin", "info", "reload", "gui"));
        }
        if (args.length == 2) {
            List<String> players;
            // A player without admin rights is offered only their own name, matching what
            // canEditTarget accepts. Admins and non-player senders see every online player.
            if (sender instanceof Player p && !canEditOthers(p)) {
                players = List.of(p.getName());
            } else {
                players = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            }
            return filter(args[1], players);
        }
        // For skin, the third argument is clear or any online player's name to copy textures from.
        if (args.length == 3 && args[0].equalsIgnoreCase("skin")) {
            List<String> values = new ArrayList<>();
            values.add("clear");
            Bukkit.getOnlinePlayers().forEach(p -> values.add(p.getName()));
            return filter(args[2], values);
        }
        return List.of();
    }

    /**
     * Keeps the entries whose lower-cased form starts with the lower-cased token, preserving input
     * order and case; a null token matches every entry. For example, the token "SE" against set,
     * clear, skin, info yields only set.
     */
    private List<String> filter(String token, List<String> input) {
        String lower = token == null ? "" : token.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String entry : input) {
            if (entry.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * Any sender that is not a player, such as the console, counts as an admin; a player needs
     * operator status or the admin permission.
     */
    public boolean canEditOthers(CommandSender sender) {
        if (sender instanceof Player player) {
            return player.isOp() || player.hasPermission("nametageditor.admin");
        }
        return true;
    }

    /**
     * Returns false for null; the admin check lets admins use self commands without holding the
     * self permission.
     */
    public boolean canUseSelf(Player player) {
        return player != null && (player.hasPermission("nametageditor.self") || canEditOthers(player));
    }

    /**
     * A null target is refused. A player with admin rights may edit anyone, and any other player
     * may edit only a target with the same UUID, and only if canUseSelf allows it. Senders that
     * are not players may edit anyone.
     */
    public boolean canEditTarget(CommandSender sender, OfflinePlayer target) {
        if (target == null) {
            return false;
        }
        if (sender instanceof Player player) {
            if (canEditOthers(player)) {
                return true;
            }
            return canUseSelf(player) && player.getUniqueId().equals(target.getUniqueId());
        }
        return true;
    }
}
