// Stand-in for the jcifs client (jcifs.smb): reads an SmbFile from its start, through smbj.
package jcifs.smb;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

public class SmbFileInputStream extends InputStream {
    private final File file;
    private final int readBufferSize;
    private long offset;

    public SmbFileInputStream(SmbFile sf) throws IOException {
        try {
            DiskShare share = sf.diskShare();
            file = share.openFile(sf.getPathInShare(), EnumSet.of(AccessMask.GENERIC_READ), null,
                    EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null);
            readBufferSize = Math.min(share.getTreeConnect().getNegotiatedProtocol().getMaxReadSize(), 0x10000);
        } catch (SMBRuntimeException e) {
            throw SmbFile.error(e);
        }
    }

    protected int getReadBufferSize() {
        return readBufferSize;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        try {
            // Makes one request of at most readBufferSize bytes, so large reads return short;
            // jcifs instead loops over chunks until len is filled or a chunk comes short.
            int n = file.read(b, offset, off, Math.min(len, readBufferSize));
            if (n > 0)
                offset += n;
            return n <= 0 ? -1 : n;
        } catch (SMBRuntimeException e) {
            throw SmbFile.error(e);
        }
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
