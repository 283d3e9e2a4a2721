/*
 * Sends each DCE-RPC request over an SMB named pipe. The request is marshalled with a fresh call
 * ID, the pipe's transact exchange returns the reply bytes, and the request unmarshals them using
 * that same ID.
 */
package com.belbeno.client.dcerpc;

import com.hierynomus.smbj.share.NamedPipe;

import java.io.IOException;

/**
 * Sends DCERPC requests over an SMB named pipe.
 */
final class SMBTransport {

    private int callID;
    private final NamedPipe namedPipe;

    SMBTransport(NamedPipe namedPipe) {
        this.callID = 1;
        this.namedPipe = namedPipe;
    }

    public <T extends Header.RPCResponse> T transact(Header.RPCRequest<T> request) throws IOException {
        // The post-increment hands out IDs 1, 2, 3, … in call order.
        int callID = this.callID++;
        byte[] requestBytes = request.marshal(callID);
        byte[] responseBytes = namedPipe.transact(requestBytes);
        return request.unmarshal(responseBytes, callID);
    }
}
