package com.selrevan

import java.io.IOException

/**
 * Adds the directory operations to SambaResource; JcifsDir forwards each to its SmbFile.
 */
interface SambaDir : SambaResource {
    @Throws(IOException::class)
    fun checkDirContents(): Int

    @Throws(IOException::class)
    fun list(): List<SambaResource>

    @Throws(IOException::class)
    fun mkdir()
}
