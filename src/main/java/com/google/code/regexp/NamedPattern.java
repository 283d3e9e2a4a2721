/*
 * Removes each named-group opener "(?<name>" from a pattern, compiles what is left with
 * java.util.regex, and keeps the names in the order they appear. matcher() hands this object and
 * the input to NamedMatcher.
 */
package com.google.code.regexp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamedPattern {
    private static final Pattern NAMED_GROUP_PATTERN = Pattern.compile("\\(\\?<(\\w+)>");

    final Pattern pattern;
    final List<String> groupNames= new ArrayList<String>();

    private NamedPattern(String namedPattern, int flags) {
        Matcher matcher = NAMED_GROUP_PATTERN.matcher(namedPattern);
        // Each "(?<name>" becomes a plain "(", so "(?<year>\d+)" compiles as "(\d+)" and the name
        // survives only in groupNames.
        pattern = Pattern.compile(matcher.replaceAll("("), flags);
        // Rewinds the matcher after replaceAll so the name scan starts again from the beginning.
        matcher.reset();
        while (matcher.find()) {
            groupNames.add(matcher.group(1));
        }
    }

    public static NamedPattern compile(String namedPattern) {
        return compile(namedPattern, 0);
    }

    public static NamedPattern compile(String namedPattern, int flags) {
        return new NamedPattern(namedPattern, flags);
    }

    public NamedMatcher matcher(CharSequence str) {
        return new NamedMatcher(this, str);
    }
}
