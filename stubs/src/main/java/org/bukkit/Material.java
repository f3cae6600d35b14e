// Stand-in for the Paper API (see README).
package org.bukkit;

public enum Material {
    ARROW, BARRIER, NAME_TAG, PLAYER_HEAD
}
