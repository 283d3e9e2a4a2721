/*
 * Describes any file, directory or share by a host-relative path. ResourceBase fills name with the
 * last path segment and fullPath with the path as given. Each query or change may reach the server
 * and throw IOException.
 */
package com.selrevan

import java.io.IOException

interface SambaResource {
    val name: String
    val fullPath: String

    @Throws(IOException::class)
    fun isDirectory(): Boolean

    @Throws(IOException::class)
    fun isHidden(): Boolean

    @Throws(IOException::class)
    fun exists(): Boolean

    @Throws(IOException::class)
    fun lastModified(): Long

    @Throws(IOException::class)
    fun moveTo(newPath: String)

    @Throws(IOException::class)
    fun delete()

    @Throws(IOException::class)
    fun setLastModified(time: Long)
}
