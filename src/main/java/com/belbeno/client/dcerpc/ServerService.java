package com.belbeno.client.dcerpc;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ImpersonationLevel;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.NamedPipe;
import com.hierynomus.smbj.share.PipeShare;
import com.hierynomus.smbj.transport.TransportException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * The server service (srvsvc, MS-SRVS) reached over the IPC$ named pipe of an SMB session: binds to
 * it and enumerates the server's shares with NetrShareEnum at level 1.
 */
public class ServerService {
    private static final String SRVSVC_UUID = "4b324fc8-1670-01d3-1278-5a47bf6ee188";
    private static final String NDR_UUID = "8a885d04-1ceb-11c9-9fe8-08002b104860";
    private static final short NETR_SHARE_ENUM = 15;
    private static final int MAX_FRAGMENT = 0xfff8;

    private final Session session;

    public ServerService(Session session) {
        this.session = session;
    }

    /**
     * Name and type of one share; the type is an STYPE value (0 disk, 1 printer, 3 IPC), its high
     * bit set for special shares such as IPC$.
     */
    public static class NetShareInfo {
        public final String name;
        public final int type;

        NetShareInfo(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    public List<NetShareInfo> getShares() throws IOException {
        PipeShare ipc = (PipeShare) session.connectShare("IPC$");
        try (NamedPipe pipe = ipc.open("srvsvc", SMB2ImpersonationLevel.Impersonation,
                EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_WRITE_DATA), null,
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
                SMB2CreateDisposition.FILE_OPEN, null)) {
            SMBTransport transport = new SMBTransport(pipe);
            transport.transact(new Bind());
            return transport.transact(new NetShareEnum()).shares;
        }
    }

    /** Bind to srvsvc 3.0 in one presentation context (ID 0) with the NDR transfer syntax. */
    private static class Bind extends Header.RPCRequest<BindAck> {
        Bind() {
            super(PDUType.BIND, EnumSet.of(PFCFlag.FIRST_FRAGMENT, PFCFlag.LAST_FRAGMENT));
            putShort((short) MAX_FRAGMENT);  // max transmit fragment
            putShort((short) MAX_FRAGMENT);  // max receive fragment
            putInt(0);  // new association group
            putByte(1); // one context
            putByte(0);
            putShort((short) 0);
            putShort((short) 0);    // context ID
            putByte(1); // one transfer syntax
            putByte(0);
            putUUID(SRVSVC_UUID);
            putInt(3);  // version 3.0
            putUUID(NDR_UUID);
            putInt(2);  // version 2
        }

        @Override
        BindAck parse(ByteBuffer packet) throws IOException {
            return new BindAck(packet);
        }
    }

    private static class BindAck extends Header.RPCResponse {
        BindAck(ByteBuffer packet) throws IOException {
            super(packet);
            skipBytes(8);   // max fragments, association group
            skipBytes(readShort()); // secondary address
            align(4);
            skipBytes(4);   // result count, reserved
            int result = readShort();
            if (result != 0)
                throw new TransportException(String.format(Locale.US, "srvsvc bind refused: result %d, reason %d", result, readShort()));
        }
    }

    /** NetrShareEnum(ServerName = null, InfoStruct = level 1 with an empty container, no size limit, resume 0). */
    private static class NetShareEnum extends Request<NetShareEnumResponse> {
        NetShareEnum() {
            super(NETR_SHARE_ENUM);
            putInt(0);  // ServerName: null pointer
            putInt(1);  // Level
            putInt(1);  // union switch
            putInt(0x20000);    // pointer to the container
            putInt(0);  // EntriesRead
            putInt(0);  // Buffer: null pointer
            putInt(-1); // PreferedMaximumLength
            putInt(0x20004);    // pointer to ResumeHandle
            putInt(0);
        }

        @Override
        NetShareEnumResponse parse(ByteBuffer packet) throws IOException {
            return new NetShareEnumResponse(packet);
        }
    }

    private static class NetShareEnumResponse extends Response {
        final List<NetShareInfo> shares = new ArrayList<>();

        NetShareEnumResponse(ByteBuffer packet) throws IOException {
            super(packet);
            int end = getFragmentLength();
            position(end - 4);
            int status = readInt();
            if (status != 0)
                throw new TransportException(String.format(Locale.US, "NetrShareEnum failed: 0x%08x", status));
            position(24);
            if (readInt() != 1)
                throw new TransportException("NetrShareEnum answered another level");
            skipBytes(4);   // union switch
            if (readInt() == 0 || readInt() == 0 || readInt() == 0)  // container, entries, buffer pointers
                return;
            int count = readInt();  // array size
            int[] types = new int[count];
            boolean[] remarks = new boolean[count];
            for (int i = 0; i < count; i++) {
                readInt();  // name pointer
                types[i] = readInt();
                remarks[i] = readInt() != 0;
            }
            for (int i = 0; i < count; i++) {
                shares.add(new NetShareInfo(readString(), types[i]));
                if (remarks[i])
                    readString();
            }
        }
    }
}
