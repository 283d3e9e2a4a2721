package com.google.code.regexp;

import java.util.regex.Matcher;

public class NamedMatcher {
    private final NamedPattern namedPattern;
    private final Matcher matcher;

    NamedMatcher(NamedPattern namedPattern, CharSequence str) {
        this.namedPattern = namedPattern;
        this.matcher = namedPattern.pattern.matcher(str);
    }

    public boolean find() {
        return matcher.find();
    }

    public String group(String groupName) {
        int index = namedPattern.groupNames.indexOf(groupName);
        if (index < 0)
            throw new IndexOutOfBoundsException("No group with name <" + groupName + ">");
        return matcher.group(index + 1);
    }
}
