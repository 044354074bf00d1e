/*
 * Stand-in for the application server's descriptor of the running server: it holds the JMS engine,
 * if the server's configuration has one.
 */
package jeus.descriptor;

import jeus.xml.binding.jeusDD.JmsServerType;

public class JEUSServerDescriptor {

    private final JmsServerType jmsEngineDescriptor;

    JEUSServerDescriptor(String connectionFactories) {
        jmsEngineDescriptor = (connectionFactories != null) ? new JmsServerType(connectionFactories) : null;
    }

    public boolean isUseJmsEngine() {
        return jmsEngineDescriptor != null;
    }

    public JmsServerType getJmsEngineDescriptor() {
        return jmsEngineDescriptor;
    }
}
