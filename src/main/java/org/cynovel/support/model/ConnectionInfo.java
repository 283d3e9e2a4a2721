/*
 * Holds the values that GetCurrentConnectionInfo reports for one connection; every field is set
 * once by the constructor and never changed, with connectionID read as a public field and the rest
 * through getters.
 */
package org.cynovel.support.model;

import org.cynovel.model.ServiceReference;

/**
 * A connection of a ConnectionManager, with what GetCurrentConnectionInfo returns for it.
 */
public class ConnectionInfo {

    public enum Status {
        OK,
        ContentFormatMismatch,
        InsufficientBandwidth,
        UnreliableChannel,
        Unknown
    }

    public enum Direction {
        Output,
        Input
    }

    final public int connectionID;
    /**
     * rcsID, avTransportID and peerConnectionID are stored as given; nothing here checks their
     * range, so -1 or any other number is kept unchanged.
     */
    final int rcsID;
    final int avTransportID;
    final ProtocolInfo protocolInfo;
    /**
     * The peer's ConnectionManager service as the caller passes it, null included, since the
     * constructor does no checks.
     */
    final ServiceReference peerConnectionManager;
    final int peerConnectionID;
    final Direction direction;
    final Status connectionStatus;

    public ConnectionInfo(int connectionID, int rcsID, int avTransportID, ProtocolInfo protocolInfo,
                          ServiceReference peerConnectionManager, int peerConnectionID, Direction direction,
                          Status connectionStatus) {
        this.connectionID = connectionID;
        this.rcsID = rcsID;
        this.avTransportID = avTransportID;
        this.protocolInfo = protocolInfo;
        this.peerConnectionManager = peerConnectionManager;
        this.peerConnectionID = peerConnectionID;
        this.direction = direction;
        this.connectionStatus = connectionStatus;
    }

    public int getRcsID() {
        return rcsID;
    }

    public int getAvTransportID() {
        return avTransportID;
    }

    public ProtocolInfo getProtocolInfo() {
        return protocolInfo;
    }

    public ServiceReference getPeerConnectionManager() {
        return peerConnectionManager;
    }

    public int getPeerConnectionID() {
        return peerConnectionID;
    }

    public Direction getDirection() {
        return direction;
    }

    public Status getConnectionStatus() {
        return connectionStatus;
    }
}
