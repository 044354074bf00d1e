/*
 * Collects resources that implement ResourceLifecycleListener and calls destroy on each when the
 * Jersey container shuts down.
 */
package jeus.webservices.jaxrs.application;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.glassfish.jersey.server.spi.AbstractContainerLifecycleListener;
import org.glassfish.jersey.server.spi.Container;

public class RestJmsServiceContainerLifecycleListener extends AbstractContainerLifecycleListener {

    /**
     * A set, so a resource added twice is destroyed only once.
     */
    private Set<ResourceLifecycleListener> resourceSet = new HashSet<ResourceLifecycleListener>();

    public boolean add(ResourceLifecycleListener serviceLifecycleListener) {
        return resourceSet.add(serviceLifecycleListener);
    }

    @Override
    public void onShutdown(Container container) {
        // Every registered resource is destroyed; nothing is removed from the set.
        Iterator<ResourceLifecycleListener> resourceLifecycleListeners = resourceSet.iterator();
        while (resourceLifecycleListeners.hasNext()) {
            ResourceLifecycleListener serviceLifecycleListener = resourceLifecycleListeners.next();
            serviceLifecycleListener.destroy();
        }
    }
}
