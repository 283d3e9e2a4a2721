/*
 * Adds size and streams to SambaResource. The helper interfaces let a caller that checks the
 * returned stream's type pick a buffer size and, for output, a write offset.
 */
package com.selrevan

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface SambaFile : SambaResource {
    @get:Throws(IOException::class)
    val length: Long

    @get:Throws(IOException::class)
    val inputStream: InputStream

    @get:Throws(IOException::class)
    val outputStream: OutputStream

    interface StreamHelper {
        val optimalBufferSize: Int
    }

    interface OutputStreamHelper : StreamHelper {
        /**
         * JcifsFile forwards this to setFilePointer.
         */
        fun setDestFileOffset(offset: Long)
    }
}
