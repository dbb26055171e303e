// Plain stand-in for the host (Forge), written from this mod's calls; not the real class.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The bus behind MinecraftForge.EVENT_BUS. A handler's exception goes to the poster. */
public final class EventBus implements IEventBus {
    private record Handler(Object owner, Object receiver, Method method, Class<?> accepts,
            EventPriority priority, long order) {}

    private final List<Handler> handlers = new ArrayList<>();
    private long nextOrder;

    @Override
    public synchronized void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method needs one Event parameter: " + method);
            }
            method.setAccessible(true);
            handlers.add(new Handler(target, statics ? null : target, method, parameters[0],
                    subscribe.priority(), nextOrder++));
        }
        handlers.sort(Comparator.comparing(Handler::priority).thenComparingLong(Handler::order));
    }

    @Override
    public synchronized void unregister(Object target) {
        handlers.removeIf(handler -> handler.owner() == target);
    }

    @Override
    public void post(Event event) {
        List<Handler> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(handlers);
        }
        // Every handler that accepts the event runs. Unlike Forge's bus, this stub makes no
        // cancellation check, so no handler can stop later ones from receiving the event.
        for (Handler handler : snapshot) {
            if (!handler.accepts().isInstance(event)) continue;
            try {
                handler.method().invoke(handler.receiver(), event);
            } catch (InvocationTargetException thrown) {
                Throwable cause = thrown.getCause();
                if (cause instanceof RuntimeException runtime) throw runtime;
                if (cause instanceof Error error) throw error;
                throw new IllegalStateException(cause);
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }
}
