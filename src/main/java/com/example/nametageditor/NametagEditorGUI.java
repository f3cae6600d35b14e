/*
 * Builds the chest screens of /nametag and reacts to clicks in them and to one chat line from a
 * prompted viewer. openMain lists known players as heads, with page arrows where more pages exist,
 * and a head opens openEditor for that player. In the editor, the clear buttons call NickManager
 * at once and rebuild the screen, while the set buttons close the chest and store a Prompt. onChat
 * consumes that viewer's next line and applies it in a main-thread task. The screens map holds the
 * chest last shown to each viewer, and onClick acts only on that very inventory.
 */
package com.example.nametageditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The chest GUI of /nametag: a paged list of the known players, an editor per player, and a chat
 * prompt for a new nickname or skin source.
 */
public final class NametagEditorGUI implements Listener {
    /**
     * Heads fill slots 0 to 44, the first five rows of the 54-slot list chest, which leaves the
     * bottom row for the arrows at 45 and 53.
     */
    private static final int PAGE_SIZE = 45;
    private static final int PREVIOUS = 45;
    private static final int NEXT = 53;
    /**
     * Button slots of the 27-slot editor chest; the target's head sits at slot 4, which onClick's
     * switch has no case for, so clicking it does nothing.
     */
    private static final int SET_NICKNAME = 10;
    private static final int CLEAR_NICKNAME = 11;
    private static final int SET_SKIN = 15;
    private static final int CLEAR_SKIN = 16;
    private static final int BACK = 22;

    private final NametagEditorPlugin plugin;
    private final NickManager nickManager;
    /** The chest each viewer was shown last, so clicks in any other inventory are left alone. */
    private final Map<UUID, Screen> screens = new HashMap<>();
    /** Viewers whose next chat line is a value; chat arrives off the main thread. */
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    /** A list page has heads and no target; an editor has a target and the list page to go back to. */
    private record Screen(Inventory inventory, int page, List<UUID> heads, UUID target) {}

    /**
     * The page is kept so that the editor reopened after the chat line still returns to the same
     * list page; skin chooses setSkinSource over setNickname.
     */
    private record Prompt(UUID target, int page, boolean skin) {}

    public NametagEditorGUI(NametagEditorPlugin plugin, NickManager nickManager) {
        this.plugin = plugin;
        this.nickManager = nickManager;
    }

    public void openMain(Player viewer) {
        openMain(viewer, 0);
    }

    private void openMain(Player viewer, int page) {
        // Players without admin rights get straight to their own editor.
        if (!plugin.canEditOthers(viewer)) {
            // Without admin rights the requested page is dropped and the viewer's own editor
            // opens, given list page 0.
            if (plugin.canUseSelf(viewer)) {
                openEditor(viewer, viewer.getUniqueId(), 0);
            } else {
                viewer.sendMessage(Component.text("Keine Berechtigung."));
            }
            return;
        }
        List<UUID> known = new ArrayList<>(nickManager.getKnownPlayerUuids());
        // Ceiling division with at least one page: 0 players give 1 page, 45 give 1, 46 give 2.
        int pages = Math.max(1, (known.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // A page past the end, such as 5 with 2 pages, shows index 1; the previous arrow appears
        // only when shown is above 0, so clicks never ask for a negative page.
        int shown = Math.min(page, pages - 1);
        // Slot n of the chest holds heads.get(n), which onClick relies on to map a clicked head
        // back to its UUID.
        List<UUID> heads = known.subList(shown * PAGE_SIZE, Math.min(known.size(), (shown + 1) * PAGE_SIZE));
        Inventory inventory = Bukkit.createInventory(null, 54, Component.text("Nametags (Seite " + (shown + 1) + "/" + pages + ")"));
        for (int slot = 0; slot < heads.size(); slot++) {
            inventory.setItem(slot, item(Material.PLAYER_HEAD, nameOf(heads.get(slot)), describe(heads.get(slot))));
        }
        if (shown > 0) {
            inventory.setItem(PREVIOUS, item(Material.ARROW, "Vorherige Seite", List.of()));
        }
        if (shown < pages - 1) {
            inventory.setItem(NEXT, item(Material.ARROW, "Naechste Seite", List.of()));
        }
        show(viewer, new Screen(inventory, shown, heads, null));
    }

    /** The page is the list page that the back button returns to. */
    public void openEditor(Player viewer, UUID target, int page) {
        // Rights are checked on each open, including the reopen after a clear or a chat value.
        if (!plugin.canEditTarget(viewer, Bukkit.getOfflinePlayer(target))) {
            viewer.sendMessage(Component.text("Keine Berechtigung."));
            return;
        }
        Inventory inventory = Bukkit.createInventory(null, 27, Component.text("Bearbeiten: " + nameOf(target)));
        inventory.setItem(4, item(Material.PLAYER_HEAD, nameOf(target), describe(target)));
        inventory.setItem(SET_NICKNAME, item(Material.NAME_TAG, "Nickname setzen", List.of()));
        inventory.setItem(CLEAR_NICKNAME, item(Material.BARRIER, "Nickname entfernen", List.of()));
        inventory.setItem(SET_SKIN, item(Material.PLAYER_HEAD, "Skin-Quelle setzen", List.of()));
        inventory.setItem(CLEAR_SKIN, item(Material.BARRIER, "Skin-Override entfernen", List.of()));
        // Only admins get a way back to the list; for anyone else openMain would only open their
        // own editor again.
        if (plugin.canEditOthers(viewer)) {
            inventory.setItem(BACK, item(Material.ARROW, "Zurueck", List.of()));
        }
        show(viewer, new Screen(inventory, page, List.of(), target));
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player viewer)) {
            return;
        }
        Screen screen = screens.get(viewer.getUniqueId());
        // Compared by identity: after a reopen, the previous chest of this viewer no longer
        // matches, and chests of other plug-ins never do.
        if (screen == null || event.getInventory() != screen.inventory()) {
            return;
        }
        // Nothing may be taken out of the GUI.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // A raw slot at or past the chest size lies in the viewer's own inventory; such clicks,
        // like clicks on empty slots, stay cancelled but do nothing.
        if (event.getCurrentItem() == null || slot >= screen.inventory().getSize()) {
            return;
        }
        if (screen.target() == null) {
            // On the second list page (page 1), slot 3 is heads.get(3), the 49th known player, and
            // the editor remembers page 1 for its back button.
            if (slot < screen.heads().size()) {
                openEditor(viewer, screen.heads().get(slot), screen.page());
            } else if (slot == PREVIOUS || slot == NEXT) {
                // NEXT adds one page and PREVIOUS takes one away; openMain clamps an overshoot.
                openMain(viewer, screen.page() + (slot == NEXT ? 1 : -1));
            }
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(screen.target());
        switch (slot) {
            case SET_NICKNAME, SET_SKIN -> {
                // A new prompt replaces any open one of this viewer; closing the chest leaves the
                // chat line as the only way to answer.
                prompts.put(viewer.getUniqueId(), new Prompt(screen.target(), screen.page(), slot == SET_SKIN));
                viewer.closeInventory();
                viewer.sendMessage(Component.text(slot == SET_SKIN
                        ? "Schreibe den Namen der Skin-Quelle in den Chat."
                        : "Schreibe den neuen Nickname in den Chat."));
            }
            case CLEAR_NICKNAME -> {
                // The editor is rebuilt so the head's lore shows the cleared value.
                nickManager.clearNickname(target);
                openEditor(viewer, screen.target(), screen.page());
            }
            case CLEAR_SKIN -> {
                nickManager.clearSkin(target);
                openEditor(viewer, screen.target(), screen.page());
            }
            case BACK -> openMain(viewer, screen.page());
            default -> {
            }
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player viewer = event.getPlayer();
        // Removed, not just read: a prompt answers exactly one chat line, even when the value is
        // refused below.
        Prompt prompt = prompts.remove(viewer.getUniqueId());
        if (prompt == null) {
            return;
        }
        // The value is for the GUI, not for the other players.
        event.setCancelled(true);
        // Formatting is dropped and outer spaces trimmed, so " Bobby " arrives as Bobby.
        String value = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // Names and inventories are changed on the main thread only.
        Bukkit.getScheduler().runTask(plugin, () -> {
            OfflinePlayer target = Bukkit.getOfflinePlayer(prompt.target());
            try {
                if (prompt.skin()) {
                    nickManager.setSkinSource(target, value);
                } else {
                    nickManager.setNickname(target, value);
                }
                String field = prompt.skin() ? "Skin-Quelle" : "Nickname";
                viewer.sendMessage(Component.text(field + " gesetzt: " + nameOf(prompt.target()) + " -> " + value));
            } catch (IllegalArgumentException ex) {
                // Refusals carry a message meant for the player, as in the commands.
                viewer.sendMessage(Component.text(ex.getMessage()));
            }
            // Reopened after success and refusal alike, so a refused value can be retried with the
            // same button.
            openEditor(viewer, prompt.target(), prompt.page());
        });
    }

    private void show(Player viewer, Screen screen) {
        screens.put(viewer.getUniqueId(), screen);
        viewer.openInventory(screen.inventory());
    }

    /** The account name, or the UUID where the server knows no name. */
    private String nameOf(UUID uuid) {
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name == null ? uuid.toString() : name;
    }

    private List<Component> describe(UUID uuid) {
        NickManager.Identity identity = nickManager.getIdentity(uuid);
        String nickname = identity == null || identity.nickname().isBlank() ? "(kein Nickname)" : identity.nickname();
        String skin = identity == null || identity.skinSource().isBlank() ? "(kein Skin-Override)" : identity.skinSource();
        return List.of(Component.text("Nickname: " + nickname), Component.text("Skin: " + skin));
    }

    private static ItemStack item(Material material, String name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }
}
