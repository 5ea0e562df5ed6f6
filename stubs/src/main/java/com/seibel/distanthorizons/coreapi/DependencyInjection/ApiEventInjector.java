// Stand-in for Distant Horizons' API event bus: handlers subscribed per event class, fired in subscription order.
package com.seibel.distanthorizons.coreapi.DependencyInjection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ApiEventInjector {
    public static final ApiEventInjector INSTANCE = new ApiEventInjector();

    private final Map<Class<?>, List<Consumer<?>>> handlers = new ConcurrentHashMap<>();

    private ApiEventInjector() {}

    public <T extends Consumer<?>> void subscribe(Class<T> eventClass, T handler) {
        handlers.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public <T extends Consumer<?>> void unsubscribe(Class<T> eventClass, T handler) {
        List<Consumer<?>> list = handlers.get(eventClass);
        if (list != null) list.remove(handler);
    }

    @SuppressWarnings("unchecked")
    public void fireAllEvents(Class<?> eventClass, Object param) {
        List<Consumer<?>> list = handlers.get(eventClass);
        if (list == null) return;
        for (Consumer<?> handler : list) ((Consumer<Object>) handler).accept(param);
    }
}
