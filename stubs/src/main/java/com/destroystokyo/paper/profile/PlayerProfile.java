// Stand-in for the Paper API (see README): a name, a UUID and a texture value.
package com.destroystokyo.paper.profile;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;

public class PlayerProfile {
    private final UUID id;
    private final String name;
    private String texture;

    public PlayerProfile(UUID id, String name, String texture) {
        this.id = id;
        this.name = name;
        this.texture = texture;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<ProfileProperty> getProperties() {
        return texture == null ? Set.of() : Set.of(new ProfileProperty("textures", texture));
    }

    public void setProperties(Collection<ProfileProperty> properties) {
        // Keeps only the last value, whatever its name; Paper stores each property by name.
        properties.forEach(property -> texture = property.value());
    }

    @Override
    public PlayerProfile clone() {
        return new PlayerProfile(id, name, texture);
    }

    /** Looks the name up among the players who joined since start. */
    public boolean complete(boolean textures) {
        PlayerProfile found = Bukkit.getServer().lookupProfile(name);
        if (found != null) {
            texture = found.texture;
        }
        return found != null;
    }

    @Override
    public String toString() {
        return name + " " + texture;
    }
}
