// Stand-in for the jcifs client (jcifs.smb), which no registry serves in the form the project calls: a
// file, folder, share or server named by an smb://host[:port]/share/path URL, with the members that
// com.selrevan's Jcifs* classes call. The work is handed on to smbj (one logged-on session per host and
// credentials); SMB errors come out as IOException, a refused logon as SambaAuthException.
package jcifs.smb;

import com.belbeno.client.dcerpc.ServerService;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.selrevan.SambaAuthException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SmbFile {
    public static final int TYPE_FILESYSTEM = 1;
    public static final int TYPE_SERVER = 4;
    /**
     * TYPE_PRINTER is 5 and TYPE_NAMED_PIPE is 6 in this stub, unlike jcifs, where they are 0x20
     * and 0x10. TYPE_WORKGROUP and TYPE_COMM are not declared here.
     */
    public static final int TYPE_PRINTER = 5;
    public static final int TYPE_NAMED_PIPE = 6;
    public static final int TYPE_SHARE = 8;

    private static final long ATTR_HIDDEN = 0x02;
    private static final long ATTR_DIRECTORY = 0x10;
    private static final Map<String, Session> SESSIONS = new HashMap<>();

    private final String url;
    private final NtlmPasswordAuthentication auth;
    private final int timeoutSeconds;
    private final int soTimeoutSeconds;
    private final String host;
    private final int port;
    private final String share;
    /** The path within the share, with '\' between its parts; "" for a share or the server. */
    private final String path;
    private int type;
    /** Attributes, time and size as a listing gave them; -1 until then, or after a change. */
    private long attributes = -1;
    private long lastModified;
    private long length;

    public SmbFile(String url, NtlmPasswordAuthentication auth, int timeoutSeconds, int soTimeoutSeconds) throws MalformedURLException {
        if (!url.startsWith("smb://"))
            throw new MalformedURLException("Not an smb:// URL: " + url);
        this.url = url;
        this.auth = auth;
        this.timeoutSeconds = timeoutSeconds;
        this.soTimeoutSeconds = soTimeoutSeconds;
        String rest = url.substring(6);
        int s = rest.indexOf('/');
        String hostPort = s == -1 ? rest : rest.substring(0, s);
        rest = s == -1 ? "" : rest.substring(s + 1);
        int c = hostPort.indexOf(':');
        host = c == -1 ? hostPort : hostPort.substring(0, c);
        try {
            port = c == -1 ? SMBClient.DEFAULT_PORT : Integer.parseInt(hostPort.substring(c + 1));
        } catch (NumberFormatException e) {
            throw new MalformedURLException("Invalid port in " + url);
        }
        if (rest.endsWith("/"))
            rest = rest.substring(0, rest.length() - 1);
        s = rest.indexOf('/');
        share = s == -1 ? rest : rest.substring(0, s);
        path = s == -1 ? "" : rest.substring(s + 1).replace('/', '\\');
        type = share.isEmpty() ? TYPE_SERVER : path.isEmpty() ? TYPE_SHARE : TYPE_FILESYSTEM;
    }

    private SmbFile(SmbFile parent, String name, int type, long attributes, long lastModified, long length) throws MalformedURLException {
        this(parent.url + name, parent.auth, parent.timeoutSeconds, parent.soTimeoutSeconds);
        this.type = type;
        this.attributes = attributes;
        this.lastModified = lastModified;
        this.length = length;
    }

    /** An SMB error as jcifs reports it: an IOException, its status in the message. */
    static IOException error(SMBRuntimeException e) {
        return e instanceof SMBApiException && ((SMBApiException) e).getStatus() == NtStatus.STATUS_LOGON_FAILURE
                ? new SambaAuthException(e) : new IOException(e.getMessage(), e);
    }

    private Session session() throws IOException {
        String key = host + ':' + port + '|' + auth.getDomain() + '\\' + auth.getUsername() + ':' + auth.getPassword()
                + '|' + timeoutSeconds + '|' + soTimeoutSeconds;
        synchronized (SESSIONS) {
            Session session = SESSIONS.get(key);
            if (session != null && session.getConnection().isConnected())
                return session;
            SmbConfig.Builder config = SmbConfig.builder();
            if (timeoutSeconds != 0)
                config.withTimeout(timeoutSeconds, TimeUnit.SECONDS);
            if (soTimeoutSeconds != 0)
                config.withSoTimeout(soTimeoutSeconds, TimeUnit.SECONDS);
            Connection con = new SMBClient(config.build()).connect(host, port);
            try {
                String user = auth.getUsername();
                session = con.authenticate(new AuthenticationContext(user == null ? "GUEST" : user,
                        auth.getPassword().toCharArray(), auth.getDomain()));
            } catch (SMBRuntimeException e) {
                con.close();
                throw error(e);
            }
            SESSIONS.put(key, session);
            return session;
        }
    }

    DiskShare diskShare() throws IOException {
        if (share.isEmpty())
            throw new IOException("No share in " + url);
        try {
            return (DiskShare) session().connectShare(share);
        } catch (SMBRuntimeException | ClassCastException e) {
            throw e instanceof SMBRuntimeException ? error((SMBRuntimeException) e) : new IOException("Not a disk share: " + share);
        }
    }

    String getPathInShare() {
        return path;
    }

    /** Logs on to the host. */
    public void connect() throws IOException {
        session();
    }

    public int getType() {
        return type;
    }

    /** The last part of the URL; a server, share or folder name ends in '/'. */
    public String getName() {
        String u = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        return u.substring(u.lastIndexOf('/') + 1) + (url.endsWith("/") ? "/" : "");
    }

    /** The server's shares at the server root, else the folder's entries. */
    public SmbFile[] listFiles() throws IOException {
        String base = url.endsWith("/") ? "" : "/";
        List<SmbFile> files = new ArrayList<>();
        try {
            if (share.isEmpty()) {
                for (ServerService.NetShareInfo si : new ServerService(session()).getShares()) {
                    int t = si.type & 0xffff;
                    files.add(new SmbFile(this, base + si.name + '/', t == 1 ? TYPE_PRINTER : t == 3 ? TYPE_NAMED_PIPE : TYPE_SHARE,
                            ATTR_DIRECTORY | (si.name.endsWith("$") ? ATTR_HIDDEN : 0), 0, 0));
                }
            } else {
                for (FileIdBothDirectoryInformation fi : diskShare().list(path)) {
                    String n = fi.getFileName();
                    if (n.equals(".") || n.equals(".."))
                        continue;
                    boolean dir = (fi.getFileAttributes() & ATTR_DIRECTORY) != 0;
                    files.add(new SmbFile(this, base + n + (dir ? "/" : ""), TYPE_FILESYSTEM, fi.getFileAttributes(),
                            fi.getLastWriteTime().toEpochMillis(), fi.getEndOfFile()));
                }
            }
        } catch (SMBRuntimeException e) {
            throw error(e);
        }
        return files.toArray(new SmbFile[0]);
    }

    /** Looks up attributes, time and size unless a listing gave them. */
    private void query() throws IOException {
        // Once attributes are fetched, they stay until changed() or a change made through this
        // same object resets them to -1, unlike jcifs, which fetches attributes again after its
        // expiration period (5 s by default).
        if (attributes != -1)
            return;
        if (path.isEmpty()) {
            if (!share.isEmpty())
                diskShare();
            else
                session();
            attributes = ATTR_DIRECTORY | (share.endsWith("$") ? ATTR_HIDDEN : 0);
            return;
        }
        try {
            FileAllInformation fi = diskShare().getFileInformation(path);
            lastModified = fi.getBasicInformation().getLastWriteTime().toEpochMillis();
            length = fi.getStandardInformation().getEndOfFile();
            attributes = fi.getBasicInformation().getFileAttributes();
        } catch (SMBRuntimeException e) {
            throw error(e);
        }
    }

    public boolean exists() throws IOException {
        try {
            query();
            return true;
        } catch (IOException e) {
            if (e instanceof SambaAuthException || !(e.getCause() instanceof SMBApiException))
                throw e;
            NtStatus st = ((SMBApiException) e.getCause()).getStatus();
            if (st == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND || st == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND
                    || st == NtStatus.STATUS_BAD_NETWORK_NAME)
                return false;
            throw e;
        }
    }

    public boolean isDirectory() throws IOException {
        // For a path that does not exist, query() throws an IOException here, unlike jcifs, where
        // isDirectory simply returns false.
        query();
        return (attributes & ATTR_DIRECTORY) != 0;
    }

    public boolean isHidden() throws IOException {
        query();
        return (attributes & ATTR_HIDDEN) != 0;
    }

    public long lastModified() throws IOException {
        query();
        return lastModified;
    }

    public long length() throws IOException {
        query();
        return length;
    }

    /** 0 for an empty folder, 1 if it holds a visible entry, 2 if it holds only hidden ones. */
    public int checkDirContents() throws IOException {
        int r = 0;
        for (SmbFile f : listFiles()) {
            if (!f.isHidden())
                return 1;
            r = 2;
        }
        return r;
    }

    public void mkdir() throws IOException {
        try {
            diskShare().mkdir(path);
        } catch (SMBRuntimeException e) {
            throw error(e);
        }
    }

    /** Moves within the share. */
    public void renameTo(SmbFile dest) throws IOException {
        if (!share.equals(dest.share) || !host.equals(dest.host))
            throw new IOException("Can't rename to another share: " + dest.url);
        try (DiskEntry e = diskShare().open(path, EnumSet.of(AccessMask.DELETE), null, SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OPEN, null)) {
            e.rename(dest.path, false);
        } catch (SMBRuntimeException e) {
            throw error(e);
        }
        attributes = -1;
    }

    /** Deletes a file, or a folder (with what it holds when recursive). */
    public void delete(boolean recursive) throws IOException {
        boolean dir = isDirectory();
        try {
            if (dir)
                diskShare().rmdir(path, recursive);
            else
                diskShare().rm(path);
        } catch (SMBRuntimeException e) {
            throw error(e);
        }
        attributes = -1;
    }

    public void setLastModified(long time) throws IOException {
        try (DiskEntry e = diskShare().open(path, EnumSet.of(AccessMask.FILE_WRITE_ATTRIBUTES, AccessMask.FILE_READ_ATTRIBUTES),
                null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
            FileBasicInformation fi = e.getFileInformation(FileBasicInformation.class);
            e.setFileInformation(new FileBasicInformation(fi.getCreationTime(), fi.getLastAccessTime(),
                    FileTime.ofEpochMillis(time), fi.getChangeTime(), fi.getFileAttributes()));
        } catch (SMBRuntimeException e) {
            throw error(e);
        }
        attributes = -1;
    }

    void changed() {
        attributes = -1;
    }
}
