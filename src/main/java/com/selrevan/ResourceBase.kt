/*
 * Splits a path of the form "share/dir/file" into the parts every resource uses. Examples:
 * "share/a/b.txt" gives name "b.txt", shareName "share", pathInShare "a\b.txt" and isShare false.
 * "share" gives name "share", isShare true and pathInShare "".
 */
package com.selrevan

import java.io.IOException

internal abstract class ResourceBase protected constructor(
        protected val context: SambaContext,
        protected val path: String) : SambaResource {
    final override val name: String
    final override val fullPath: String
    protected val isShare = '/' !in path

    init {
        fullPath = path
        // With no '/', lastIndexOf is -1, so the whole path becomes the name.
        name = path.substring(1 + path.lastIndexOf('/'))
    }

    protected val shareName: String
        get() = getShareName(path)

    protected val pathInShare: String
        get() = getPathInShare(path)

    protected fun checkMoveValid(dstPath: String) {
        // Moving "share/a" to "other/a" throws here, because only shareNames are compared.
        if (shareName != getShareName(dstPath)) {
            throw IOException("Can't move file to different share")
        }
    }

    protected companion object {
        fun getShareName(path: String): String {
            val slash = path.indexOf('/')
            return if (slash == -1) path else path.substring(0, slash)
        }

        fun getPathInShare(path: String): String {
            val slash = path.indexOf('/')
            // Slashes become backslashes for the part inside the share.
            return if (slash == -1) "" else path.substring(slash + 1).replace('/', '\\')
        }
    }
}
