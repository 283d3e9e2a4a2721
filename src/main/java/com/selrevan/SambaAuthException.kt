/*
 * IOException raised when credentials are refused; SambaContext rethrows it instead of trying the
 * other protocol.
 */
package com.selrevan

import java.io.IOException

class SambaAuthException : IOException {
    constructor(cause: Throwable?) : super(cause)
    constructor(msg: String) : super(msg)
}
