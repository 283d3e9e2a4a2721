package com.belbeno.client.dcerpc;

import com.hierynomus.protocol.commons.EnumWithValue;

/**
 * DCE-RPC connection-oriented PDU types (the PTYPE byte of the common header).
 */
enum PDUType implements EnumWithValue {
    REQUEST(0),
    RESPONSE(2),
    FAULT(3),
    BIND(11),
    BIND_ACK(12),
    BIND_NAK(13);

    private final int value;

    PDUType(int value) {
        this.value = value;
    }

    @Override
    public long getValue() {
        return value;
    }
}
