/*
 * Holds the jcifs side of a resource by pairing a host-relative path with a lazily built SmbFile.
 * Every operation goes through smbFile, which creates the SmbFile from the context's URL,
 * credentials and timeouts on first use and then caches it.
 */
package com.selrevan

import jcifs.smb.SmbFile

internal open class JcifsResource(ctx: SambaContext, path: String, private var jcifsFile: SmbFile?) : ResourceBase(ctx, path) {

    open fun buildJcifsUri(): String = context.jcifsUrl + path

    val smbFile: SmbFile
        get() {
            // A SmbFile passed to the constructor, as JcifsDir.list does, is returned as is, so no
            // new object is built.
            val f = jcifsFile
            if (f != null) {
                return f
            }
            return SmbFile(buildJcifsUri(), context.auth, context.timeOutSeconds, context.soTimeOutSeconds).also {
                jcifsFile = it
            }
        }

    override fun isDirectory(): Boolean = smbFile.isDirectory

    override fun isHidden(): Boolean = smbFile.isHidden

    override fun exists(): Boolean = smbFile.exists()

    override fun lastModified(): Long = smbFile.lastModified()

    override fun moveTo(newPath: String) {
        // Throws before any rename if newPath names another share.
        checkMoveValid(newPath)
        smbFile.renameTo(SmbFile(context.jcifsUrl + newPath, context.auth, context.timeOutSeconds, context.soTimeOutSeconds))
    }

    override fun delete() {
        smbFile.delete(false)
    }

    override fun setLastModified(time: Long) {
        smbFile.setLastModified(time)
    }
}
