package info.obsanix.sally4.client.impl;

import info.obsanix.sally4.marshalling.CommUtils;

import javax.xml.bind.JAXBException;

/**
 * Turns the XML messages of the server into comm objects and back.
 */
public class MessageParser {
	/**
	 * The comm object of a message, or null when it is of no known comm schema.
	 */
	public Object parse(String xml) {
		return CommUtils.unmarshal(xml);
	}

	public String serialize(Object msg) throws JAXBException {
		return CommUtils.marshal(msg);
	}
}
