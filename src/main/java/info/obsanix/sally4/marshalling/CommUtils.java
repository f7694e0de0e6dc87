package info.obsanix.sally4.marshalling;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.camel.converter.jaxb.JaxbDataFormat;
import org.apache.camel.spi.DataFormat;

/**
 * Marshalling of the comm messages. Each comm package info.obsanix.sally.comm.NAME has its own
 * XML namespace ending in NAME, so the namespace of a message's root element names its package.
 */
public class CommUtils {
	public static final String commPackage = "info.obsanix.sally.comm.";

	static HashMap<String, JAXBContext> contexts = new HashMap<String, JAXBContext>();

	public static synchronized JAXBContext getContext(String schema, ClassLoader loader) throws JAXBException {
		if (!contexts.containsKey(schema))
			contexts.put(schema, JAXBContext.newInstance(commPackage + schema, loader));
		return contexts.get(schema);
	}

	/**
	 * A JAXB data format for the comm package of the given name, e.g. "core".
	 */
	public static DataFormat getDataFormat(String schema, ClassLoader loader) {
		try {
			return new JaxbDataFormat(getContext(schema, loader));
		} catch (JAXBException e) {
			throw new IllegalArgumentException("No comm schema " + schema, e);
		}
	}

	/**
	 * The last part of the namespace of the root element, e.g. "theo", or null for no XML.
	 */
	public static String getSchema(String xml) {
		try {
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
			reader.nextTag();
			String ns = reader.getNamespaceURI();
			return ns == null ? null : ns.substring(ns.lastIndexOf('/') + 1);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The local name of the root element, or null for no XML.
	 */
	public static String getType(String xml) {
		try {
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
			reader.nextTag();
			return reader.getLocalName();
		} catch (Exception e) {
			return null;
		}
	}

	public static String marshal(Object msg) throws JAXBException {
		Object value = msg instanceof JAXBElement ? ((JAXBElement<?>) msg).getValue() : msg;
		String pkg = value.getClass().getPackage().getName();
		StringWriter out = new StringWriter();
		getContext(pkg.substring(commPackage.length()), value.getClass().getClassLoader()).createMarshaller().marshal(msg, out);
		return out.toString();
	}

	/**
	 * The comm object of an XML message, or null when it is of no known comm package.
	 */
	public static Object unmarshal(String xml) {
		String schema = getSchema(xml);
		if (schema == null)
			return null;
		try {
			Object res = getContext(schema, CommUtils.class.getClassLoader()).createUnmarshaller().unmarshal(new StringReader(xml));
			return res instanceof JAXBElement ? ((JAXBElement<?>) res).getValue() : res;
		} catch (JAXBException e) {
			return null;
		}
	}
}
