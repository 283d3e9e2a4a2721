// Stand-in for the host's audio output (the device's decoder), compiled with the tests on Robolectric.
package speaker;

import android.media.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tags.TagReader;

/**
 * Stand-in for the host's audio output. Robolectric's MediaPlayer decodes nothing, so this takes the
 * decoder's part: for each URL that the app's MediaPlayer is given, it fetches the audio over HTTP and
 * reads it as a player would (a file to its end, a stream for as long as the player lives), and gives the
 * MediaPlayer the file's duration from its audio's length and the bitrate in its first MP3 frame header
 * (after any ID3v2 tag). A stream (no length) never completes; a file without MP3 frames, or a source that
 * cannot be fetched, fails on start. Install it with Speaker.install() before the app plays.
 */
public final class Speaker implements ShadowMediaPlayer.MediaInfoProvider {
	/** URLs fetched so far, in order, for whoever wants to know what was played */
	public static final List<String> played = new CopyOnWriteArrayList<>();
	private static final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
	// MPEG-1 layer III bitrates in kbit/s by index
	private static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

	public static void install() {
		played.clear();
		players.clear();
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(new Speaker());
	}

	@Override
	public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
		String url = urlOf(ds);
		played.add(url);
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setReadTimeout(30000);
			InputStream is = con.getInputStream();
			long len = con.getContentLengthLong();
			byte[] head = new byte[4096];
			int n = is.readNBytes(head, 0, 10);
			// an ID3v2 tag comes before the first frame, and is no audio
			int tag = TagReader.tagSize(head, n);
			if (tag >= 0) {
				is.skipNBytes(tag);
				len -= 10 + tag;
				n = 0;
			}
			n += is.readNBytes(head, n, head.length - n);
			int kbps = bitrate(head, n);
			if (len > 0 && kbps == 0) throw new IOException("not an MP3 file: " + url);
			int duration = len > 0 ? (int) (len * 8 / kbps) : Integer.MAX_VALUE;
			Thread t = new Thread(() -> drain(ds, con, is), "Speaker " + url);
			t.setDaemon(true);
			t.start();
			return new ShadowMediaPlayer.MediaInfo(duration, 0);
		} catch (IOException e) {
			// the player reports the source as unplayable once it starts, as a real one would
			ShadowMediaPlayer.MediaInfo mi = new ShadowMediaPlayer.MediaInfo(2, 0);
			mi.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return mi;
		}
	}

	private static void drain(DataSource ds, HttpURLConnection con, InputStream is) {
		byte[] buf = new byte[8192];
		// reads while a player holds the source; until the player has taken it, for up to 10 s
		long since = System.currentTimeMillis();
		boolean seen = false;
		try {
			while (is.read(buf) >= 0) {
				boolean alive = false;
				for (ShadowMediaPlayer p : players) {
					if (p.getState() == ShadowMediaPlayer.State.END) players.remove(p);
					else if (ds.equals(p.getDataSource())) alive = true;
				}
				seen |= alive;
				if (!alive && (seen || System.currentTimeMillis() - since > 10000)) break;
			}
		} catch (IOException ignored) {
		} finally {
			con.disconnect();
		}
	}

	private static int bitrate(byte[] b, int n) {
		for (int i = 0; i + 2 < n; i++) {
			// frame sync, MPEG-1, layer III
			if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xfe) == 0xfa) {
				int idx = (b[i + 2] & 0xf0) >> 4;
				if (idx > 0 && idx < KBPS.length) return KBPS[idx];
			}
		}
		return 0;
	}

	private static String urlOf(DataSource ds) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(ds);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
