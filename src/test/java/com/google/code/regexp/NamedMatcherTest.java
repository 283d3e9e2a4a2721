/*
 * Checks the named-group pattern that splits a stream title: the artist runs to the first hyphen,
 * the title stops before any star, and a title with no hyphen finds no match.
 */
package com.google.code.regexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NamedMatcherTest {
    // The pattern that ShoutcastPlayer.refreshMetaData splits a stream title with.
    private static NamedMatcher split(String title) {
        return NamedPattern.compile("(?<artist>[^-]+)-(?<title>[^*]+)").matcher(title);
    }

    @Test
    public void splitsArtistAndTitleAtFirstHyphenAndStopsAtStar() {
        NamedMatcher m = split("Foo Fighters - Everlong*live");
        assertTrue(m.find());
        // The groups keep the spaces beside the hyphen, because the pattern trims nothing.
        assertEquals("Foo Fighters ", m.group("artist"));
        assertEquals(" Everlong", m.group("title"));
    }

    @Test
    public void titleWithoutHyphenDoesNotMatch() {
        assertFalse(split("Station jingle").find());
    }
}
