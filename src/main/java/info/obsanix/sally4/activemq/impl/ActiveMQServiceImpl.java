/*
 * Builds one ActiveMQ connection factory from the brokerURL, user and password properties when the
 * component becomes valid, and wraps it in a fresh Camel JMS component on each
 * getDefaultActiveMQConnection call; createActiveMQConnection instead builds a separate factory
 * for the broker and credentials it is given.
 */
package info.obsanix.sally4.activemq.impl;

import info.obsanix.sally4.activemq.ActiveMQService;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.camel.Component;
import org.apache.camel.component.jms.JmsComponent;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Validate;

/**
 * Makes JMS components to the broker configured in sally.activemq, all over one connection
 * factory.
 */
@org.apache.felix.ipojo.annotations.Component(managedservice = "sally.activemq")
@Provides(specifications = ActiveMQService.class)
@Instantiate
public class ActiveMQServiceImpl implements ActiveMQService {
	@Property(name = "brokerURL")
	String brokerURL;
	@Property(name = "user")
	String user;
	@Property(name = "password")
	String password;
	@Property(name = "webConnectURL")
	String webConnectURL;

	/**
	 * Set only by start, so getDefaultActiveMQConnection relies on the component having been
	 * validated first.
	 */
	ConnectionFactory connectionFactory;

	@Validate
	void start() {
		connectionFactory = createConnectionFactory(brokerURL, user, password);
	}

	ConnectionFactory createConnectionFactory(String brokerUrl, String username, String password) {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
		factory.setUserName(username);
		factory.setPassword(password);
		return factory;
	}

	@Override
	public Component getDefaultActiveMQConnection() {
		// A new component on each call, yet all of them share the one factory and so the same
		// broker and credentials.
		return JmsComponent.jmsComponent(connectionFactory);
	}

	@Override
	public Component createActiveMQConnection(String brokerUrl, String username, String password) {
		return JmsComponent.jmsComponent(createConnectionFactory(brokerUrl, username, password));
	}

	@Override
	public String getWebConnectURL() {
		return webConnectURL;
	}
}
