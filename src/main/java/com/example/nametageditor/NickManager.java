/*
 * Keeps each player's nickname and skin source in a map keyed by UUID, persists the map to
 * identities.yml in the plugin data folder, and applies it to online players. Each successful
 * change through setNickname, clearNickname, setSkinSource or clearSkin updates the map, rewrites
 * the file and then refreshes the player if online. A nickname becomes the display name, the
 * tab-list name, an optional custom name and a metadata value. A skin is applied by copying
 * texture properties from another profile, and the profile seen at a player's first handleJoin is
 * kept so resetSkin can restore it later.
 */
package com.example.nametageditor;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;

public final class NickManager {
    /**
     * Metadata key that carries the active nickname on an online player; applyIdentityVisuals
     * removes it when the nickname is blank.
     */
    public static final String NICK_METADATA_KEY = "nametageditor:nickname";

    private final NametagEditorPlugin plugin;
    private final File dataFile;
    /**
     * Holds an entry only while its nickname or skin source is non-blank, so a missing entry means
     * the player uses their own name and skin.
     */
    private final Map<UUID, Identity> identities = new HashMap<>();
    /**
     * Filled only by handleJoin, so resetSkin can restore nothing for a player who has not passed
     * through it.
     */
    private final Map<UUID, PlayerProfile> originalProfiles = new HashMap<>();

    /**
     * Empty strings mean unset; the safe helper turns null into empty before any isBlank check.
     */
    public record Identity(String nickname, String skinSource) {}

    public NickManager(NametagEditorPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "identities.yml");
    }

    public void load() {
        // Clearing first means a reload drops entries that were deleted from the file.
        identities.clear();
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        if (!dataFile.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection section = yaml.getConfigurationSection("players");
        if (section == null) {
            return;
        }
        // A key that is not a UUID makes UUID.fromString throw IllegalArgumentException and is
        // skipped, and entries whose values are both blank are not loaded.
        for (String key : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                String base = "players." + key;
                String nickname = yaml.getString(base + ".nickname", "");
                String skinSource = yaml.getString(base + ".skin-source", "");
                if (nickname == null) {
                    nickname = "";
                }
                if (skinSource == null) {
                    skinSource = "";
                }
                if (!nickname.isBlank() || !skinSource.isBlank()) {
                    identities.put(uuid, new Identity(nickname, skinSource));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Builds the whole YAML from the map each time, so an entry removed from the map also leaves
     * the file; a failed write is only logged as a warning.
     */
    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, Identity> entry : identities.entrySet()) {
            String base = "players." + entry.getKey();
            yaml.set(base + ".nickname", entry.getValue().nickname());
            yaml.set(base + ".skin-source", entry.getValue().skinSource());
        }
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            yaml.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte identities.yml nicht speichern: " + e.getMessage());
        }
    }

    public Identity getIdentity(UUID uuid) {
        return identities.get(uuid);
    }

    /**
     * Returns a new set holding both stored identities and everyone online.
     */
    public Set<UUID> getKnownPlayerUuids() {
        Set<UUID> known = new HashSet<>(identities.keySet());
        for (Player online : Bukkit.getOnlinePlayers()) {
            known.add(online.getUniqueId());
        }
        return known;
    }

    public void handleJoin(Player player) {
        // putIfAbsent keeps the first profile, so when a reload runs handleJoin again the
        // re-skinned profile is not recorded as the original.
        originalProfiles.putIfAbsent(player.getUniqueId(), player.getPlayerProfile());
        applyIdentityVisuals(player);
        applySkinOverride(player);
    }

    public void handleQuit(Player player) {
        // Identity stays persisted; nothing to clean up on quit.
    }

    public String getNickname(UUID uuid) {
        Identity identity = identities.get(uuid);
        if (identity == null || identity.nickname() == null || identity.nickname().isBlank()) {
            return "";
        }
        return identity.nickname();
    }

    /**
     * A null player gives an empty string, and a player without a nickname gives their login name.
     */
    public String getVisibleName(Player player) {
        if (player == null) {
            return "";
        }
        String nickname = getNickname(player.getUniqueId());
        if (nickname == null || nickname.isBlank()) {
            return player.getName();
        }
        return nickname;
    }

    public void setNickname(OfflinePlayer target, String nickname) {
        validateNickname(nickname);

        // With duplicates disabled, every other stored nickname is compared ignoring case, so Alex
        // and ALEX clash. The target's own entry is skipped, so setting the same nickname again
        // succeeds.
        boolean allowDuplicates = plugin.getConfig().getBoolean("settings.allow-duplicate-nicknames", true);
        if (!allowDuplicates) {
            for (Map.Entry<UUID, Identity> entry : identities.entrySet()) {
                if (entry.getKey().equals(target.getUniqueId())) {
                    continue;
                }
                if (entry.getValue().nickname() != null
                        && entry.getValue().nickname().equalsIgnoreCase(nickname)) {
                    throw new IllegalArgumentException("Nickname ist bereits vergeben.");
                }
            }
        }

        Identity current = identities.get(target.getUniqueId());
        // The existing skin source is carried over, so renaming does not drop it.
        String skinSource = current == null ? "" : safe(current.skinSource());
        identities.put(target.getUniqueId(), new Identity(nickname, skinSource));
        save();

        // An offline target gets the new visuals on its next join through handleJoin.
        Player online = target.getPlayer();
        if (online != null) {
            applyIdentityVisuals(online);
        }
    }

    public void clearNickname(OfflinePlayer target) {
        Identity current = identities.get(target.getUniqueId());
        // With no entry there is nothing to save, but an online player still gets visuals
        // reapplied, which removes any leftover nickname metadata.
        if (current == null) {
            Player online = target.getPlayer();
            if (online != null) {
                applyIdentityVisuals(online);
            }
            return;
        }
        String skinSource = safe(current.skinSource());
        // The entry is dropped entirely when no skin source remains, keeping the rule that stored
        // entries carry a value.
        if (skinSource.isBlank()) {
            identities.remove(target.getUniqueId());
        } else {
            identities.put(target.getUniqueId(), new Identity("", skinSource));
        }
        save();

        Player online = target.getPlayer();
        if (online != null) {
            applyIdentityVisuals(online);
        }
    }

    public void setSkinSource(OfflinePlayer target, String skinSource) {
        if (skinSource == null || skinSource.isBlank()) {
            throw new IllegalArgumentException("Skin-Quelle darf nicht leer sein.");
        }
        Identity current = identities.get(target.getUniqueId());
        String nickname = current == null ? "" : safe(current.nickname());
        // Stored trimmed; the async path in applySkinOverride compares against this trimmed value
        // to detect changes made during a lookup.
        identities.put(target.getUniqueId(), new Identity(nickname, skinSource.trim()));
        save();

        Player online = target.getPlayer();
        if (online != null) {
            applySkinOverride(online);
            applyIdentityVisuals(online);
        }
    }

    public void clearSkin(OfflinePlayer target) {
        Identity current = identities.get(target.getUniqueId());
        if (current == null) {
            Player online = target.getPlayer();
            if (online != null) {
                // Even without a stored entry, the profile captured at join is restored if there
                // is one.
                resetSkin(online);
                applyIdentityVisuals(online);
            }
            return;
        }
        String nickname = safe(current.nickname());
        if (nickname.isBlank()) {
            identities.remove(target.getUniqueId());
        } else {
            identities.put(target.getUniqueId(), new Identity(nickname, ""));
        }
        save();

        Player online = target.getPlayer();
        if (online != null) {
            resetSkin(online);
            applyIdentityVisuals(online);
        }
    }

    /**
     * Returns the first online player whose non-blank nickname equals the token ignoring case.
     * When duplicates are allowed, several players can match and only the first one found is
     * returned.
     */
    public Player findOnlineByNickname(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            String nickname = getNickname(online.getUniqueId());
            if (!nickname.isBlank() && nickname.equalsIgnoreCase(token)) {
                return online;
            }
        }
        return null;
    }

    private void validateNickname(String nickname) {
        if (nickname == null || nickname.isBlank()) {
            throw new IllegalArgumentException("Nickname darf nicht leer sein.");
        }
        // The limit is at least 1, so a configured 0 or -5 still allows nicknames of one
        // character.
        int maxLen = Math.max(1, plugin.getConfig().getInt("settings.max-nickname-length", 16));
        if (nickname.length() > maxLen) {
            throw new IllegalArgumentException("Nickname ist zu lang (max " + maxLen + ").");
        }
        // Read and compiled on every call, so the pattern from the current config applies; matches
        // requires the whole nickname to fit, and the default allows only letters, digits and
        // underscore.
        String regex = plugin.getConfig().getString("settings.nickname-pattern", "^[A-Za-z0-9_]+$");
        Pattern pattern = Pattern.compile(regex);
        if (!pattern.matcher(nickname).matches()) {
            throw new IllegalArgumentException("Nickname enthaelt ungueltige Zeichen.");
        }
    }

    private void applyIdentityVisuals(Player player) {
        Identity identity = identities.get(player.getUniqueId());
        String nickname = identity == null ? "" : safe(identity.nickname());
        // A blank nickname shows the login name and removes the metadata, for example after
        // clearNickname.
        String visibleName = nickname.isBlank() ? player.getName() : nickname;
        if (nickname.isBlank()) {
            player.removeMetadata(NICK_METADATA_KEY, plugin);
        } else {
            player.setMetadata(NICK_METADATA_KEY, new FixedMetadataValue(plugin, nickname));
        }
        player.displayName(Component.text(visibleName));
        player.playerListName(Component.text(visibleName));
        // When this setting is off the custom name is left untouched, so a name set earlier is not
        // reset here.
        if (plugin.getConfig().getBoolean("settings.apply-custom-name", true)) {
            player.customName(Component.text(visibleName));
            player.setCustomNameVisible(true);
        }
        triggerCustomizableRanksRefresh();
    }

    /**
     * Does nothing without a stored skin source. A source player who is online is copied at once;
     * otherwise the profile is looked up off the main thread and applied back on it.
     */
    private void applySkinOverride(Player player) {
        Identity identity = identities.get(player.getUniqueId());
        if (identity == null || identity.skinSource() == null || identity.skinSource().isBlank()) {
            return;
        }

        String sourceName = identity.skinSource().trim();
        Player sourceOnline = Bukkit.getPlayerExact(sourceName);
        // An online source player's current textures are copied straight away without any lookup.
        if (sourceOnline != null) {
            copyTextures(player, sourceOnline.getPlayerProfile());
            return;
        }

        // A profile of the name alone, so no lookup happens here on the main thread.
        PlayerProfile base = Bukkit.createProfile(sourceName);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean found = false;
            try {
                found = base.complete(true);
            } catch (Throwable ignored) {
                // A failed lookup counts as not found.
            }
            if (!found) {
                // The player keeps his skin rather than getting one without textures.
                plugin.getLogger().warning("Skin-Quelle nicht gefunden: " + sourceName);
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The player is fetched again by UUID because they may have quit while the lookup
                // ran, and the skin source may have been changed or cleared meanwhile.
                Player live = Bukkit.getPlayer(player.getUniqueId());
                Identity now = identities.get(player.getUniqueId());
                if (live != null && live.isOnline() && now != null && sourceName.equals(now.skinSource().trim())) {
                    copyTextures(live, base);
                }
            });
        });
    }

    /** The player keeps his own name and UUID; only the source's properties, the textures, are taken. */
    private static void copyTextures(Player player, PlayerProfile source) {
        PlayerProfile skinned = player.getPlayerProfile();
        skinned.setProperties(source.getProperties());
        player.setPlayerProfile(skinned);
    }

    private void resetSkin(Player player) {
        // A player who never passed through handleJoin has no captured profile, so the skin stays
        // as it is.
        PlayerProfile original = originalProfiles.get(player.getUniqueId());
        if (original == null) {
            return;
        }
        player.setPlayerProfile(original);
    }

    /**
     * Looks up a plugin by name and, on the next tick, calls its public no-argument
     * refreshAllDisplays method through reflection. The config flag, an absent or disabled plugin,
     * or a missing method each skip this step.
     */
    private void triggerCustomizableRanksRefresh() {
        if (!plugin.getConfig().getBoolean("settings.refresh-customizableranks", true)) {
            return;
        }
        Plugin other = Bukkit.getPluginManager().getPlugin("CustomizableRanks");
        if (other == null || !other.isEnabled()) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                Method method = other.getClass().getMethod("refreshAllDisplays");
                method.invoke(other);
            } catch (ReflectiveOperationException ignored) {
                // Refresh is optional; ignore if the method is unavailable.
            }
        });
    }

    /**
     * Turns null into an empty string so the isBlank checks that follow cannot throw.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }
}
