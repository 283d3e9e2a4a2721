// Stand-in for the jcifs client (jcifs.smb): writes an SmbFile, made anew, from its file pointer on,
// through smbj.
package jcifs.smb;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;

public class SmbFileOutputStream extends OutputStream {
    private final SmbFile sf;
    private final File file;
    private final int writeBufferSize;
    private long filePointer;

    public SmbFileOutputStream(SmbFile sf) throws IOException {
        this.sf = sf;
        try {
            DiskShare share = sf.diskShare();
            file = share.openFile(sf.getPathInShare(), EnumSet.of(AccessMask.GENERIC_WRITE), null,
                    EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
            writeBufferSize = Math.min(share.getTreeConnect().getNegotiatedProtocol().getMaxWriteSize(), 0x10000);
        } catch (SMBRuntimeException e) {
            throw SmbFile.error(e);
        }
    }

    protected int getWriteBufferSize() {
        return writeBufferSize;
    }

    /** Where the next write lands in the file. */
    protected void setFilePointer(long pointer) {
        filePointer = pointer;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            // Hands all len bytes to smbj in one call and leaves writeBufferSize only reported,
            // whereas jcifs splits each write into chunks of its own write size.
            file.write(b, filePointer, off, len);
        } catch (SMBRuntimeException e) {
            throw SmbFile.error(e);
        }
        filePointer += len;
    }

    @Override
    public void close() throws IOException {
        file.close();
        sf.changed();
    }
}
