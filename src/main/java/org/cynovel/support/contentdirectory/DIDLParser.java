/*
 * Turns a DIDL-Lite string into containers and items: parse walks the root's element children and
 * builds each object from its attributes, then read sends each child element to a field, to res
 * for a resource or to property for other dc: and upnp: elements. The strict flag is passed to
 * every helper; strict mode lets each failure propagate, while lenient mode turns a bad number
 * into -1 and drops a failing element but keeps its object.
 */
package org.cynovel.support.contentdirectory;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cynovel.Utils;
import org.cynovel.support.model.DIDLContainer;
import org.cynovel.support.model.DIDLItem;
import org.cynovel.support.model.DIDLObject;
import org.cynovel.support.model.DidlClass;
import org.cynovel.support.model.Property;
import org.cynovel.support.model.ProtocolInfo;
import org.cynovel.support.model.Res;
import org.cynovel.support.model.StorageMedium;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a DIDL-Lite document (the Result of Browse and Search) into its containers and items.
 * <p>
 * XML that is not well-formed fails in both modes. Strict parsing also fails on a root other than DIDL-Lite, an
 * object without id, parentID, dc:title or upnp:class, a res without a valid protocolInfo, and a number, URI or
 * resolution that does not parse; lenient parsing takes -1 for such a number, leaves such a property or res out,
 * and keeps the object.
 */
public class DIDLParser {

    /**
     * Namespaces that read turns into the dc: and upnp: prefixes; elements in any other namespace,
     * DIDL-Lite's own included, get no prefix, so res and desc match by bare name.
     */
    static final String NS_DC = "http://purl.org/dc/elements/1.1/";
    static final String NS_UPNP = "urn:schemas-upnp-org:metadata-1-0/upnp/";

    /**
     * The containers and items of a DIDL-Lite document, in document order.
     */
    public static class DIDLContent {
        final public List<DIDLContainer> containers = new ArrayList<>();
        final public List<DIDLItem> items = new ArrayList<>();
    }

    public static DIDLContent parse(String xml, boolean strict) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed so that getLocalName and getNamespaceURI return values; without it read could not
        // tell dc: from upnp: elements.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        if (strict && !"DIDL-Lite".equals(root.getLocalName()))
            throw new Utils.InvalidValueException("Not a DIDL-Lite document: " + root.getTagName());
        DIDLContent content = new DIDLContent();
        for (Element e : children(root)) {
            if ("container".equals(e.getLocalName())) {
                // childCount becomes -1 when absent, or when malformed in lenient mode; restricted
                // and searchable are false unless "1" or "true".
                DIDLContainer c = new DIDLContainer(required(e, "id", strict), required(e, "parentID", strict),
                        bool(e.getAttribute("restricted")), (int) number(e, "childCount", strict),
                        bool(e.getAttribute("searchable")));
                content.containers.add(c);
                read(c, e, strict);
                // Only item children are collected here; read also walks them but ignores them,
                // since an element named item maps to no field and property returns null for it.
                for (Element i : children(e)) {
                    if ("item".equals(i.getLocalName()))
                        c.items.add(item(i, strict));
                }
            } else if ("item".equals(e.getLocalName())) {
                content.items.add(item(e, strict));
            }
        }
        return content;
    }

    static DIDLItem item(Element e, boolean strict) throws Exception {
        DIDLItem item = new DIDLItem(required(e, "id", strict), required(e, "parentID", strict),
                bool(e.getAttribute("restricted")), e.hasAttribute("refID") ? e.getAttribute("refID") : null);
        read(item, e, strict);
        return item;
    }

    /**
     * Reads the object's elements: title, creator, class, write status, resources, desc and properties.
     */
    static void read(DIDLObject o, Element e, boolean strict) throws Exception {
        for (Element p : children(e)) {
            // Example: dc:title in the Dublin Core namespace becomes "dc:title", and res in the
            // DIDL-Lite namespace stays "res", whatever prefixes the document itself uses.
            String name = (NS_DC.equals(p.getNamespaceURI()) ? "dc:" : NS_UPNP.equals(p.getNamespaceURI()) ? "upnp:" : "")
                    + p.getLocalName();
            String text = p.getTextContent().trim();
            Property<?> prop;
            // One try around all branches, so that a failure such as a res without protocolInfo or
            // a dc:relation that URI.create rejects drops only this element in lenient mode.
            try {
                // createClass and searchClass count only on containers; on an item they fall
                // through to property, which returns null for them, so they are dropped.
                if (name.equals("dc:title"))
                    o.title = text;
                else if (name.equals("dc:creator"))
                    o.creator = text;
                else if (name.equals("upnp:class"))
                    o.clazz = new DidlClass(text);
                else if (name.equals("upnp:writeStatus"))
                    o.writeStatus = text;
                else if (name.equals("desc"))
                    o.descMetadata.add(text);
                else if (name.equals("res"))
                    o.resources.add(res(p, text, strict));
                else if (name.equals("upnp:createClass") && o instanceof DIDLContainer)
                    ((DIDLContainer) o).createClasses.add(new DidlClass(text));
                else if (name.equals("upnp:searchClass") && o instanceof DIDLContainer)
                    ((DIDLContainer) o).searchClasses.add(new DidlClass(text));
                else if ((prop = property(name, text, p)) != null)
                    o.addProperty(prop);
            } catch (Exception ex) {
                if (strict)
                    throw ex;
            }
        }
        // Checked after all children, so title and class may appear in any position among them.
        if (strict && (o.title == null || o.clazz == null))
            throw new Utils.InvalidValueException("DIDL object " + o.id + " lacks dc:title or upnp:class");
    }

    static Res res(Element e, String url, boolean strict) throws Utils.InvalidValueException {
        String resolution = e.getAttribute("resolution");
        int x = resolution.indexOf('x');
        int width = -1, height = -1;
        // Example: "640x480" gives x = 3, width 640 and height 480; "640" has no x, so
        // substring(0, -1) throws and lenient mode keeps -1 for both.
        try {
            if (!resolution.isEmpty()) {
                width = Integer.parseInt(resolution.substring(0, x));
                height = Integer.parseInt(resolution.substring(x + 1));
            }
        } catch (RuntimeException ex) {
            if (strict)
                throw new Utils.InvalidValueException("Invalid resolution: " + resolution);
        }
        // ProtocolInfo throws in either mode when protocolInfo is missing or has fewer than three
        // colon-separated fields; in lenient mode read's catch then drops this res.
        Res res = new Res(e.hasAttribute("importUri") ? URI.create(e.getAttribute("importUri")) : null,
                new ProtocolInfo.DLNAProtocolInfo(e.hasAttribute("protocolInfo") ? e.getAttribute("protocolInfo") : null),
                number(e, "size", strict), e.hasAttribute("duration") ? e.getAttribute("duration") : null,
                (int) number(e, "bitrate", strict), (int) number(e, "sampleFrequency", strict),
                (int) number(e, "bitsPerSample", strict), (int) number(e, "nrAudioChannels", strict),
                (int) number(e, "colorDepth", strict), e.hasAttribute("protection") ? e.getAttribute("protection") : null,
                width, height);
        res.value = url;
        return res;
    }

    /**
     * The property for a dc: or upnp: element that the model knows, else null.
     */
    static Property<?> property(String name, String text, Element e) {
        // A null for an unknown name tells read to ignore the element; URI.create and Long.valueOf
        // throw on bad text, such as a storageUsed of "12GB", and read decides by mode.
        switch (name) {
            case "dc:description": return new Property.DC.DESCRIPTION(text);
            case "dc:date": return new Property.DC.DATE(text);
            case "dc:rights": return new Property.DC.RIGHTS(text);
            case "dc:language": return new Property.DC.LANGUAGE(text);
            case "dc:contributor": return new Property.DC.CONTRIBUTOR(new DIDLItem.Person(text));
            case "dc:publisher": return new Property.DC.PUBLISHER(new DIDLItem.Person(text));
            case "dc:relation": return new Property.DC.RELATION(URI.create(text));
            case "upnp:longDescription": return new Property.UPNP.LONG_DESCRIPTION(text);
            case "upnp:genre": return new Property.UPNP.GENRE(text);
            case "upnp:artist": return new Property.UPNP.ARTIST(new DIDLItem.Person.PersonWithRole(text,
                    e.hasAttribute("role") ? e.getAttribute("role") : null));
            case "upnp:producer": return new Property.UPNP.PRODUCER(new DIDLItem.Person(text));
            case "upnp:artistDiscographyURI": return new Property.UPNP.ARTIST_DISCO_URI(URI.create(text));
            case "upnp:storageMedium": return new Property.UPNP.STORAGE_MEDIUM(new StorageMedium(text));
            case "upnp:storageTotal": return new Property.UPNP.STORAGE_TOTAL(Long.valueOf(text));
            case "upnp:storageUsed": return new Property.UPNP.STORAGE_USED(Long.valueOf(text));
            case "upnp:storageFree": return new Property.UPNP.STORAGE_FREE(Long.valueOf(text));
            case "upnp:storageMaxPartition": return new Property.UPNP.STORAGE_MAX_PARTITION(Long.valueOf(text));
            default: return null;
        }
    }

    static String required(Element e, String name, boolean strict) throws Utils.InvalidValueException {
        // In lenient mode a missing attribute yields the DOM's empty string, so an object may end
        // up with an empty id or parentID.
        if (strict && !e.hasAttribute(name))
            throw new Utils.InvalidValueException("<" + e.getLocalName() + "> lacks " + name);
        return e.getAttribute(name);
    }

    static long number(Element e, String name, boolean strict) {
        try {
            // Absent gives -1 in both modes; the value is trimmed, so " 42 " gives 42, while "4.2"
            // throws in strict mode and gives -1 otherwise.
            return e.hasAttribute(name) ? Long.parseLong(e.getAttribute(name).trim()) : -1;
        } catch (NumberFormatException ex) {
            if (strict)
                throw ex;
            return -1;
        }
    }

    static boolean bool(String s) {
        // Only "1" and "true" in any case are true; "0", "yes" and a missing attribute give false.
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        // Keeps only element nodes, so whitespace text and comments between elements are skipped,
        // and document order is kept.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                list.add((Element) n);
        }
        return list;
    }
}
