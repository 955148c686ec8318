// Stand-in for Forge 47, as a class.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public class IEventBus {

    private final List<Consumer<Object>> listeners = new ArrayList<>();

    /** Reads the event type that the listener takes, as Forge does. */
    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        listeners.add(event -> {
            if (type.isInstance(event)) {
                listener.accept((T) event);
            }
        });
    }

    public void register(Object target) {
        // Takes only a Class and calls static methods; Forge also accepts an instance.
        for (Method method : ((Class<?>) target).getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class)) {
                listeners.add(event -> {
                    try {
                        if (method.getParameterTypes()[0].isInstance(event)) {
                            method.invoke(null, event);
                        }
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
    }

    /**
     * Always false here; Forge returns whether the event was cancelled.
     */
    public boolean post(Object event) {
        listeners.forEach(listener -> listener.accept(event));
        return false;
    }
}
