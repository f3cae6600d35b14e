// Stand-in for the Paper API (see README): it answers from the last stand-in server built.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.online.values();
    }

    public static Player getPlayerExact(String name) {
        return server.online.get(name.toLowerCase(Locale.ROOT));
    }

    public static Player getPlayer(UUID id) {
        return server.online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Online, else seen since start, else an offline-mode UUID. */
    public static OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        PlayerProfile seen = server.lookupProfile(name);
        return seen != null ? new OfflinePlayer(seen.getId(), seen.getName()) : new OfflinePlayer(Server.offlineId(name), name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        String name = server.seen.values().stream().filter(p -> p.getId().equals(id)).map(PlayerProfile::getName).findFirst().orElse(null);
        return new OfflinePlayer(id, name);
    }

    /** Name only; complete(true) adds the texture. */
    public static PlayerProfile createProfile(String name) {
        return new PlayerProfile(null, name, null);
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    /**
     * The owner is ignored and the size unchecked, unlike Bukkit, which keeps the owner as the
     * holder and rejects sizes that are not a multiple of 9 from 9 to 54.
     */
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new Inventory(size, title);
    }
}
