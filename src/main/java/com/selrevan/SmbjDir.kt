/*
 * Represents a directory on an SMB server, or the root above all shares when the path is empty. At
 * the root, the server's share list is queried over RPC and only disk shares are kept. Below the
 * root, entries come from an SMB directory query and are wrapped as SmbjDir or SmbjFile with their
 * metadata already filled in, so later attribute reads need no extra request. checkDirContents
 * reads the same kind of listing only to classify emptiness.
 */
package com.selrevan

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.protocol.commons.EnumWithValue
import com.belbeno.client.dcerpc.ServerService

import java.io.IOException
import java.util.ArrayList
import java.util.EnumSet

internal class SmbjDir(ctx: SambaContext, path: String): SmbjResource(ctx, path), SambaDir {

    override fun isDirectory(): Boolean {
        return true
    }

    @Throws(IOException::class)
    override fun list(): List<SambaResource> {
        val lst: MutableList<SambaResource>

        if (path.isEmpty()) {
            // When pointing at the root, list lists all (disk) shares
            context.ensureConnected()
            val shares = ServerService(context.smbv2Session).shares

            lst = ArrayList(shares.size)
            // For example, a type of 0x80000000 masks to 0 and is listed, while any value with low
            // bits set is skipped.
            for (share in shares) {
                // Share type 0 is a disk share; the high bit only marks special shares
                if ((share.type and 0x7fffffff) == 0) {
                    lst.add(SmbjDir(context, share.name))
                }
            }
        } else {
            // When pointing at a share or file, do directory listing
            val ds = resolveSmbjShare()
            // Child paths are built as the path, a slash and the entry name, so "docs" and "a.txt"
            // give "docs/a.txt".
            val nextPath = "$path/"

            lst = ArrayList()

            ds.openDirectory(pathInShare, EnumSet.of(AccessMask.GENERIC_READ), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).use { dir ->

                for (fi in dir) {
                    val fPath = nextPath + fi.fileName
                    val resource: SmbjResource

                    if (EnumWithValue.EnumUtils.isSet(fi.fileAttributes, FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                        // The self and parent entries are reported as directories, so they only
                        // need filtering in this branch.
                        if (fi.fileName == "." || fi.fileName == "..")
                            continue

                        resource = SmbjDir(context, fPath)
                    } else {
                        resource = SmbjFile(context, fPath)
                    }

                    // SMB directory listing already contains basic metadata for every entry
                    resource.setFileInformation(fi.changeTime, fi.fileAttributes, fi.endOfFile)
                    lst.add(resource)
                }
            }
        }

        return lst
    }

    // Returns 0 for an empty directory, 1 for a non-empty one and 2 if it only holds hidden entries
    override fun checkDirContents(): Int {
        if (path.isEmpty()) {
            // Share listing is always non-empty
            return 1
        }

        // Any failure, such as a missing directory or denied access, falls through to the final
        // return of 1.
        try {
            val ds = resolveSmbjShare()

            ds.openDirectory(pathInShare, EnumSet.of(AccessMask.GENERIC_READ), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).use { dir ->

                var hasHidden = false

                for (fi in dir) {
                    if (fi.fileName == "." || fi.fileName == "..")
                        continue

                    // A name ending in a dollar sign counts as hidden even without the attribute,
                    // so a directory holding only "temp$" yields 2.
                    val isHidden = EnumWithValue.EnumUtils.isSet(fi.fileAttributes, FileAttributes.FILE_ATTRIBUTE_HIDDEN) ||
                            fi.fileName.endsWith("$")

                    if (!isHidden)
                        return 1

                    hasHidden = true
                }

                return if (hasHidden)
                    2 else 0
            }
        } catch (ignored: Exception) {
        }

        return 1
    }

    @Throws(IOException::class)
    override fun mkdir() {
        // On the root path resolveSmbjShare throws, so no directory can be created there.
        resolveSmbjShare().mkdir(pathInShare)
    }
}
