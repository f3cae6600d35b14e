// Stand-in for the Paper API (see README).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {
    private final HumanEntity whoClicked;
    private final Inventory inventory;
    private final int rawSlot;

    public InventoryClickEvent(HumanEntity whoClicked, Inventory inventory, int rawSlot) {
        this.whoClicked = whoClicked;
        this.inventory = inventory;
        this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** Slots past the chest are the player's own, empty here. */
    public ItemStack getCurrentItem() {
        return rawSlot < inventory.getSize() ? inventory.getItem(rawSlot) : null;
    }

    /** The stand-in moves no items, so there is nothing to hold back. */
    public void setCancelled(boolean cancel) {
    }
}
