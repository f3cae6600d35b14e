// Stand-in for the Paper API (see README).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Server;

public class Inventory {
    private final Component title;
    private final ItemStack[] items;

    /**
     * Any size is accepted; Paper's chest inventories need a multiple of nine, up to 54.
     */
    public Inventory(int size, Component title) {
        this.title = title;
        this.items = new ItemStack[size];
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(Server.plain(title));
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                text.append("\n  ").append(slot).append(": ").append(items[slot]);
            }
        }
        return text.toString();
    }
}
