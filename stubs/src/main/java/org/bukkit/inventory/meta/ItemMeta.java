// Stand-in for the Paper API (see README).
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;

public class ItemMeta {
    private Component displayName;
    private List<? extends Component> lore = List.of();

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public void lore(List<? extends Component> lore) {
        this.lore = lore;
    }

    @Override
    public String toString() {
        return Server.plain(displayName) + " " + lore.stream().map(Server::plain).toList();
    }
}
