/*
 * Builds the jcifs URL with a trailing slash and lists child resources. Each child is a JcifsDir
 * or JcifsFile that reuses the SmbFile from the listing, so it needs no new lookup.
 */
package com.selrevan

import jcifs.smb.SmbFile

internal class JcifsDir : JcifsResource, SambaDir {

    constructor(ctx: SambaContext, path: String, sf: SmbFile?) : super(ctx, path, sf)

    override fun isDirectory(): Boolean {
        return true
    }

    override fun buildJcifsUri(): String {
        var p = super.buildJcifsUri()
        if (path.isNotEmpty()) {
            p += '/'
        }
        return p
    }

    override fun list(): List<SambaResource> {
        val sfs = smbFile.listFiles()
        val lst = ArrayList<SambaResource>(sfs.size)
        // Children get this directory's path plus '/', except at the empty root, where child paths
        // start with the share name itself.
        var nextPath = path
        if (nextPath.isNotEmpty()) {
            nextPath += '/'
        }
        for (sf in sfs) {
            // Named pipes and printers are left out of the result.
            if (sf.type != SmbFile.TYPE_NAMED_PIPE && sf.type != SmbFile.TYPE_PRINTER) {
                val resource: SambaResource = if (sf.isDirectory) {
                    val n = sf.name
                    // jcifs directory names end in '/', which is cut: child "docs/" under "share"
                    // becomes "share/docs".
                    JcifsDir(context, nextPath + n.substring(0, n.length - 1), sf)
                } else {
                    JcifsFile(context, nextPath + sf.name, sf)
                }
                lst += resource
            }
        }
        return lst
    }

    override fun checkDirContents(): Int = smbFile.checkDirContents()

    override fun mkdir() {
        smbFile.mkdir()
    }

    /**
     * A file found at this path reports false here, because it must also be a directory.
     */
    override fun exists(): Boolean = super.exists() && smbFile.isDirectory
}
