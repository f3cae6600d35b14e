// Stand-in for the Paper API (see README).
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();
}
