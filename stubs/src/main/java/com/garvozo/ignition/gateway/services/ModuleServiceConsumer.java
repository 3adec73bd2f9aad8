// Stand-in for the gateway host (com.garvozo.ignition): told when a module service it subscribed to comes or goes.
package com.garvozo.ignition.gateway.services;

public interface ModuleServiceConsumer {
    void serviceReady(Class<?> serviceClass);

    /** Not called by the stand-in, whose services stay until the gateway stops. */
    void serviceShutdown(Class<?> serviceClass);
}
