/*
 * Hooks into Jersey servlet container startup; of its methods only configure does anything, and
 * the three container callbacks are left empty.
 */
package jeus.webservices.jaxrs.application;

import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.internal.spi.ServletContainerProvider;

public class RestJmsServiceServletContainerProvider implements ServletContainerProvider {

    @Override
    public void preInit(ServletContext servletContext, Set<Class<?>> classes) throws ServletException {
    }

    @Override
    public void postInit(ServletContext servletContext, Set<Class<?>> classes, Set<String> servletNames) throws ServletException {
    }

    @Override
    public void onRegister(ServletContext servletContext, Set<String> servletNames) throws ServletException {
    }

    /**
     * The isRegistered check prevents a second listener instance when configure runs again for the
     * same configuration.
     */
    public void configure(ResourceConfig resourceConfig) throws ServletException {
        // register the cleanup hook into the resource configuration
        if (!resourceConfig.isRegistered(RestJmsServiceContainerLifecycleListener.class)) {
            resourceConfig.registerInstances(new RestJmsServiceContainerLifecycleListener());
        }
    }

}
