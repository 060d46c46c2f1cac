package com.torvibex.tool.datakey;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.io.FileSystem;

/**
 * Reads and writes data keys as XML: a key is an element named after it, its value the element's own text,
 * its children the child elements (attributes are read as children too).
 */
public class DataKeyStoreXML extends DataKeyStore {

    /** Creates a store. */
    public DataKeyStoreXML() {
    }

    /** Converts the root element of a document to a key. */
    public static DataKey asDataKey(Document document) {
        return asDataKey(document.getDocumentElement());
    }

    private static DataKey asDataKey(Element e) {
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        DataKey key = new DataKey(e.getTagName(), text.toString().trim());
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            key.addChild(new DataKey(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue()));
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) key.addChild(asDataKey((Element) n));
        }
        return key;
    }

    /** Reads an XML file; returns its root element as the one top-level key. */
    @Override
    public DataKey[] readFromFile(String path, String description) throws Exception {
        try (InputStream in = FileSystem.openInputStream(path)) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            return new DataKey[] {asDataKey(f.newDocumentBuilder().parse(in, description))};
        }
    }

    /**
     * Writes keys as an XML document (UTF-8). With a root name, the keys are the children of a root element of
     * that name; without one, there must be exactly one key, which is the root.
     */
    public void writeToStream(OutputStream out, String rootName, DataKey[] keys) throws Exception {
        Document d = XMLDocuments.newDocument();
        if (rootName != null) {
            Element root = d.createElement(rootName);
            d.appendChild(root);
            for (DataKey k : keys) root.appendChild(asElement(d, k));
        } else if (keys.length == 1) {
            d.appendChild(asElement(d, keys[0]));
        } else {
            throw new IllegalArgumentException("DataKeyStoreXML : " + keys.length + " keys need a root name");
        }
        XMLDocuments.writeDocument(d, out, false);
    }

    private static Element asElement(Document d, DataKey key) {
        Element e = d.createElement(key.getName());
        if (key.getValue().length() > 0) e.appendChild(d.createTextNode(key.getValue()));
        for (int i = 0; i < key.getChildCount(); i++) e.appendChild(asElement(d, key.getChildAt(i)));
        return e;
    }
}
