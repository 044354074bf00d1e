/*
 * Callback a resource implements to release its resources at shutdown.
 */
package jeus.webservices.jaxrs.application;

public interface ResourceLifecycleListener {

    public void destroy();
}
