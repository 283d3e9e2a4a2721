package com.belbeno.client.dcerpc;

import com.hierynomus.smbj.transport.TransportException;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Base class for all DCERPC Responses.
 */
abstract class Response extends Header.RPCResponse {
    Response(ByteBuffer packet) throws TransportException {
        super(packet);
        // 24 bytes is the 16-byte common header plus the 8 bytes skipped below.
        if (24 > getFragmentLength())
            throw new TransportException(String.format(Locale.US, "Response packet length invalid: %d > %d", 24, getFragmentLength()));

        skipBytes(8); // AllocHint (4 bytes) / Context (2 bytes) / cancel count (1 byte) / reserved (1 byte)
    }
}
