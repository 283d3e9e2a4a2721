/*
 * Exposes a ConnectionManager service whose actions answer from a map of connections filled by the
 * constructor. The class annotations declare the service type, its id and its state variables, and
 * the action annotations tie each method's inputs and outputs to those variables.
 * getCurrentConnectionInfo looks one connection up by id, and getCurrentConnectionIDs lists all
 * ids in the map. Lookup failures become a ConnectionManagerException that carries a numbered
 * error code and a readable message.
 */
package org.cynovel.support.connectionmanager;

import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.cynovel.Utils;
import org.cynovel.binding.UpnpAnnotations;
import org.cynovel.model.ServiceReference;
import org.cynovel.model.types.ErrorCode;
import org.cynovel.model.types.UnsignedVariableInteger;
import org.cynovel.model.types.csv.CSV;
import org.cynovel.support.model.ConnectionInfo;
import org.cynovel.support.model.ProtocolInfo;
import org.cynovel.support.model.ProtocolInfos;

/**
 * Annotated ConnectionManager service that reports the connections it was created with.
 */
@UpnpAnnotations.UpnpService(serviceType = @UpnpAnnotations.UpnpServiceType(value = "ConnectionManager"),
        serviceId = @UpnpAnnotations.UpnpServiceId("ConnectionManager"),
        stringConvertibleTypes = {ProtocolInfo.class, ProtocolInfos.class, ServiceReference.class})
@UpnpAnnotations.UpnpStateVariables({
        // The three plain-named variables can send events; every A_ARG_TYPE_ variable sets
        // sendEvents to false and only types action arguments.
        @UpnpAnnotations.UpnpStateVariable(name = "SourceProtocolInfo", datatype = "string"),
        @UpnpAnnotations.UpnpStateVariable(name = "SinkProtocolInfo", datatype = "string"),
        @UpnpAnnotations.UpnpStateVariable(name = "CurrentConnectionIDs", datatype = "string"),
        @UpnpAnnotations.UpnpStateVariable(name = "A_ARG_TYPE_ConnectionStatus", allowedValuesEnum = ConnectionInfo.Status.class, sendEvents = false),
        @UpnpAnnotations.UpnpStateVariable(name = "A_ARG_TYPE_ConnectionManager", datatype = "string", sendEvents = false),
        @UpnpAnnotations.UpnpStateVariable(name = "A_ARG_TYPE_Direction", allowedValuesEnum = ConnectionInfo.Direction.class, sendEvents = false),
        @UpnpAnnotations.UpnpStateVariable(name = "A_ARG_TYPE_ProtocolInfo", datatype = "string", sendEvents = false),
        @UpnpAnnotations.UpnpStateVariable(name = "A_ARG_TYPE_ConnectionID", datatype = "i4", sendEvents = false),
        @UpnpAnnotations.UpnpStateVariable(name = "A_ARG_TYPE_AVTransportID", datatype = "i4", sendEvents = false),
        @UpnpAnnotations.UpnpStateVariable(name = "A_ARG_TYPE_RcsID", datatype = "i4", sendEvents = false)
})
public class ConnectionManagerService {

    protected static final Logger log = Logger.getLogger(ConnectionManagerService.class.getName());

    // Keyed by connection id; the map is concurrent, and the action methods are also synchronized
    // on the service.
    final Map<Integer, ConnectionInfo> activeConnections = new ConcurrentHashMap<>();
    private final PropertyChangeSupport propertyChangeSupport;

    /**
     * Uses the given property change support, or a new one if none is given,
     * and registers the supplied connections as active.
     */
    ConnectionManagerService(PropertyChangeSupport propertyChangeSupport, ProtocolInfos sourceProtocolInfo, ProtocolInfos sinkProtocolInfo, ConnectionInfo... activeConnections) {
        // With no support object given, a new one is made with this service as the event source,
        // so getPropertyChangeSupport never returns null.
        this.propertyChangeSupport = propertyChangeSupport != null ? propertyChangeSupport : new PropertyChangeSupport(this);
        for (ConnectionInfo activeConnection : activeConnections) {
            // Entries are keyed by connectionID, so a later connection with the same id replaces
            // an earlier one.
            this.activeConnections.put(activeConnection.connectionID, activeConnection);
        }
    }

    // Same as the main constructor, but always uses its own new property change support.
    ConnectionManagerService(ProtocolInfos sourceProtocolInfo, ProtocolInfos sinkProtocolInfo, ConnectionInfo... activeConnections) {
        this(null, sourceProtocolInfo, sinkProtocolInfo, activeConnections);
    }


    PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    // Each output argument names a getter, so the fields of the returned ConnectionInfo fill the
    // action's output values.
    @UpnpAnnotations.UpnpAction(out = {
            @UpnpAnnotations.UpnpOutputArgument(name = "RcsID", getterName = "getRcsID"),
            @UpnpAnnotations.UpnpOutputArgument(name = "AVTransportID", getterName = "getAvTransportID"),
            @UpnpAnnotations.UpnpOutputArgument(name = "ProtocolInfo", getterName = "getProtocolInfo"),
            @UpnpAnnotations.UpnpOutputArgument(name = "PeerConnectionManager",
                    stateVariable = "A_ARG_TYPE_ConnectionManager",
                    getterName = "getPeerConnectionManager"),
            @UpnpAnnotations.UpnpOutputArgument(name = "PeerConnectionID",
                    stateVariable = "A_ARG_TYPE_ConnectionID",
                    getterName = "getPeerConnectionID"),
            @UpnpAnnotations.UpnpOutputArgument(name = "Direction", getterName = "getDirection"),
            @UpnpAnnotations.UpnpOutputArgument(name = "Status",
                    stateVariable = "A_ARG_TYPE_ConnectionStatus",
                    getterName = "getConnectionStatus")
    })
    synchronized ConnectionInfo getCurrentConnectionInfo(@UpnpAnnotations.UpnpInputArgument(name = "ConnectionID") int connectionId) throws Utils.ActionException {

        log.fine("Getting connection information of connection ID: " + connectionId);

        ConnectionInfo info = activeConnections.get(connectionId);
        // A null lookup means the id is not in the map, and the caller gets error 706 rather than
        // a null result.
        if (info == null) {
            throw new ConnectionManagerException(
                    ConnectionManagerErrorCode.INVALID_CONNECTION_REFERENCE, "Non-active connection ID: " + connectionId
            );
        }

        return info;
    }


    @UpnpAnnotations.UpnpAction(out = @UpnpAnnotations.UpnpOutputArgument(name = "ConnectionIDs"))
    synchronized CSV<UnsignedVariableInteger.UnsignedIntegerFourBytes> getCurrentConnectionIDs() {

        // Starts empty, so an empty map yields an empty list of ids.
        CSV<UnsignedVariableInteger.UnsignedIntegerFourBytes> csv = new CSV.CSVUnsignedIntegerFourBytes();
        // The key set of a concurrent map has no defined order, so the ids can come back in any
        // order.
        for (Integer connectionID : activeConnections.keySet()) {
            csv.add(new UnsignedVariableInteger.UnsignedIntegerFourBytes(connectionID.intValue()));
        }

        log.fine("Returning current connection IDs: " + csv.size());

        return csv;
    }

    @UpnpAnnotations.UpnpAction(out = {
            @UpnpAnnotations.UpnpOutputArgument(name = "Source",
                    stateVariable = "SourceProtocolInfo",
                    getterName = "getSourceProtocolInfo"),
            @UpnpAnnotations.UpnpOutputArgument(name = "Sink",
                    stateVariable = "SinkProtocolInfo",
                    getterName = "getSinkProtocolInfo")})
    synchronized public void getProtocolInfo() throws Utils.ActionException {
    }

    // Lets ConnectionManager failures travel as the action exception the action methods declare.
    static class ConnectionManagerException extends Utils.ActionException {

        private static final long serialVersionUID = 1L;

        /**
         * Passes a generic error code and message through unchanged.
         */
        ConnectionManagerException(ErrorCode errorCode, String message) {
            super(errorCode, message);
        }

        ConnectionManagerException(ConnectionManagerErrorCode errorCode, String message) {
            // Joins the enum's description and the detail, e.g. 706 with "Non-active connection
            // ID: 5" gives "Not a valid connection established by this service. Non-active
            // connection ID: 5." and the code 706.
            super(errorCode.code, errorCode.description + ". " + message + ".");
        }
    }

    // Error codes 701 to 707, each with a fixed description used as the start of the exception
    // message.
    private enum ConnectionManagerErrorCode {

        INCOMPATIBLE_PROTOCOL_INFO(
                701, "The connection cannot be established because the protocol info parameter is incompatible"
        ),
        INCOMPATIBLE_DIRECTIONS(
                702, "The connection cannot be established because the directions of the involved ConnectionManagers (source/sink) are incompatible"
        ),
        INSUFFICIENT_NETWORK_RESOURCES(
                703, "The connection cannot be established because there are insufficient network resources"
        ),
        LOCAL_RESTRICTIONS(704, "The connection cannot be established because of local restrictions in the device"),
        ACCESS_DENIED(705, "The connection cannot be established because the client is not permitted."),
        INVALID_CONNECTION_REFERENCE(706, "Not a valid connection established by this service"),
        NOT_IN_NETWORK(
                707, "The connection cannot be established because the ConnectionManagers are not part of the same physical network."
        );

        final int code;
        final String description;

        ConnectionManagerErrorCode(int code, String description) {
            this.code = code;
            this.description = description;
        }
    }
}
