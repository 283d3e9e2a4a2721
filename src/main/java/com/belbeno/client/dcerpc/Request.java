package com.belbeno.client.dcerpc;

import java.util.EnumSet;

/**
 * Base class for all DCERPC Requests.
 */
abstract class Request<T extends Response> extends Header.RPCRequest<T> {

    Request(short op) {
        super(PDUType.REQUEST, EnumSet.of(PFCFlag.FIRST_FRAGMENT, PFCFlag.LAST_FRAGMENT));
        putInt(0);   // AllocHint
        putShort((short) 0);  // No context defined
        putShort(op);
    }

    @Override
    public byte[] marshal(int callID) {
        // Overwrites the zero AllocHint put by the constructor, once the full body length is
        // known.
        putInt(LENGTH, byteCount()); // AllocHint
        return super.marshal(callID);
    }
}
