/*
 * Represents a regular file on an SMB disk share and exposes its size and byte streams. Each
 * stream getter resolves the share and opens its own file handle, which the returned stream wraps
 * and closes. Each stream also advertises a buffer size capped at 256 KiB and by the server's
 * negotiated read or write limit.
 */
package com.selrevan

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.share.File

import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.EnumSet
import kotlin.math.min

internal class SmbjFile(ctx: SambaContext, path: String): SmbjResource(ctx, path), SambaFile {

    override fun isDirectory(): Boolean {
        return false
    }

    @get:Throws(IOException::class)
    override val length: Long get() {
        // Metadata is cached after the first fetch, or after a directory listing supplied it, so
        // this returns the size known at that time.
        getFileInformation()
        return endOfFile
    }

    @get:Throws(IOException::class)
    override val inputStream: InputStream get() {
        val share = resolveSmbjShare()

        try {
            val f = share.openFile(pathInShare, EnumSet.of(AccessMask.GENERIC_READ),
                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                SMB2CreateDisposition.FILE_OPEN, null)

            // For example, a negotiated maximum read of 8 MiB gives a buffer of 262144 bytes,
            // while 64 KiB gives 65536.
            return IS(f, min(share.treeConnect.negotiatedProtocol.maxReadSize, MAX_STREAM_BUFFER_SIZE))
        } catch (e: SMBApiException) {
            // Only a missing name becomes FileNotFoundException; every other SMB error is rethrown
            // unchanged.
            if (e.status === NtStatus.STATUS_OBJECT_NAME_NOT_FOUND)
                throw FileNotFoundException(pathInShare)

            throw e
        }
    }

    @get:Throws(IOException::class)
    override val outputStream: OutputStream get() {
        val share = resolveSmbjShare()

        // FILE_SUPERSEDE replaces any existing file or creates a new one, so the file starts out
        // empty.
        val f = share.openFile(pathInShare, EnumSet.of(AccessMask.GENERIC_WRITE),
            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), EnumSet.of(SMB2ShareAccess.FILE_SHARE_WRITE),
            SMB2CreateDisposition.FILE_SUPERSEDE, null)

        return OS(f, min(share.treeConnect.negotiatedProtocol.maxWriteSize, MAX_STREAM_BUFFER_SIZE))
    }

    // Input stream that also closes the opened file when it is closed
    private class IS(private val file: File, bufferSize: Int):
        FilterInputStream(file.inputStream), SambaFile.StreamHelper {

        override val optimalBufferSize: Int = bufferSize

        @Throws(IOException::class)
        override fun close() {
            super.close()
            file.close()
        }
    }

    // Writes directly into the opened file at a tracked offset
    private class OS(private val file: File, bufSize: Int): OutputStream(), SambaFile.OutputStreamHelper {
        override val optimalBufferSize: Int = bufSize
        private var dstOffset: Long = 0L

        @Throws(IOException::class)
        override fun write(i: Int) {
            // Single bytes go through the array path, so each one is its own write at the current
            // offset.
            write(byteArrayOf(i.toByte()))
        }

        @Throws(IOException::class)
        override fun write(b: ByteArray, off: Int, len: Int) {
            file.write(b, dstOffset, off, len)
            // Advancing by len keeps consecutive writes contiguous: two writes of 100 bytes land
            // at offsets 0 and 100.
            dstOffset += len
        }

        @Throws(IOException::class)
        override fun close() {
            file.close()
        }

        override fun setDestFileOffset(offset: Long) {
            // Later writes continue from this offset; nothing is sent until the next write.
            dstOffset = offset
        }
    }

    companion object {
        private const val MAX_STREAM_BUFFER_SIZE = 256*1024
    }
}
