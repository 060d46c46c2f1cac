package com.torvibex.tool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * DOM document utilities; element names are compared without namespace prefix.
 */
public final class XMLDocuments {
    private XMLDocuments() {
    }

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }

    /** A new empty document. */
    public static Document newDocument() throws Exception {
        return newBuilder().newDocument();
    }

    /** Parse a document from the stream. */
    public static Document readDocument(InputStream in) throws Exception {
        return newBuilder().parse(in);
    }

    /** Write the document as UTF-8 XML, indented when asked. */
    public static void writeDocument(Document document, OutputStream out, boolean indent) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        transformer.transform(new DOMSource(document), new StreamResult(out));
    }

    /** The root element. */
    public static Element getDocumentElement(Document document) {
        return document.getDocumentElement();
    }

    /** Append a new element, with the text when not null, to a document or element. */
    public static Element appendElement(Node parent, String name, String text) {
        Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element element = document.createElement(name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    /** Tell whether the element has the name. */
    public static boolean hasName(Element element, String name) {
        String nodeName = element.getNodeName();
        return nodeName.equals(name) || nodeName.endsWith(":" + name);
    }

    /** The parent element; null when the parent is not an element. */
    public static Element getParentNode(Element element) {
        Node parent = element.getParentNode();
        return parent instanceof Element ? (Element) parent : null;
    }

    /** The child elements with the name. */
    public static Element[] getChildren2(Element element, String name) {
        List<Element> children = new ArrayList<>();
        if (element != null) {
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && hasName((Element) n, name)) {
                    children.add((Element) n);
                }
            }
        }
        return children.toArray(new Element[0]);
    }

    /** The first child element with the name; null when absent. */
    public static Element getChildElement(Element element, String name) {
        Element[] children = getChildren2(element, name);
        return children.length == 0 ? null : children[0];
    }

    /** The first child element with the name; null when absent. */
    public static Element getChild(Element element, String name) {
        return getChildElement(element, name);
    }

    /** The text of the first child element with the name; the default when absent. */
    public static String getChildValue(Element element, String name, String defaultValue) {
        Element child = getChildElement(element, name);
        return child == null ? defaultValue : child.getTextContent();
    }

    /** The attribute value; the default when the element or the attribute is absent. */
    public static String getAttributeValue(Element element, String name, String defaultValue) {
        return element != null && element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }
}
