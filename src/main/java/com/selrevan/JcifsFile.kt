/*
 * Serves a file over jcifs: it reads the length and opens streams through the SmbFile inherited
 * from JcifsResource. Each access to inputStream or outputStream opens a new jcifs stream, wrapped
 * so callers can read the buffer size it suggests.
 */
package com.selrevan

import java.io.InputStream
import java.io.OutputStream

import jcifs.smb.SmbFile
import jcifs.smb.SmbFileInputStream
import jcifs.smb.SmbFileOutputStream

internal class JcifsFile : JcifsResource, SambaFile {

    constructor(ctx: SambaContext, path: String, sf: SmbFile?) : super(ctx, path, sf)

    /**
     * Answered without a network call, unlike the inherited version.
     */
    override fun isDirectory(): Boolean {
        return false
    }

    override val length: Long
        get() = smbFile.length()

    override val inputStream: InputStream
        get() {
            return IS(smbFile)
        }

    override val outputStream: OutputStream
        get() = OS(smbFile)

    private class IS(file: SmbFile) : SmbFileInputStream(file), SambaFile.StreamHelper {
        // The size is taken from the stream's own readBufferSize, as OS does with writeBufferSize.
        override val optimalBufferSize: Int = readBufferSize
    }

    private class OS(file: SmbFile) : SmbFileOutputStream(file), SambaFile.OutputStreamHelper {
        override val optimalBufferSize: Int = writeBufferSize

        override fun setDestFileOffset(offset: Long) {
            // Moves the write position so later writes land at that byte offset in the file.
            setFilePointer(offset)
        }
    }
}
