// Stand-in for the host's tag reader (the device's MediaMetadataRetriever), compiled with the tests on Robolectric.
package tags;

import android.media.MediaMetadataRetriever;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's tag reader. Robolectric's MediaMetadataRetriever reads nothing, so this shadow
 * takes the device's part: given a source (a path, or an HTTP URL such as the app's local tunnel serves),
 * it reads the source's ID3v2 tag with mp3agic and answers extractMetadata with its title, artist and
 * album, and getEmbeddedPicture with its cover image; a source without a tag gives nothing. Install it with @Config(shadows = TagReader.class).
 */
@Implements(MediaMetadataRetriever.class)
public class TagReader {
	private ID3v2 tag;

	@Implementation
	protected void setDataSource(String path) {
		try (InputStream is = new FileInputStream(path)) {
			read(is);
		} catch (IOException e) {
			throw new IllegalArgumentException("setDataSource failed: " + e);
		}
	}

	@Implementation
	protected void setDataSource(String uri, Map<String, String> headers) {
		try {
			URLConnection con = new URL(uri).openConnection();
			headers.forEach(con::setRequestProperty);
			try (InputStream is = con.getInputStream()) {
				read(is);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("setDataSource failed: " + e);
		}
	}

	/** The size of the frames of the ID3v2 tag whose 10-byte header ("ID3", version, flags, syncsafe size) is head, or -1 */
	public static int tagSize(byte[] head, int n) {
		if (n < 10 || head[0] != 'I' || head[1] != 'D' || head[2] != '3') return -1;
		return (head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | head[9] & 0x7f;
	}

	/** The tag at the start of the source: its header, then its frames */
	private void read(InputStream is) throws IOException {
		byte[] head = is.readNBytes(10);
		int size = tagSize(head, head.length);
		tag = null;
		if (size < 0) return;
		byte[] whole = Arrays.copyOf(head, 10 + size);
		is.readNBytes(whole, 10, size);
		try {
			tag = ID3v2TagFactory.createTag(whole);
		} catch (Exception e) { // not a tag that can be read: nothing, as from an untagged file
		}
	}

	@Implementation
	protected String extractMetadata(int key) {
		if (tag == null) return null;
		switch (key) {
			case MediaMetadataRetriever.METADATA_KEY_TITLE: return tag.getTitle();
			case MediaMetadataRetriever.METADATA_KEY_ARTIST: return tag.getArtist();
			case MediaMetadataRetriever.METADATA_KEY_ALBUM: return tag.getAlbum();
			default: return null;
		}
	}

	@Implementation
	protected byte[] getEmbeddedPicture() {
		return tag == null ? null : tag.getAlbumImage();
	}
}
