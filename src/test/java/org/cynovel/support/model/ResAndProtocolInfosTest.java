/*
 * Checks how Res parses durations, how ProtocolInfos reads and writes comma-separated protocolInfo
 * lists, and that container property setters replace or clear earlier values.
 */
package org.cynovel.support.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.cynovel.Utils;
import org.junit.Test;

public class ResAndProtocolInfosTest {

    /**
     * Builds a Res whose only meaningful field is the duration string, and returns the
     * milliseconds that getDuration reads from it.
     */
    static int duration(String d) throws Exception {
        return new Res(null, new ProtocolInfo.DLNAProtocolInfo("http-get:*:audio/mpeg:*"), 0, d, 0, 0, 0, 0, 0, null, 0, 0)
                .getDuration();
    }

    @Test
    public void durationIsHoursMinutesSecondsAndAFractionOfASecond() throws Exception {
        // 1:02:03.500 is 3600 + 120 + 3 = 3723 seconds plus half a second, so 3723500 ms; the ".5"
        // on the next line is read as the same decimal fraction, not as 5 ms.
        assertEquals(3723500, duration("1:02:03.500"));
        assertEquals(3723500, duration("1:02:03.5"));
        assertEquals(3723000, duration("1:02:03"));
        // A missing, empty, non-numeric or fraction-style value gives -1 instead of throwing.
        assertEquals(-1, duration(null));
        assertEquals(-1, duration(""));
        assertEquals(-1, duration("0:03:x"));
        assertEquals(-1, duration("0:00:01.1/3"));
    }

    @Test
    public void protocolInfosFromAndToCommaSeparatedForm() throws Exception {
        ProtocolInfos infos = new ProtocolInfos("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3, http-get:*:audio/flac");
        assertEquals(2, infos.getList().size());
        assertEquals("audio/flac", infos.getList().toArray(new ProtocolInfo[0])[1].contentFormat);
        // toString joins the entries with a bare comma and fills the missing fourth field of
        // audio/flac with *.
        assertEquals("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3,http-get:*:audio/flac:*", infos.toString());
        assertTrue(new ProtocolInfos("").getList().isEmpty());
        try {
            // One entry without its colon-separated fields makes the whole list throw.
            new ProtocolInfos("http-get:*:audio/mpeg:*,audio/flac");
            fail();
        } catch (Utils.InvalidValueException expected) {
        }
    }

    @Test
    public void containerSettersReplaceOrClearTheirProperties() {
        DIDLContainer.PersonContainer.MusicArtist artist = new DIDLContainer.PersonContainer.MusicArtist("1", "0", "A", null, 2);
        assertEquals("object.container.person.musicArtist", artist.clazz.value);
        artist.setDescription("one");
        artist.setDescription("two");
        artist.setRights(Arrays.asList("r1", "r2"));
        artist.setArtists(Collections.singletonList(new DIDLItem.Person.PersonWithRole("P", "Composer")));
        assertEquals("two", artist.getDescription());
        assertEquals(Arrays.asList("r1", "r2"), artist.getRights());
        assertEquals("Composer", artist.getFirstArtist().role);
        // An empty list clears the rights, which leaves the description and the artist as the two
        // properties; the second setDescription replaced the first.
        artist.setRights(Collections.emptyList());
        assertEquals(null, artist.getFirstRights());
        assertEquals(2, artist.properties.size());
    }
}
