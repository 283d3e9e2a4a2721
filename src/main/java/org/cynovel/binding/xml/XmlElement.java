/*
 * Builds a small in-memory tree from XML text with a SAX parser, and offers lookups by child name
 * and text, plus escaping for XML written as strings. parse keeps a stack of open elements. Each
 * start tag becomes a child of the top of the stack, or the root when the stack is empty.
 * Character data goes to the top element, and each end tag pops it. The tree is only read after
 * parse returns.
 */
package org.cynovel.binding.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * An XML element read by the SAX driver that UpnpService sets: local name, attributes, text and child
 * elements. Also escapes text for the XML that the library writes.
 */
public final class XmlElement {

    public final String name;
    public final Map<String, String> attributes = new HashMap<>();
    public final List<XmlElement> children = new ArrayList<>();
    /**
     * Holds only the element's own character data, never that of its children; text on both sides
     * of a child is joined together.
     */
    private final StringBuilder text = new StringBuilder();

    private XmlElement(String name) {
        this.name = name;
    }

    @SuppressWarnings("deprecation")
    public static XmlElement parse(String xml) throws SAXException {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setFeature("http://xml.org/sax/features/namespaces", true);
        final Deque<XmlElement> open = new ArrayDeque<>();
        final List<XmlElement> root = new ArrayList<>();
        reader.setContentHandler(new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                // Without a local name, the prefix is cut from the qualified name: "s:Envelope"
                // gives "Envelope". A name without a colon is kept whole, since indexOf gives -1
                // and the cut starts at 0.
                XmlElement e = new XmlElement(localName.isEmpty() ? qName.substring(qName.indexOf(':') + 1) : localName);
                for (int i = 0; i < atts.getLength(); i++) {
                    // Attribute names fall back to the full qualified name, prefix included.
                    String n = atts.getLocalName(i).isEmpty() ? atts.getQName(i) : atts.getLocalName(i);
                    e.attributes.put(n, atts.getValue(i));
                }
                // An empty stack means this is the document element.
                if (open.isEmpty()) root.add(e);
                else open.peek().children.add(e);
                open.push(e);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                open.pop();
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                // Character data outside any open element is dropped.
                if (!open.isEmpty()) open.peek().text.append(ch, start, length);
            }
        });
        try {
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (IOException e) {
            // I/O errors are rethrown as SAXException, so callers handle a single exception type.
            throw new SAXException(e);
        }
        // A document without any element fails here instead of returning null.
        if (root.isEmpty()) throw new SAXException("No root element");
        return root.get(0);
    }

    /**
     * Returns the first child of that name, or null; later children with the same name are
     * ignored.
     */
    public XmlElement child(String name) {
        for (XmlElement e : children)
            if (e.name.equals(name)) return e;
        return null;
    }

    /**
     * The children of that name inside the child of the list's name, e.g. ("serviceList", "service").
     */
    public List<XmlElement> children(String listName, String name) {
        List<XmlElement> list = new ArrayList<>();
        // Only the first list element is searched, and children of other names inside it are
        // skipped. A missing list gives an empty list.
        XmlElement l = child(listName);
        if (l != null)
            for (XmlElement e : l.children)
                if (e.name.equals(name)) list.add(e);
        return list;
    }

    public String text() {
        return text.toString().trim();
    }

    /**
     * The trimmed text of the child of that name, or null.
     */
    public String text(String childName) {
        XmlElement e = child(childName);
        return e == null ? null : e.text();
    }

    /**
     * The child's text exactly as it was, or null.
     */
    public String rawText(String childName) {
        XmlElement e = child(childName);
        return e == null ? null : e.text.toString();
    }

    public static String escape(String s) {
        // The ampersand is replaced first so the ampersands of the later entities are not replaced
        // again. Null becomes "".
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * "&lt;name&gt;escaped value&lt;/name&gt;", or "" for a null value.
     */
    public static String element(String name, Object value) {
        // The name is inserted as given; only the value's toString is escaped.
        return value == null ? "" : "<" + name + ">" + escape(value.toString()) + "</" + name + ">";
    }
}
