/*
 * Stand-in for the application server's JMS engine configuration: its connection factories, in order,
 * read from a comma-separated list of type:name[:exportName], such as
 * "topic:TopicConnectionFactory,queue:QueueConnectionFactory:ConnectionFactory".
 */
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

public class JmsServerType {

    private final List<ConnectionFactoryType> connectionFactory = new ArrayList<>();

    public JmsServerType(String connectionFactories) {
        for (String entry : connectionFactories.split(",")) {
            if (!entry.trim().isEmpty()) {
                connectionFactory.add(new ConnectionFactoryType(entry.trim().split(":")));
            }
        }
    }

    public boolean isSetConnectionFactory() {
        return !connectionFactory.isEmpty();
    }

    public List<ConnectionFactoryType> getConnectionFactory() {
        return connectionFactory;
    }
}
