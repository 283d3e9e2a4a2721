/*
 * Holds ProtocolInfo objects parsed from a comma-separated string, and toString joins them back
 * into a comma-separated list.
 */
package org.cynovel.support.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.cynovel.Utils;

/**
 * Collection of ProtocolInfos convertible to and from a comma-separated list, like in a SOAP message.
 */
public class ProtocolInfos {

    private final List<ProtocolInfo> list = new ArrayList<>();

    public ProtocolInfos() {
    }

    public ProtocolInfos(String commaSeparatedElements) throws Utils.InvalidValueException {
        String[] elements = Utils.fromCommaSeparatedList(commaSeparatedElements);
        // When the splitter returns null, the list stays empty; otherwise each element becomes one
        // ProtocolInfo, in input order.
        if (elements != null) {
            for (String element : elements)
                getList().add(new ProtocolInfo(element));
        }
    }

    /**
     * Returns the backing list itself, so callers' additions show up in toString.
     */
    public Collection<ProtocolInfo> getList() {
        return list;
    }

    @Override
    public String toString() {
        return Utils.toCommaSeparatedList(getList().toArray(new ProtocolInfo[getList().size()]));
    }
}
