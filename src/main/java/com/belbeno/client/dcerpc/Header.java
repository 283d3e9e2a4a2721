package com.belbeno.client.dcerpc;

import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.transport.TransportException;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

/**
 * DCE-RPC connection-oriented common header: version 5.0, PDU type, flags, data representation
 * (little-endian, ASCII, IEEE), fragment length, auth length and call ID, 16 bytes in all. Bodies are
 * NDR, aligned relative to the start of the PDU (the stub starts at a multiple of 8).
 */
class Header {
    static final int LENGTH = 16;

    /**
     * A PDU to send; its body is built with the put methods after the space kept for the header.
     */
    abstract static class RPCRequest<T extends RPCResponse> extends Header {
        private final PDUType type;
        private final EnumSet<PFCFlag> flags;
        private byte[] data = new byte[256];
        private int pos = LENGTH;

        RPCRequest(PDUType type, EnumSet<PFCFlag> flags) {
            this.type = type;
            this.flags = flags;
        }

        private void ensure(int n) {
            if (pos + n > data.length)
                data = Arrays.copyOf(data, Math.max(2 * data.length, pos + n));
        }

        void putByte(int b) {
            ensure(1);
            data[pos++] = (byte) b;
        }

        void putShort(short s) {
            putByte(s);
            putByte(s >> 8);
        }

        void putInt(int i) {
            ensure(4);
            putInt(pos, i);
            pos += 4;
        }

        void putInt(int index, int i) {
            for (int k = 0; k < 4; k++)
                data[index + k] = (byte) (i >> (8 * k));
        }

        void align(int n) {
            while (pos % n != 0)
                putByte(0);
        }

        /** A UUID in its NDR form: the first three fields little-endian, the rest as written. */
        void putUUID(String uuid) {
            String h = uuid.replace("-", "");
            putInt((int) Long.parseLong(h.substring(0, 8), 16));
            putShort((short) Integer.parseInt(h.substring(8, 12), 16));
            putShort((short) Integer.parseInt(h.substring(12, 16), 16));
            for (int k = 16; k < 32; k += 2)
                putByte(Integer.parseInt(h.substring(k, k + 2), 16));
        }

        /** Bytes of the body, after the common header. */
        int byteCount() {
            return pos - LENGTH;
        }

        public byte[] marshal(int callID) {
            data[0] = 5;    // version
            data[1] = 0;    // minor version
            data[2] = (byte) type.getValue();
            data[3] = (byte) EnumWithValue.EnumUtils.toLong(flags);
            putInt(4, 0x10);    // data representation: little-endian, ASCII, IEEE floats
            data[8] = (byte) pos;
            data[9] = (byte) (pos >> 8);
            data[10] = data[11] = 0;    // no auth
            putInt(12, callID);
            return Arrays.copyOf(data, pos);
        }

        /**
         * Checks that the reply answers this call (a fault or a refused bind becomes an exception),
         * then parses it.
         */
        public T unmarshal(byte[] bytes, int callID) throws IOException {
            ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (bytes.length < LENGTH)
                throw new TransportException("DCE-RPC reply too short: " + bytes.length);
            if (bb.getInt(12) != callID)
                throw new TransportException(String.format(Locale.US, "Reply for call %d, expected %d", bb.getInt(12), callID));
            if (bytes[2] == PDUType.FAULT.getValue() && bytes.length >= 28)
                throw new TransportException(String.format(Locale.US, "DCE-RPC fault 0x%08x", bb.getInt(24)));
            if ((bytes[3] & PFCFlag.LAST_FRAGMENT.getValue()) == 0)
                throw new TransportException("DCE-RPC reply in several fragments: only single ones are read");
            PDUType expected = type == PDUType.BIND ? PDUType.BIND_ACK : PDUType.RESPONSE;
            if (bytes[2] != expected.getValue())
                throw new TransportException(String.format(Locale.US, "Unexpected PDU type %d", bytes[2]));
            try {
                return parse(bb);
            } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
                throw new TransportException(e);
            }
        }

        abstract T parse(ByteBuffer packet) throws IOException;
    }

    /**
     * A received PDU, read from just after its common header.
     */
    abstract static class RPCResponse extends Header {
        private final ByteBuffer packet;
        private final int fragmentLength;

        RPCResponse(ByteBuffer packet) throws TransportException {
            this.packet = packet.order(ByteOrder.LITTLE_ENDIAN);
            if ((packet.get(4) & 0xf0) != 0x10)
                throw new TransportException("Only little-endian replies are read");
            fragmentLength = packet.getShort(8) & 0xffff;
            if (fragmentLength > packet.limit())
                throw new TransportException(String.format(Locale.US, "Fragment length %d > %d bytes received", fragmentLength, packet.limit()));
            packet.position(LENGTH);
        }

        int getFragmentLength() {
            return fragmentLength;
        }

        void skipBytes(int n) {
            packet.position(packet.position() + n);
        }

        void align(int n) {
            while (packet.position() % n != 0)
                packet.get();
        }

        int readShort() {
            return packet.getShort() & 0xffff;
        }

        int readInt() {
            align(4);
            return packet.getInt();
        }

        int position() {
            return packet.position();
        }

        void position(int p) {
            packet.position(p);
        }

        /** An NDR conformant varying string of UTF-16 units, its terminating zero dropped. */
        String readString() {
            readInt();  // maximum count
            skipBytes(4);   // offset
            int count = readInt();
            byte[] b = new byte[2 * count];
            packet.get(b);
            String s = new String(b, StandardCharsets.UTF_16LE);
            return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
        }
    }
}
