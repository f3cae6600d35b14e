// Stand-in for the Paper API (see README): messages and chests go to the console.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public class Player extends OfflinePlayer implements CommandSender, HumanEntity {
    private final boolean op;
    private final Map<String, MetadataValue> metadata = new HashMap<>();
    private PlayerProfile profile;
    private Component displayName;
    private Component playerListName;
    private Component customName;
    private boolean customNameVisible;
    private InventoryView openInventory;

    public Player(PlayerProfile profile, boolean op) {
        super(profile.getId(), profile.getName());
        this.profile = profile;
        this.op = op;
        this.displayName = Component.text(profile.getName());
        this.playerListName = displayName;
    }

    @Override
    public void sendMessage(Component message) {
        System.out.println("[" + getName() + "] " + Server.plain(message));
    }

    public boolean isOp() {
        return op;
    }

    public boolean hasPermission(String name) {
        return Bukkit.getServer().hasPermission(name, op);
    }

    /** A copy, as on the server. */
    public PlayerProfile getPlayerProfile() {
        return profile.clone();
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public Component playerListName() {
        return playerListName;
    }

    public void playerListName(Component name) {
        this.playerListName = name;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component customName) {
        this.customName = customName;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean flag) {
        this.customNameVisible = flag;
    }

    /**
     * Each key holds one value, so any plugin's later setMetadata replaces it; Paper keeps one
     * value per plugin.
     */
    public List<MetadataValue> getMetadata(String metadataKey) {
        MetadataValue value = metadata.get(metadataKey);
        return value == null ? List.of() : List.of(value);
    }

    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        metadata.put(metadataKey, newMetadataValue);
    }

    /**
     * The plugin argument is ignored and the key's value is dropped; Paper removes only the value
     * that plugin set.
     */
    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        metadata.remove(metadataKey);
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    public InventoryView openInventory(Inventory inventory) {
        System.out.println("[" + getName() + "] opened chest: " + inventory);
        openInventory = new InventoryView(inventory);
        return openInventory;
    }

    public void closeInventory() {
        System.out.println("[" + getName() + "] closed chest");
        openInventory = null;
    }
}
