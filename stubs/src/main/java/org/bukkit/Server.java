// Stand-in for the Paper server (see README): it loads plug-ins and plays console lines as players
// and the console; no world, network or client is behind it.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** By lower-case name. */
    final Map<String, Player> online = new LinkedHashMap<>();
    /** The first profile of each name that joined since start. */
    final Map<String, PlayerProfile> seen = new HashMap<>();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final File directory;
    private final CommandSender console = message -> System.out.println(plain(message));
    private final PluginManager pluginManager = new PluginManager() {
        @Override
        public void registerEvents(Listener listener, Plugin plugin) {
            // Handlers are called in registration order, and EventHandler priority and
            // ignoreCancelled are never read, unlike Bukkit, which orders handlers by priority and
            // skips cancelled events for those that set ignoreCancelled.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class)) {
                    handlers.add(Map.entry(listener, method));
                }
            }
        }

        @Override
        public Plugin getPlugin(String name) {
            return plugins.get(name);
        }
    };
    final BukkitScheduler scheduler = new BukkitScheduler() {
        @Override
        public void runTask(Plugin plugin, Runnable task) {
            // The task runs when the current console line or load finishes, unlike Bukkit, which
            // runs it on the next server tick.
            tasks.add(task);
        }

        @Override
        public void runTaskAsynchronously(Plugin plugin, Runnable task) {
            // The queue waits for the task to finish, so it never overlaps the main thread, unlike
            // Bukkit, which lets async tasks run alongside it.
            tasks.add(() -> CompletableFuture.runAsync(task).join());
        }
    };

    /** The directory holds plugins/; Bukkit answers from the server built last. */
    public Server(File directory) {
        this.directory = directory;
        Bukkit.server = this;
    }

    /** java org.bukkit.Server plugin.jar...: reads console lines until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (String plugin : args) {
            server.load(new File(plugin));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                server.line(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }

    public static String plain(Component component) {
        return component == null ? "-" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Loads and enables the plug-in of a jar or folder, as its plugin.yml says. */
    @SuppressWarnings("unchecked")
    public void load(File jarOrFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarOrFolder.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(directory, "plugins/" + name));
        plugins.put(name, plugin);
        ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
                .keySet().forEach(command -> commands.put(command, new PluginCommand(command, plugin)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((node, permission) -> permissionDefaults.put(node, String.valueOf(permission.get("default"))));
        plugin.setEnabled(true);
        runTasks();
    }

    public void stop() {
        // Plug-ins are disabled in load order, where Bukkit disables them in reverse; tasks they
        // schedule while disabling are not run.
        plugins.values().forEach(plugin -> plugin.setEnabled(false));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** The plugin.yml default of the node; a node no plug-in declares is for operators. */
    public boolean hasPermission(String node, boolean op) {
        String value = permissionDefaults.getOrDefault(node, "op");
        return value.equals("true") || value.equals(op ? "op" : "not op");
    }

    /** The stand-in's profile lookup: the first profile of that name seen since start. */
    public PlayerProfile lookupProfile(String name) {
        return seen.get(name.toLowerCase(Locale.ROOT));
    }

    /** Plays one console line (the README lists them), then runs the tasks it scheduled. */
    public void line(String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> {
                Player player = Bukkit.getPlayerExact(words[1]);
                print(call(new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW))).quitMessage());
                online.values().remove(player);
            }
            case "click" -> {
                Player player = Bukkit.getPlayerExact(words[1]);
                call(new InventoryClickEvent(player, player.getOpenInventory().getTopInventory(), Integer.parseInt(words[2])));
            }
            case "tab" -> {
                String[] partial = line.substring(line.indexOf('/') + 1).split(" ", -1);
                PluginCommand command = getPluginCommand(partial[0]);
                System.out.println(command == null ? List.of() : command.getTabCompleter().onTabComplete(
                        Bukkit.getPlayerExact(words[1]), command, partial[0], Arrays.copyOfRange(partial, 1, partial.length)));
            }
            case "show" -> {
                Player player = Bukkit.getPlayerExact(words[1]);
                List<?> nickname = player.getMetadata("nametageditor:nickname").stream().map(value -> value.value()).toList();
                System.out.println(player.getName() + ": display=" + plain(player.displayName()) + ", list=" + plain(player.playerListName())
                        + ", custom=" + plain(player.customName()) + (player.isCustomNameVisible() ? " (visible)" : " (hidden)")
                        + ", profile=" + player.getPlayerProfile() + ", metadata=" + nickname);
            }
            default -> {
                int colon = line.indexOf(": ");
                Player player = colon > 0 ? Bukkit.getPlayerExact(line.substring(0, colon)) : null;
                if (player == null) {
                    dispatch(console, line);
                } else {
                    type(player, line.substring(colon + 2));
                }
            }
        }
        runTasks();
    }

    private void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    private void join(String name, boolean op) {
        PlayerProfile profile = seen.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new PlayerProfile(offlineId(name), name, name + "-skin"));
        Player player = new Player(profile, op);
        online.put(name.toLowerCase(Locale.ROOT), player);
        print(call(new PlayerJoinEvent(player, Component.text(player.getName() + " joined the game", NamedTextColor.YELLOW))).joinMessage());
    }

    /** A command line ("/...") or a chat line, which Paper hands to the listeners off the main thread. */
    private void type(Player player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(player, text));
            System.out.println(player.getName() + " issued server command: " + event.getMessage());
            dispatch(player, event.getMessage().substring(1));
            return;
        }
        AsyncChatEvent chat = new AsyncChatEvent(player, Component.text(text));
        // The line waits for the chat handlers, so the command and chat paths never run at the
        // same time as they can on Paper.
        CompletableFuture.runAsync(() -> call(chat)).join();
        if (!chat.isCancelled()) {
            System.out.println("<" + plain(player.displayName()) + "> " + text);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command"));
            return;
        }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private <T> T call(T event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (ReflectiveOperationException e) {
                    // A failing handler aborts the whole line, unlike Bukkit, which logs the
                    // exception and goes on to the next handler.
                    throw new IllegalStateException(e);
                }
            }
        }
        return event;
    }

    private static void print(Component message) {
        if (message != null) {
            System.out.println(plain(message));
        }
    }
}
