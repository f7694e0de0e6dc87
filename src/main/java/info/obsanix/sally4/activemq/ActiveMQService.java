package info.obsanix.sally4.activemq;

import org.apache.camel.Component;

/**
 * Supplies Camel components that connect to ActiveMQ brokers.
 */
public interface ActiveMQService {
    public Component getDefaultActiveMQConnection();
    /**
     * Connects to the given broker URL with these credentials.
     */
    public Component createActiveMQConnection(String brokerUrl, String username, String password);
    /**
     * The address at which web pages reach the broker.
     */
    public String getWebConnectURL();
}
