// Stand-in for Forge's event bus: objects registered with @SubscribeEvent methods get the events of their parameter type.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IEventBus {
    void register(Object target);

    void post(Event event);

    static IEventBus create() {
        record Listener(Object target, Method method) {}
        List<Listener> listeners = new CopyOnWriteArrayList<>();
        return new IEventBus() {
            @Override public void register(Object target) {
                for (Method method : target.getClass().getDeclaredMethods()) {
                    // Methods with any other number of parameters are skipped here, whereas
                    // Forge's bus throws IllegalArgumentException for them.
                    if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1) {
                        method.setAccessible(true);
                        listeners.add(new Listener(target, method));
                    }
                }
            }

            @Override public void post(Event event) {
                for (Listener listener : listeners) {
                    if (!listener.method().getParameterTypes()[0].isInstance(event)) continue;
                    try {
                        listener.method().invoke(listener.target(), event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("listener " + listener.method() + " failed", e);
                    }
                }
            }
        };
    }
}
