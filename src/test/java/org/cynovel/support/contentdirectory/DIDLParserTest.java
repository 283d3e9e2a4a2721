/*
 * Tests DIDLParser.parse on hand-built DIDL-Lite documents in strict and lenient mode. HEAD and
 * item() build the documents. HEAD binds the DIDL, Dublin Core and UPnP namespaces, the UPnP one
 * to the prefix u. item() wraps an item with a fixed id, parent, title and class around extra
 * attributes and a body. The tests check that values are read whatever the prefixes, that strict
 * mode throws where lenient mode drops or blanks a bad value, and that XML that is not well formed
 * fails in both modes.
 */
package org.cynovel.support.contentdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.cynovel.support.model.DIDLContainer;
import org.cynovel.support.model.DIDLItem;
import org.cynovel.support.model.Property;
import org.cynovel.support.model.Res;
import org.junit.Test;

public class DIDLParserTest {

    static final String HEAD = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:u=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";

    static String item(String attrs, String body) {
        return "<item id=\"7\" parentID=\"1\" restricted=\"1\"" + attrs + "><dc:title>T</dc:title>"
                + "<u:class>object.item.audioItem.musicTrack</u:class>" + body + "</item>";
    }

    /**
     * Passes only if parse throws; fail() throws an AssertionError, which is not an Exception, so
     * the catch below cannot swallow it.
     */
    static void assertStrictFails(String xml) {
        try {
            DIDLParser.parse(xml, true);
            fail("strict parsing accepted " + xml);
        } catch (Exception expected) {
        }
    }

    @Test
    public void readsContainersItemsPropertiesAndResourcesWhateverThePrefixes() throws Exception {
        DIDLParser.DIDLContent c = DIDLParser.parse(HEAD
                + "<container id=\"1\" parentID=\"0\" restricted=\"0\" childCount=\"3\" searchable=\"1\">"
                + "<dc:title>Jazz</dc:title><u:class>object.container.genre.musicGenre</u:class>"
                + "<u:searchClass>object.item.audioItem</u:searchClass><u:storageUsed>42</u:storageUsed>"
                + item("", "") + "</container>"
                + item(" refID=\"3\"", "<u:artist role=\"Performer\">Miles &amp; Co</u:artist><dc:date>1959</dc:date>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01\" size=\"100\""
                + " duration=\"0:09:22.5\" resolution=\"640x480\"> http://h/a.mp3 </res>")
                + "</DIDL-Lite>", true);

        // The item nested in the container is reached through jazz.items, while c.items holds only
        // the top-level item.
        DIDLContainer jazz = c.containers.get(0);
        assertEquals("Jazz", jazz.title);
        assertEquals("object.container.genre.musicGenre", jazz.clazz.value);
        assertEquals(3, jazz.childCount);
        assertTrue(jazz.searchable);
        assertEquals("object.item.audioItem", jazz.searchClasses.get(0).value);
        assertEquals(Long.valueOf(42), jazz.getFirstPropertyValue(Property.UPNP.STORAGE_USED.class));
        assertEquals("7", jazz.items.get(0).id);

        DIDLItem song = c.items.get(0);
        assertEquals("3", song.refID);
        assertEquals("Miles & Co", song.getFirstPropertyValue(Property.UPNP.ARTIST.class).name);
        assertEquals("Performer", song.getFirstPropertyValue(Property.UPNP.ARTIST.class).role);
        assertEquals("1959", song.getFirstPropertyValue(Property.DC.DATE.class));
        Res res = song.resources.get(0);
        // The spaces around the URL inside the res element are trimmed.
        assertEquals("http://h/a.mp3", res.value);
        assertEquals("audio/mpeg", res.protocolInfo.contentFormat);
        // The fourth protocolInfo field is split into name=value attributes at its semicolons.
        assertEquals("01", res.protocolInfo.attributes.get("DLNA.ORG_OP"));
        assertEquals(100, res.size);
        // 0:09:22.5 is 9 * 60 + 22.5 = 562.5 seconds, read as 562500 milliseconds.
        assertEquals(562500, res.getDuration());
        // The resolution 640x480 gives a width of 640 and a height of 480; no bitrate is given, so
        // it reads -1.
        assertEquals(480, res.height);
        assertEquals(-1, res.bitrate);
    }

    @Test
    public void lenientParsingKeepsObjectsWithBadValuesThatStrictParsingRejects() throws Exception {
        // Each entry breaks one rule: a protocolInfo with a single field, a non-numeric size,
        // resolution or storageTotal, no title, or no parentID.
        String[] bad = {
                item("", "<res protocolInfo=\"http-get\">u</res>"),
                item("", "<res protocolInfo=\"a:b:c:d\" size=\"big\">u</res>"),
                item("", "<res protocolInfo=\"a:b:c:d\" resolution=\"wide\">u</res>"),
                item("", "<u:storageTotal>lots</u:storageTotal>"),
                item("", "").replace("<dc:title>T</dc:title>", ""),
                item("", "").replace(" parentID=\"1\"", ""),
        };
        DIDLItem[] lenient = new DIDLItem[bad.length];
        for (int i = 0; i < bad.length; i++) {
            String xml = HEAD + bad[i] + "</DIDL-Lite>";
            assertStrictFails(xml);
            lenient[i] = DIDLParser.parse(xml, false).items.get(0);
        }
        // Lenient parsing drops a res whose protocolInfo cannot be read, but keeps one with a bad
        // size or resolution and marks that value -1.
        assertTrue(lenient[0].resources.isEmpty());
        assertEquals(-1, lenient[1].resources.get(0).size);
        assertEquals(-1, lenient[2].resources.get(0).width);
        assertNull(lenient[3].getFirstPropertyValue(Property.UPNP.STORAGE_TOTAL.class));
        assertNull(lenient[4].title);

        // A root element other than DIDL-Lite fails in strict mode, but its items are still read
        // in lenient mode.
        String other = HEAD.replace("<DIDL-Lite", "<Other") + item("", "") + "</Other>";
        assertStrictFails(other);
        assertEquals(1, DIDLParser.parse(other, false).items.size());
    }

    @Test
    public void malformedXmlFailsInBothModes() {
        // Unlike a bad value, the unescaped & in R&B breaks the XML itself, so even lenient
        // parsing throws.
        for (boolean strict : new boolean[]{true, false}) {
            try {
                DIDLParser.parse(HEAD + "<item id=\"1\"><dc:title>R&B</dc:title></item></DIDL-Lite>", strict);
                fail();
            } catch (Exception expected) {
            }
        }
    }
}
