/*
 * Stand-in for the application server's configuration root: the server is not to be had here.
 * Its JMS engine comes from the system property jeus.jms.connectionFactories (see JmsServerType);
 * with no such property the server has no JMS engine.
 */
package jeus.descriptor;

public class JEUSConfigurationRoot {

    private static final JEUSConfigurationRoot INSTANCE = new JEUSConfigurationRoot();

    public static JEUSConfigurationRoot getInstance() {
        return INSTANCE;
    }

    public JEUSServerDescriptor getRuntimeServerDescriptor() {
        return new JEUSServerDescriptor(System.getProperty("jeus.jms.connectionFactories"));
    }
}
