// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Plug-ins by name, their event handlers, and the permission defaults from their plugin.yml. */
public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) { }

    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, info));
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    /** Runs the matching handlers by priority, skipping those that ignore a cancelled event. */
    public <T extends Event> T callEvent(T event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event) || !handler.plugin().isEnabled()) continue;
            if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try { handler.method().invoke(handler.listener(), event); }
            catch (InvocationTargetException | IllegalAccessException ex) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), ex instanceof InvocationTargetException ite ? ite.getCause() : ex);
            }
        }
        return event;
    }

    public boolean isPluginEnabled(String name) { JavaPlugin plugin = plugins.get(name); return plugin != null && plugin.isEnabled(); }
    public List<JavaPlugin> getPlugins() { return new ArrayList<>(plugins.values()); }

    /** Adds and enables a plug-in; an error in onEnable disables it again. */
    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        try { plugin.setEnabled(true); }
        catch (Throwable ex) { plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), ex); disablePlugin(plugin); }
    }

    /** Calls onDisable, then drops the plug-in's handlers and tasks. */
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        try { java.setEnabled(false); }
        catch (Throwable ex) { java.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), ex); }
        handlers.removeIf(handler -> handler.plugin() == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    public void addPermission(String name, String def) { permissionDefaults.put(name, def); }

    /** plugin.yml's default: true, false, op or not op; a permission no plug-in declares is for ops. */
    public boolean permits(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) { case "true" -> true; case "false" -> false; case "not op" -> !op; default -> op; };
    }
}
