// Stand-in for the Paper server API, written for CactusAFK: only what the plugin and the stand-in server call.
package org.bukkit.event;

/** An event that the plugin manager hands to the listeners; a listener may cancel it. */
public abstract class Event {
    /**
     * Every event here can be cancelled, while in Bukkit only those implementing Cancellable can.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
