/*
 * Each DCE-RPC packet flag constant carries a distinct single-bit value, which getValue returns
 * widened to long as EnumWithValue requires, so sets of flags can become bit masks.
 */
package com.belbeno.client.dcerpc;

import com.hierynomus.protocol.commons.EnumWithValue;

/**
 * DCE-RPC Packet Flags.
 */
enum PFCFlag implements EnumWithValue {
    FIRST_FRAGMENT(0x01),
    LAST_FRAGMENT(0x02),
    PENDING_CANCEL(0x04),
    CONCURRENT_MULTIPLEXING(0x10),
    DID_NOT_EXECUTE(0x20),
    MAYBE(0x40),
    OBJECT_UUID(0x80);

    private final int value;

    PFCFlag(int value) {
        this.value = value;
    }

    @Override
    public long getValue() {
        return value;
    }
}
