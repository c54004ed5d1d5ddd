// Stand-in for the platform's class of the same name: DOM helpers.
package net.syralia.util;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtil {

    public static Document newDocument() {
        return builder().newDocument();
    }

    // Parses a document that has no DOCTYPE
    public static Document parse(InputStream in) throws Exception {
        return builder().parse(in);
    }

    public static String toString(Document doc) throws TransformerException {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    // Text of a node, null for a null node or one with no text
    public static String getElementText(Node node) {
        if (node == null) {
            return null;
        }
        String text = null;
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text = (text == null ? "" : text) + n.getNodeValue();
            }
        }
        return text;
    }

    // Adds to parent an element name holding text (none when text is null)
    public static Element addElementText(Document doc, Element parent, String name, String text) {
        Element elem = doc.createElement(name);
        if (text != null) {
            elem.appendChild(doc.createTextNode(text));
        }
        parent.appendChild(elem);
        return elem;
    }

    private static DocumentBuilder builder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder();
        } catch (Exception e) {
            throw new RuntimeException("Get new XML Document failed: " + e.toString());
        }
    }
}
