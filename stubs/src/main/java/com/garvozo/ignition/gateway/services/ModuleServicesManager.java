// Stand-in for the gateway host (com.garvozo.ignition): services modules offer each other, and their subscribers.
package com.garvozo.ignition.gateway.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleServicesManager {
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Map<Class<?>, CopyOnWriteArrayList<ModuleServiceConsumer>> consumers = new ConcurrentHashMap<>();

    private CopyOnWriteArrayList<ModuleServiceConsumer> consumers(Class<?> serviceClass) {
        return consumers.computeIfAbsent(serviceClass, c -> new CopyOnWriteArrayList<>());
    }

    /** Offers the service and tells its subscribers. */
    public <T> void registerService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
        consumers(serviceClass).forEach(c -> c.serviceReady(serviceClass));
    }

    /** Subscribes (once); if the service is there already, the consumer is told at once. */
    public void subscribe(Class<?> serviceClass, ModuleServiceConsumer consumer) {
        consumers(serviceClass).addIfAbsent(consumer);
        if (services.containsKey(serviceClass)) {
            consumer.serviceReady(serviceClass);
        }
    }

    public void unsubscribe(Class<?> serviceClass, ModuleServiceConsumer consumer) {
        consumers(serviceClass).remove(consumer);
    }

    /** The service, null if nobody offers it. */
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    public boolean isSubscribed(Class<?> serviceClass, ModuleServiceConsumer consumer) {
        return consumers(serviceClass).contains(consumer);
    }
}
