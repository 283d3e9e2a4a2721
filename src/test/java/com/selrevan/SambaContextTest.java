/*
 * Runs each SMB job through SambaContext twice, once with jcifs preferred and once with smbj
 * preferred. Each test opens a new context against the server named by the smb.* system
 * properties. The no-argument open() also makes that run's own folder before returning. Writing
 * tests put their files there, while reading and listing tests use fixed content already in the
 * share. The tests cover connecting, how failures surface, fallback to the other backend, listing
 * shares and folders, reading, writing at an offset, mkdir, move, delete and modified times.
 */
package com.selrevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import jcifs.smb.NtlmPasswordAuthentication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SMB jobs through SambaContext on both backends (jcifs and smbj), against the smbd that
 * stubs/samba.sh starts; its settings come as the smb.* system properties.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = android.app.Application.class)    // a library: the app's own App is not needed
public class SambaContextTest {
    /**
     * Both values are read once, when the class is loaded, so the properties must be set before
     * the tests start.
     */
    private static final String HOST = System.getProperty("smb.host");
    private static final String SHARE = System.getProperty("smb.share");

    /**
     * The name template puts the flag in each run's display name, so a failure shows which backend
     * it came from; false runs first.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "preferSmbj={0}")
    public static List<Object[]> backends() {
        return Arrays.asList(new Object[] {false}, new Object[] {true});
    }

    private final boolean smbj;
    /** A folder of this backend's own in the share, so that the two runs don't meet. */
    private final String dir;

    public SambaContextTest(boolean smbj) {
        this.smbj = smbj;
        // With SHARE "music" this gives "music/t-false" or "music/t-true".
        dir = SHARE + "/t-" + smbj;
    }

    private SambaContext open(String host, String password) throws IOException {
        // The domain is null and the user comes from smb.user; the smbj flag chooses which backend
        // is tried first.
        return new SambaContext(host, new NtlmPasswordAuthentication(null, System.getProperty("smb.user"), password), smbj, 5, 5);
    }

    private SambaContext open() throws IOException {
        SambaContext c = open(HOST, System.getProperty("smb.password"));
        SambaDir d = c.getDirFromPath(dir);
        // exists() is checked first, so the folder is made only when it is absent and every later
        // test reuses it.
        if (!d.exists())
            d.mkdir();
        return c;
    }

    private static String read(SambaFile f) throws IOException {
        // try-with-resources closes the stream even when the read throws; the bytes are decoded as
        // UTF-8.
        try (InputStream is = f.getInputStream()) {
            return new String(is.readAllBytes(), "UTF-8");
        }
    }

    private static void write(SambaFile f, String s) throws IOException {
        // The stream is closed before the method returns, on success or failure.
        try (OutputStream os = f.getOutputStream()) {
            os.write(s.getBytes("UTF-8"));
        }
    }

    @Test
    public void connectsOnThePreferredBackendAlsoWithAPort() throws IOException {
        // Both with no port and with an explicit :445, the backend actually used must be the
        // preferred one.
        assertEquals(smbj, open().isUsingSmbv2());
        assertEquals(smbj, open(HOST + ":445", System.getProperty("smb.password")).isUsingSmbv2());
    }

    @Test
    public void wrongPasswordIsAnAuthFailure() {
        // A bad password must surface as SambaAuthException, not as a plain IOException.
        assertThrows(SambaAuthException.class, () -> open(HOST, "wrong"));
    }

    @Test
    public void refusedConnectionIsThrownAsIs() {
        // Port 1 normally has no listener, so the connect is refused, and the ConnectException
        // must reach the caller unwrapped.
        assertThrows(ConnectException.class, () -> open(HOST + ":1", "x"));
    }

    @Test
    public void otherConnectFailureFallsBackToTheOtherBackend() throws IOException {
        // A server that closes each connection at once: the preferred backend fails, the other tries too
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName(HOST))) {
            // The thread counts each accepted connection. Closing the ServerSocket at the end of
            // the try makes accept throw, which ends the loop.
            AtomicInteger accepted = new AtomicInteger();
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        java.net.Socket s = ss.accept();
                        accepted.incrementAndGet();
                        s.close();
                    }
                } catch (IOException ignored) {
                }
            });
            t.start();
            // Two accepts mean the preferred backend connected and failed, then the other backend
            // connected too; the open still ends in an IOException.
            assertThrows(IOException.class, () -> open(HOST + ":" + ss.getLocalPort(), "x"));
            assertEquals(2, accepted.get());
        }
    }

    @Test
    public void listsDiskSharesWithoutIpcAndPrinters() throws IOException {
        // TreeMap orders by name, so toString gives one fixed string whatever order the server
        // lists its shares in.
        TreeMap<String, Boolean> hidden = new TreeMap<>();
        // The empty path lists the host's shares, each a directory whose full path is just its
        // name.
        for (SambaResource r : open().getDirFromPath("").list()) {
            assertTrue(r.isDirectory());
            assertEquals(r.getName(), r.getFullPath());
            hidden.put(r.getName(), r.isHidden());
        }
        // Only disk shares appear, and backup$, whose name ends in $, is the only hidden one.
        assertEquals("{backup$=true, music=false, other=false}", hidden.toString());
    }

    @Test
    public void listsAFolder() throws IOException {
        TreeMap<String, String> entries = new TreeMap<>();
        for (SambaResource r : open().getDirFromPath(SHARE + "/albums").list())
            entries.put(r.getFullPath(), r.getName() + (r.isDirectory() ? " dir" : "") + (r.isHidden() ? " hidden" : ""));
        // Each value joins the name with its flags, so one string checks all entries: .thumbs is
        // hidden, one is a directory, readme.txt is neither.
        assertEquals("{music/albums/.thumbs=.thumbs hidden, music/albums/one=one dir, music/albums/readme.txt=readme.txt}",
                entries.toString());
    }

    @Test
    public void readsAFileDeepInTheShare() throws IOException {
        SambaContext c = open();
        SambaFile f = c.getFileFromPath(SHARE + "/albums/one/01 intro.mp3");
        // The file holds "test tone\n", which is 10 bytes, so the length and the read content
        // agree.
        assertEquals(10, f.getLength());
        assertEquals("test tone\n", read(f));
        // A missing file fails only when its stream is opened. smbj reports it as
        // FileNotFoundException, while jcifs reports some other IOException.
        IOException e = assertThrows(IOException.class, () -> c.getFileFromPath(dir + "/missing").getInputStream());
        assertEquals(smbj, e instanceof FileNotFoundException);
    }

    @Test
    public void writesAtTheDestinationOffset() throws IOException {
        SambaFile f = open().getFileFromPath(dir + "/written.txt");
        try (OutputStream os = f.getOutputStream()) {
            // The returned stream must also be a StreamHelper and an OutputStreamHelper, or the
            // casts throw.
            assertTrue(((SambaFile.StreamHelper) os).getOptimalBufferSize() > 0);
            os.write("abc".getBytes("UTF-8"));
            ((SambaFile.OutputStreamHelper) os).setDestFileOffset(1);
            // After "abc" the offset goes back to 1, so "X" overwrites "b": the length stays 3 and
            // the content becomes "aXc".
            os.write("X".getBytes("UTF-8"));
        }
        // A new context reads the file back, so the checks don't depend on state in the context
        // that wrote it.
        SambaFile again = open().getFileFromPath(dir + "/written.txt");
        assertEquals(3, again.getLength());
        assertEquals("aXc", read(again));
    }

    @Test
    public void makesAFolderAndChecksFolderContents() throws IOException {
        SambaContext c = open();
        SambaDir d = c.getDirFromPath(dir + "/made");
        assertFalse(d.exists());
        d.mkdir();
        assertTrue(c.getDirFromPath(dir + "/made").exists());
        assertTrue(c.getResourceFromPath(dir + "/made").isDirectory());
        // checkDirContents must give 0 for the new empty folder, 1 for albums and 2 for
        // hidden-only; the three values are compared as one array.
        assertArrayEquals(new int[] {0, 1, 2}, new int[] {c.getDirFromPath(dir + "/made").checkDirContents(),
                c.getDirFromPath(SHARE + "/albums").checkDirContents(), c.getDirFromPath(SHARE + "/hidden-only").checkDirContents()});
    }

    @Test
    public void movesWithinTheShareOnly() throws IOException {
        SambaContext c = open();
        write(c.getFileFromPath(dir + "/a.txt"), "moved");
        // moveTo takes a destination path from the share name down, like the getters do.
        c.getResourceFromPath(dir + "/a.txt").moveTo(dir + "/b.txt");
        assertFalse(c.getResourceFromPath(dir + "/a.txt").exists());
        assertEquals("moved", read(c.getFileFromPath(dir + "/b.txt")));
        // A destination in another share throws IOException and leaves the source where it was.
        assertThrows(IOException.class, () -> c.getResourceFromPath(dir + "/b.txt").moveTo("other/b.txt"));
        assertTrue(c.getResourceFromPath(dir + "/b.txt").exists());
    }

    @Test
    public void deletes() throws IOException {
        SambaContext c = open();
        write(c.getFileFromPath(dir + "/gone.txt"), "x");
        c.getResourceFromPath(dir + "/gone.txt").delete();
        assertFalse(c.getFileFromPath(dir + "/gone.txt").exists());
    }

    @Test
    public void setsAndReadsTheModifiedTime() throws IOException {
        SambaContext c = open();
        write(c.getFileFromPath(dir + "/dated.txt"), "x");
        // The time is in milliseconds since the epoch and must come back exactly.
        c.getResourceFromPath(dir + "/dated.txt").setLastModified(1_500_000_000_000L);
        assertEquals(1_500_000_000_000L, c.getFileFromPath(dir + "/dated.txt").lastModified());
    }

    @Test
    public void pathsMayNotStartWithASlash() throws IOException {
        SambaContext c = open();
        // Paths begin with the share name, so a leading slash is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> c.getDirFromPath("/" + SHARE));
    }
}
