package jeus.webservices.jaxrs.application;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.glassfish.jersey.server.spi.AbstractContainerLifecycleListener;
import org.glassfish.jersey.server.spi.Container;

public class RestJmsServiceContainerLifecycleListener extends AbstractContainerLifecycleListener {

    private Set<ResourceLifecycleListener> resouceSet = new HashSet<ResourceLifecycleListener>();

    public boolean add(ResourceLifecycleListener serviceLifecycleListener) {
        return resouceSet.add(serviceLifecycleListener);
    }

    @Override
    public void onShutdown(Container container) {
        Iterator<ResourceLifecycleListener> resourceLifecycleListeners = resouceSet.iterator();
        while (resourceLifecycleListeners.hasNext()) {
            ResourceLifecycleListener serviceLifecycleListener = resourceLifecycleListeners.next();
            serviceLifecycleListener.destory();
        }
    }
}
