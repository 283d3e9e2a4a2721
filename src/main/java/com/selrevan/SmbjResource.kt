/*
 * Base for SMB entries, holding the share resolution and a lazily loaded metadata cache used by
 * SmbjDir and SmbjFile. Every operation resolves the disk share for the path, opens a short-lived
 * handle with the access it needs and closes it when done. Change time, attribute bits and size
 * are fetched once through getFileInformation, or set directly by setFileInformation from a
 * directory listing. They then serve isDirectory, isHidden, lastModified and length.
 */
package com.selrevan

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msdtyp.FileTime
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.msfscc.fileinformation.FileBasicInformation
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.protocol.commons.EnumWithValue
import com.hierynomus.smbj.share.DiskEntry
import com.hierynomus.smbj.share.DiskShare

import java.io.IOException
import java.util.EnumSet

internal open class SmbjResource(ctx: SambaContext, path: String): ResourceBase(ctx, path) {
    /**
     * These cached values are meaningful only once hasFileInfo is true; fileAttributes holds the
     * raw attribute bit mask.
     */
    protected var changeTime: FileTime? = null
    protected var fileAttributes: Long = 0
    protected var endOfFile: Long = 0
    private var hasFileInfo = false

    @Throws(IOException::class)
    protected fun resolveSmbjShare(): DiskShare {
        if (path.isEmpty()) {
            throw IOException("Root entry has no share")
        }

        // The share is connected on every call, and the session is dereferenced with !! after
        // ensureConnected.
        context.ensureConnected()

        val shareName = shareName
        val sh = context.smbv2Session!!.connectShare(shareName)

        // Only disk shares support the file operations used here; any other kind of share ends in
        // an IOException.
        if (sh !is DiskShare)
            throw IOException("Not a disk share: $shareName")

        return sh
    }

    @Throws(IOException::class)
    private fun openDiskEntry(access: Set<AccessMask> = EnumSet.of(AccessMask.GENERIC_READ),
               shareAccesses: Set<SMB2ShareAccess> = EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ)): DiskEntry {
        return resolveSmbjShare().open(pathInShare, access,
            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), shareAccesses,
            SMB2CreateDisposition.FILE_OPEN, null)
    }

    fun setFileInformation(changeTime: FileTime?, fileAttributes: Long, endOfFile: Long) {
        this.changeTime = changeTime
        this.fileAttributes = fileAttributes
        this.endOfFile = endOfFile
        this.hasFileInfo = true
    }

    @Synchronized
    protected fun getFileInformation() {
        // The flag is only ever set to true, so later calls reuse the cache, including the
        // fallback values recorded after a failure.
        if (!hasFileInfo) {
            if (isShare) {
                // A share is treated as a directory without further metadata
                setFileInformation(null, FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value, 0L)
            } else {
                try {
                    openDiskEntry().use { entry ->
                        val fi = entry.fileInformation
                        setFileInformation(fi.basicInformation.changeTime,
                            fi.basicInformation.fileAttributes, fi.standardInformation.endOfFile)
                    }
                } catch (e: Exception) {
                    // Entry could not be opened; treat it as having no attributes
                    setFileInformation(null, 0L, 0L)
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun isDirectory(): Boolean {
        getFileInformation()
        return EnumWithValue.EnumUtils.isSet(fileAttributes, FileAttributes.FILE_ATTRIBUTE_DIRECTORY)
    }

    @Throws(IOException::class)
    override fun isHidden(): Boolean {
        getFileInformation()
        // Shares whose path ends in a dollar sign also count as hidden, for example "data$".
        return EnumWithValue.EnumUtils.isSet(fileAttributes, FileAttributes.FILE_ATTRIBUTE_HIDDEN) ||
                (isShare && path.endsWith("$"))
    }

    override fun exists(): Boolean {
        try {
            // The entry exists if it can be opened
            openDiskEntry().use { }
            return true
        } catch (e: Exception) {}

        return false
    }

    override fun lastModified(): Long {
        getFileInformation()
        // Without a change time, as for shares or entries that could not be opened, this returns
        // 0.
        return changeTime?.toEpochMillis() ?: 0L
    }

    @Throws(IOException::class)
    override fun moveTo(newPath: String) {
        checkMoveValid(newPath)

        // DELETE access is needed for the rename, and the false argument asks the server not to
        // replace an existing target.
        openDiskEntry(EnumSet.of(AccessMask.DELETE), SMB2ShareAccess.ALL).use { entry ->
            entry.rename(getPathInShare(newPath), false)
        }
    }

    @Throws(IOException::class)
    override fun delete() {
        openDiskEntry(EnumSet.of(AccessMask.DELETE), SMB2ShareAccess.ALL).use {
            // The entry is removed only when the handle is closed at the end of use.
            it.deleteOnClose()
        }
    }

    @Throws(IOException::class)
    override fun setLastModified(time: Long) {
        openDiskEntry(EnumSet.of(AccessMask.FILE_WRITE_ATTRIBUTES, AccessMask.FILE_READ_ATTRIBUTES), SMB2ShareAccess.ALL).use { entry ->
            val fi = entry.getFileInformation(FileBasicInformation::class.java)
            val t = FileTime.ofEpochMillis(time)

            // Creation time, access time and attributes are written back unchanged, while t fills
            // both the last write and the change time.
            entry.setFileInformation(FileBasicInformation(fi.creationTime, fi.lastAccessTime, t, t, fi.fileAttributes))

            // Only the cached change time is updated, under the same lock as getFileInformation.
            synchronized(this) {
                this.changeTime = t
            }
        }
    }
}
