/*
 * Builds ContentDirectory Browse and Search requests as action invocations and turns their
 * responses into parsed DIDL content. Each public constructor fills the action's inputs, with
 * defaults for the filter, the start index and the result count. When the call succeeds, the
 * shared base class reads the output values into a BrowseResult. It then either parses the Result
 * XML or uses empty content, and hands it to the subclass's received method. A parse error is
 * reported through failure instead, and received is then skipped.
 */
package org.cynovel.support.contentdirectory;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.cynovel.UpnpService;
import org.cynovel.Utils;
import org.cynovel.model.action.ActionInvocation;
import org.cynovel.model.meta.Service;
import org.cynovel.model.types.UnsignedVariableInteger;
import org.cynovel.support.model.SortCriterion;

public class ContentDirectoryCallbacks {

    public static final String CAPS_WILDCARD = "*";

    abstract public static class DlnaSearch extends DlnaBrowseSearch {

        public DlnaSearch(UpnpService upnpService,
                          Service cds,
                          String containerId,
                          String searchCriteria) {
            // Defaults to the wildcard filter, index 0 and a count of -1, which means the default
            // maximum.
            this(upnpService, cds, containerId, searchCriteria, CAPS_WILDCARD, 0, -1);
        }

        DlnaSearch(UpnpService upnpService,
                   Service cds,
                   String containerId,
                   String searchCriteria,
                   String filter,
                   int firstResult, int maxResults,
                   SortCriterion... orderBy) {
            super(upnpService, cds, "Search");

            setInput("ContainerID", containerId);
            setInput("SearchCriteria", searchCriteria);
            setInput(ARG_FILTER, filter);
            setInput(ARG_STARTING_INDEX, new UnsignedVariableInteger.UnsignedIntegerFourBytes(firstResult));
            // -1 is swapped for getDefaultMaxResults (999 unless a subclass overrides it), while
            // 20 is sent as 20. An override is called during construction, so it must not rely on
            // subclass fields.
            setInput(ARG_REQUESTED_COUNT, new UnsignedVariableInteger.UnsignedIntegerFourBytes(maxResults == -1 ? getDefaultMaxResults() : maxResults));
            setInput(ARG_SORT_CRITERIA, SortCriterion.toString(orderBy));
        }

    }

    abstract public static class DlnaBrowse extends DlnaBrowseSearch {

        public DlnaBrowse(UpnpService upnpService,
                          Service cds,
                          String objectID,
                          BrowseFlag flag) {
            // Same defaults as the short Search constructor: wildcard filter, start at 0, default
            // maximum count.
            this(upnpService, cds, objectID, flag, CAPS_WILDCARD, 0, -1);
        }

        public DlnaBrowse(UpnpService upnpService,
                          Service cds,
                          String objectID,
                          BrowseFlag flag,
                          String filter,
                          int firstResult, int maxResults,
                          SortCriterion... orderBy) {
            super(upnpService, cds, "Browse");

            setInput("ObjectID", objectID);
            // Sends the protocol string, such as "BrowseDirectChildren", not the enum constant
            // name.
            setInput("BrowseFlag", flag.toString());
            setInput(ARG_FILTER, filter);
            setInput(ARG_STARTING_INDEX, new UnsignedVariableInteger.UnsignedIntegerFourBytes(firstResult));
            setInput(ARG_REQUESTED_COUNT, new UnsignedVariableInteger.UnsignedIntegerFourBytes(maxResults == -1 ? getDefaultMaxResults() : maxResults));
            setInput(ARG_SORT_CRITERIA, SortCriterion.toString(orderBy));
        }

        /**
         * Whether to only read metadata or the object's children.
         */
        public enum BrowseFlag {

            METADATA("BrowseMetadata"),
            DIRECT_CHILDREN("BrowseDirectChildren");

            private final String name;

            BrowseFlag(String protocolString) {
                this.name = protocolString;
            }

            @Override
            public String toString() {
                return name;
            }

            /**
             * Matches on the protocol string, not the constant name: "BrowseMetadata" returns
             * METADATA, while "METADATA" or null returns null.
             */
            public static BrowseFlag valueOrNullOf(String s) {
                for (BrowseFlag browseFlag : values()) {
                    if (browseFlag.name.equals(s)) {
                        return browseFlag;
                    }
                }
                return null;
            }
        }

    }

    /**
     * Holds the argument names and the success handling that Browse and Search share; subclasses
     * only add inputs and implement received.
     */
    private static abstract class DlnaBrowseSearch extends ActionInvocation {

        final static String ARG_STARTING_INDEX = "StartingIndex";
        final static String ARG_REQUESTED_COUNT = "RequestedCount";
        final static String ARG_FILTER = "Filter";
        final static String ARG_SORT_CRITERIA = "SortCriteria";

        DlnaBrowseSearch(UpnpService upnpService, Service service, String actionName) {
            super(upnpService, service, actionName);
        }

        protected int getDefaultMaxResults() {
            return 999;
        }

        @Override
        final protected void success() {
            // May be null or empty when the response has no Result output.
            String resultXML = getOutputString("Result");

            BrowseResult br = new BrowseResult(resultXML,
                                               (UnsignedVariableInteger.UnsignedIntegerFourBytes) getOutputValue("NumberReturned"),
                                               (UnsignedVariableInteger.UnsignedIntegerFourBytes) getOutputValue("TotalMatches"),
                                               (UnsignedVariableInteger.UnsignedIntegerFourBytes) getOutputValue("UpdateID"));

            DIDLParser.DIDLContent didl;
            // A count of zero (including a missing NumberReturned, which BrowseResult turns into
            // 0) or empty XML skips parsing and gives empty content.
            if (br.count <= 0 || TextUtils.isEmpty(resultXML)) {
                didl = new DIDLParser.DIDLContent();
            } else {

                try {
                    // Lenient parsing, no strict error handling
                    didl = DIDLParser.parse(resultXML, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failure is recorded before failure is called, and the return keeps
                    // received from running on a failed parse.
                    setFailure(new Utils.ActionException("Can't parse DIDL XML response: " + e.getMessage(), e));
                    failure(null);
                    return;
                }
            }
            // The content given here is never null, but the raw XML can be null or empty.
            received(didl, resultXML);
        }

        protected abstract void received(@NonNull DIDLParser.DIDLContent didl, @Nullable String result);
    }

    public static class BrowseResult {

        final public String result;
        final long count;
        final long totalMatches;
        final long containerUpdateID;

        BrowseResult(String result, UnsignedVariableInteger.UnsignedIntegerFourBytes count, UnsignedVariableInteger.UnsignedIntegerFourBytes totalMatches, UnsignedVariableInteger.UnsignedIntegerFourBytes containerUpdateID) {
            this.result = result;

            // A missing output value becomes 0 instead of throwing, so success can always test
            // count.
            this.count = count != null ? count.getValue() : 0;
            this.totalMatches = totalMatches != null ? totalMatches.getValue() : 0;
            this.containerUpdateID = containerUpdateID != null ? containerUpdateID.getValue() : 0;
        }

    }
}
