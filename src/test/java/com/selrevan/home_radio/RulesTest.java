/*
 * Exercises the app end to end through the shared AppCase helpers. It covers station ratings kept
 * in the database, the player's local HTTP server answering byte ranges, repeat and shuffle over
 * music folders, favourite stars, a popup without an anchor and playlist stations. Each test first
 * builds its stations or files, then opens a screen and taps rows. It waits for the views or the
 * player to reach the expected state before it asserts.
 */
package com.selrevan.home_radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;
import android.widget.RatingBar;

import com.selrevan.PopupMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules that the jobs rest on */
public class RulesTest extends AppCase {
	/**
	 * Reads one station's rating column straight from the database, so the checks see the stored
	 * value rather than what a view shows; the try block closes the cursor.
	 */
	private int rating(long id) {
		try (Cursor c = app.getDb().rawQuery("SELECT rating FROM stations WHERE _id=" + id, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void ratingsAddPlayTimeAndKeepTheirSumWithinADay() {
		main.setPlayer(null);
		// Emptying the stations table makes these three the only ratings that share the daily sum.
		app.getDb().delete(App.Db.TABLE_STATIONS, null, null);
		long x = addStation("X", RADIO, 10), a = addStation("A", RADIO, 40000), b = addStation("B", RADIO, 50000);
		app.setStationPlaySeconds(x, 1000); // 4610 s too many: the others lose ceil(4610 / 2) each
		// Trace: the sum was 10 + 40000 + 50000 = 90010, and x gains 1000 to reach 1010, giving
		// 91010. That is 4610 over 86400, so A and B each lose 2305.
		assertEquals(1010, rating(x));
		assertEquals(37695, rating(a));
		assertEquals(47695, rating(b));
		app.getDb().delete(App.Db.TABLE_STATIONS, null, null);
		long y = addStation("Y", RADIO, 100);
		x = addStation("X", RADIO, 86000);
		// Here 100 + 86000 + 1000 = 87100 is 700 over a day. Y, with only 100, stops at 0 instead
		// of going below it, while X is held at the cap.
		app.setStationPlaySeconds(x, 1000); // capped at a day, the other floored at 0
		assertEquals(App.MAX_RATING_SECONDS, rating(x));
		assertEquals(0, rating(y));
	}

	/**
	 * Returns the status code, the Content-Range header (null when absent) and the count of body
	 * bytes. The body is read only under 400 because HttpURLConnection throws from getInputStream
	 * for error codes.
	 */
	static String[] get(HttpServer hs, String range) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(hs.getUri().toString()).openConnection();
		if (range != null) con.setRequestProperty("Range", range);
		int code = con.getResponseCode();
		int n = 0;
		if (code < 400) try (InputStream is = con.getInputStream()) {
			n = is.readAllBytes().length;
		}
		return new String[]{String.valueOf(code), con.getHeaderField("Content-Range"), String.valueOf(n)};
	}

	@Test
	public void localFilesAnswerRangeRequests() throws Exception {
		mp3(music, "a 100% Mix.mp3", 10000); // 10 s: 160000 bytes, a name that is no URI
		showMusic();
		tapRow(list(), rowOf(list(), "a 100% Mix"));
		waitFor("playback", () -> main.getPlayer().isPlaying() && "a 100% Mix".equals(text(R.id.title)));
		HttpServer hs = main.getPlayer().httpServer;
		// A plain GET gets all 160000 bytes with 200 and no Content-Range; an open range from 100
		// gets the 159900 bytes up to 159999.
		assertEquals("[200, null, 160000]", Arrays.asList(get(hs, null)).toString());
		assertEquals("[206, bytes 100-159999/160000, 159900]", Arrays.asList(get(hs, "bytes=100-")).toString());
		assertEquals("[206, bytes 100-199/160000, 100]", Arrays.asList(get(hs, "bytes=100-199")).toString());
		// A suffix range asking for the last 500 bytes is answered with the whole file from 0.
		assertEquals("[206, bytes 0-159999/160000, 160000]", Arrays.asList(get(hs, "bytes=-500")).toString());
		// A start equal to the size, or a unit other than bytes, is refused with 416.
		assertEquals("416", get(hs, "bytes=160000-")[0]);
		assertEquals("416", get(hs, "items=0-1")[0]);
		// headers that come in a second packet; a POST whose length is no number
		assertEquals("HTTP/1.1 206 Partial Content ", status(hs, "GET / HTTP/1.1\r\n", "Range: bytes=100-199\r\n\r\n"));
		assertEquals("HTTP/1.1 500 Internal Server Error ", status(hs, "POST / HTTP/1.1\r\nContent-Length: ten\r\n\r\n"));
	}

	/** The status line that hs answers to a request sent in parts, 200 ms apart */
	static String status(HttpServer hs, String... parts) throws Exception {
		try (Socket s = new Socket(hs.getUri().getHost(), hs.getUri().getPort())) {
			for (String p : parts) {
				s.getOutputStream().write(p.getBytes());
				s.getOutputStream().flush();
				// The pause between writes lets each part reach the server on its own, so the
				// server has to keep reading until the blank line that ends the headers.
				Thread.sleep(200);
			}
			// Only the status line is read.
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	@Test
	public void repeatOnAFolderWithoutMusicClosesThePlayer() throws Exception {
		// The folder Empty holds only a text file, so it has nothing to play.
		mp3(new File(music, "Empty"), "notes.txt", 10);
		app.getPrefs().edit().putBoolean(App.PREFS_REPEAT, true).apply();
		showMusic();
		row(list(), rowOf(list(), "Empty")).findViewById(R.id.play).performClick();
		idle(500);
		// With repeat on, the player is closed rather than looping over nothing, and the music
		// browser is shown again.
		assertNull(main.getPlayer());
		assertTrue(main.getContent() instanceof MusicBrowser);
	}

	@Test
	public void popupMenuWithoutAnAnchorShowsOnTheActivitysWindow() {
		PopupMenu pm = new PopupMenu.Vertical(main, (widget, item) -> true);
		pm.addItem(R.drawable.ic_repeat, R.string.repeat, 0);
		pm.show(null);
		assertTrue(popup().isShowing());
	}

	@Test
	public void shuffleStartsWithThePickedFileAndPlaysEachOnce() throws Exception {
		for (int i = 1; i <= 5; i++) mp3(new File(music, "S"), i + ".mp3", 1000);
		app.getPrefs().edit().putBoolean(App.PREFS_SHUFFLE, true).apply();
		showMusic();
		tapRow(list(), rowOf(list(), "S"));
		// Waits until the folder's rows are listed with file 3 at row 2, so tapping row 2 picks 3.
		waitFor("the folder", () -> rowOf(list(), "3") == 2);
		tapRow(list(), 2);
		List<String> played = new ArrayList<>();
		for (int i = 1; i <= 5; i++) {
			String n = i + "/5";
			// Each wait needs the counter to read i/5 and a title not seen yet, so a file played
			// twice makes this wait time out.
			waitFor("file " + n, () -> n.equals(text(R.id.counter)) && !text(R.id.title).isEmpty() && !played.contains(text(R.id.title)));
			played.add(text(R.id.title));
			main.findViewById(R.id.next).performClick();
		}
		assertEquals("3", played.get(0));
		assertEquals(List.of("1", "2", "3", "4", "5"), played.stream().sorted().toList());
	}

	@Test
	public void favouriteMarksStarFoldersAndSortThemFirst() throws Exception {
		app.addFavorite(music + "/B/sub"); // inside B: an empty star
		app.addFavorite(music + "/Nova Lane"); // the folder itself: a full star
		app.addFavorite(music + "/Nova Lane/deeper"); // does not lower the full star
		showMusic();
		ListView list = list();
		// Nova Lane is listed before B although B comes first by name, since the starred folder is
		// sorted first.
		assertEquals(0, rowOf(list, "Nova Lane"));
		assertEquals(1, rowOf(list, "B"));
		// Row 0 shows a full star for the favourite folder itself; row 1, B, shows an empty one
		// for a favourite below it.
		assertEquals(1f, ((RatingBar) item(list, 0).findViewById(R.id.rating)).getRating(), 0);
		assertEquals(0f, ((RatingBar) item(list, 1).findViewById(R.id.rating)).getRating(), 0);
		// The deeper folder stays among the favourites even though its parent is one.
		assertTrue(app.getFavorites().contains(music + "/Nova Lane/deeper"));
	}

	@Test
	public void playlistStationsPlayTheirFirstStream() {
		addStation("M3U", RADIO + "/test.m3u", 5000);
		addStation("PLS", RADIO + "/listen.pls", 4000);
		showStations();
		// Taps each station in turn, waits for a title from its stream, then returns to the
		// station list for the next.
		for (int i = 0; i < 2; i++) {
			tapRow(list(), i);
			waitFor("a title from " + text(R.id.album_station), () -> !text(R.id.title).isEmpty());
			showStations();
		}
	}
}
