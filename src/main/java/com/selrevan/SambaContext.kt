/*
 * Connects to one host and hands out resources for the protocol that answered. The constructor
 * tries jcifs or smbj first, depending on preferSmbj, and falls back to the other. A successful
 * smbj login stores smbv2Session. That value switches the factory methods to the Smbj classes and
 * drives isUsingSmbv2, ensureConnected and close. The jcifs path keeps only the auth, which may be
 * replaced by the LMC2 variant.
 */
package com.selrevan

import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.session.Session

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import jcifs.smb.NtlmPasswordAuthentication
import jcifs.smb.SmbFile
import jcifs.smb.UniAddress

class SambaContext @Throws(IOException::class) constructor(
        val host: String,
        internal var auth: NtlmPasswordAuthentication,
        preferSmbj: Boolean = false,
        val timeOutSeconds: Int = 0,
        val soTimeOutSeconds: Int = 0
) {

    internal val jcifsUrl = "smb://$host/"

    internal var smbv2Session: Session? = null

    val isUsingSmbv2: Boolean
        get() = smbv2Session != null

    init {
        try {
            if (preferSmbj) {
                attemptConnectSmbV2()
            } else {
                attemptConnectJcifs()
            }
        } catch (e: IOException) {
            // Wrong credentials or an unreachable host would fail the same way over the other
            // protocol, so there is no fallback for these.
            if (e is SambaAuthException || e is NoRouteToHostException || e is ConnectException) {
                throw e
            }
            if (!preferSmbj) {
                attemptConnectSmbV2()
            } else {
                attemptConnectJcifs()
            }
        }
    }

    @Throws(IOException::class)
    private fun attemptConnectJcifs() {
        val sf = SmbFile(jcifsUrl, auth, timeOutSeconds, soTimeOutSeconds)
        try {
            sf.connect()
        } catch (e: SambaAuthException) {
            // A failed login is retried once with credentials from createLMC2Auth, unless
            // lmCompatibility is already 2. Those credentials replace auth only if the connect
            // succeeds.
            if (auth.lmCompatibility == 2) {
                throw e
            }
            val lmc2Auth = NtlmPasswordAuthentication.createLMC2Auth(auth)
            try {
                SmbFile(jcifsUrl, lmc2Auth, timeOutSeconds, soTimeOutSeconds).connect()
                auth = lmc2Auth
            } catch (ignored: IOException) {
                // throw the earlier auth exception
                throw e
            }
        }
    }

    @Throws(IOException::class)
    private fun attemptConnectSmbV2() {
        val config = SmbConfig.builder()
        if (timeOutSeconds != 0) {
            config.withTimeout(timeOutSeconds.toLong(), TimeUnit.SECONDS)
        }
        if (soTimeOutSeconds != 0) {
            config.withSoTimeout(soTimeOutSeconds.toLong(), TimeUnit.SECONDS)
        }
        val client = SMBClient(config.build())
        var port = SMBClient.DEFAULT_PORT
        // A host of "server:4455" connects to "server" on port 4455, and "server:abc" fails with
        // "Invalid port"; with no colon the smbj default port is used.
        val colon = host.indexOf(':')
        var host = host
        if (colon != -1) {
            try {
                port = host.substring(colon + 1).toInt()
            } catch (e: NumberFormatException) {
                throw IOException("Invalid port")
            }
            host = host.substring(0, colon)
        }
        val resolvedHost = try {
            // If the name cannot be resolved, the host string is handed to smbj unchanged.
            UniAddress.getByName(host, true).hostAddress
        } catch (e: UnknownHostException) {
            // just pass through
            host
        }
        val con = client.connect(resolvedHost, port)
        val ac = AuthenticationContext(auth.username ?: "GUEST", auth.password.toCharArray(), auth.domain)
        try {
            val session = con.authenticate(ac)
            // Connecting to the IPC$ share checks that the session is usable before it is stored.
            session.connectShare("IPC$")
            smbv2Session = session
        } catch (e: IOException) {
            con.close()
            throw e
        } catch (e: SMBApiException) {
            // smbj reports SMB errors unchecked: a refused logon is an auth failure, the rest I/O errors
            con.close()
            throw if (e.status == NtStatus.STATUS_LOGON_FAILURE) SambaAuthException(e) else IOException(e)
        }
    }

    @Synchronized
    @Throws(IOException::class)
    internal fun ensureConnected() {
        // Only an smbj session whose connection has dropped is rebuilt; the method does nothing on
        // jcifs. It is synchronized, so concurrent callers do not reconnect twice.
        if (isUsingSmbv2 && !smbv2Session!!.connection.isConnected) {
            attemptConnectSmbV2()
        }
    }

    fun close() {
        smbv2Session?.also {
            try {
                it.close()
                // the connection (and with it its socket) goes with the session
                it.connection.close()
            } catch (ignored: IOException) {
            } finally {
                // This is cleared even if closing throws.
                smbv2Session = null
            }
        }
    }

    private fun checkPath(path: String) {
        // Paths are relative to the host and begin with the share name, such as "share/dir".
        if (path.startsWith("/")) {
            throw IllegalArgumentException("Unexpected '/' at start of path")
        }
    }

    fun getFileFromPath(path: String): SambaFile {
        checkPath(path)
        // The Smbj classes are chosen whenever a session exists; otherwise a jcifs object is made
        // with no SmbFile, which it builds on first use.
        return if (isUsingSmbv2) SmbjFile(this, path) else JcifsFile(this, path, null)
    }

    fun getDirFromPath(path: String): SambaDir {
        checkPath(path)
        return if (isUsingSmbv2) SmbjDir(this, path) else JcifsDir(this, path, null)
    }

    fun getResourceFromPath(path: String): SambaResource {
        checkPath(path)
        return if (isUsingSmbv2) SmbjResource(this, path) else JcifsResource(this, path, null)
    }
}
