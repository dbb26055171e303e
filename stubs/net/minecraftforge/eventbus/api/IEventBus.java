// Plain stand-in for the host (Forge), written from this mod's calls; not the real class.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** Registers the @SubscribeEvent instance methods of an object, or the static ones of a Class. */
    void register(Object target);

    /** Drops every handler registered for this object or Class. */
    void unregister(Object target);

    /** Calls every handler whose parameter type accepts the event, by priority, then registration order. */
    void post(Event event);
}
