/*
 * Drives the app end to end from Main's screens, as AppCase starts it. It covers the station list
 * and its menu, the add-station dialog, the player, the music browser, a LAN share, the settings
 * grid, a DLNA renderer, network changes, volume keys and the home screen. Each test acts through
 * views, menus and dialogs, then uses waitFor until the screen shows the result, because
 * streaming, tag reading, network searches and SMB work run on other threads. The tests rely on
 * outside services: the stream host, the smbd from the smb.* properties, a test renderer that logs
 * to target/renderer.log and an artist search service.
 */
package com.selrevan.home_radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import com.mpatric.mp3agic.ID3v24Tag;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import speaker.Speaker;

/** One test a job, each run from Main's screens as a user would */
public class JobsTest extends AppCase {
	@Test
	public void startShowsTabsThenPlaysTheTopStation() {
		// The radio tab is active at start and the player shows the built-in station; its stream
		// title arrives later, hence the wait.
		assertTrue(main.findViewById(R.id.but_radio).isActivated());
		assertEquals("Music", ((TextView) main.findViewById(R.id.but_music)).getText().toString());
		assertEquals("Settings", ((TextView) main.findViewById(R.id.but_apps)).getText().toString());
		assertNotNull(app.upnpService);
		assertTrue(main.getContent() instanceof PlayerFragment);
		assertEquals("Radio Paradise", text(R.id.album_station));
		assertNotNull(((ImageView) main.findViewById(R.id.station_icon)).getDrawable());
		waitFor("the stream's title", () -> !text(R.id.title).isEmpty());
	}

	@Test
	public void stationListOrdersByRatingShowsStarsAndPlaysATappedStation() {
		// The stored ratings decide the star display: 43200 shows 2.5 stars and 1000 shows none.
		addStation("Alpha", RADIO + "/test", 43200);
		addStation("Beta", RADIO + "/test", 1000);
		showStations();
		ListView list = list();
		// Rows are ordered by rating, highest first: Alpha, then Beta, then the built-in station.
		assertEquals(0, rowOf(list, "Alpha"));
		assertEquals(1, rowOf(list, "Beta"));
		assertEquals(2.5f, ((RatingBar) item(list, 0).findViewById(R.id.rating)).getRating(), 0.01);
		assertEquals(View.GONE, item(list, 1).findViewById(R.id.rating).getVisibility());
		assertTrue(item(list, 2).isActivated()); // the station that played last
		// Tapping a row switches the player to that station, and its name shows in album_station.
		tapRow(list, 1);
		assertEquals("Beta", text(R.id.album_station));
	}

	@Test
	public void radioSplitsTitlesCountsPlayTimeAndRestartsOnErrors() {
		// Once both fields have text, the title must not still hold " - ", which shows the stream
		// title was split into artist and title.
		waitFor("artist and title", () -> !text(R.id.artist).isEmpty() && !text(R.id.title).isEmpty());
		assertFalse(text(R.id.title).contains(" - "));
		// The stream reaches the audio output through a local HTTP address, not the station's own
		// URL.
		assertTrue(Speaker.played.get(0).startsWith("http://127.0.0.1:"));
		// After about 2.5 s of play and a return to the list, the station's stored rating must be
		// at least 2.
		idle(2500);
		showStations();
		try (Cursor c = app.getDb().rawQuery("SELECT rating FROM stations WHERE name=?", new String[]{"Radio Paradise"})) {
			assertTrue(c.moveToFirst());
			assertTrue(c.getInt(0) >= 2);
		}
		// Port 81 on the stream host is expected to give no stream, and the top rating places Dead
		// first.
		addStation("Dead", RADIO + ":81/none", App.MAX_RATING_SECONDS);
		// The row was inserted straight into the database, so the list's cursor is reloaded by
		// hand.
		setCursor();
		idle(100);
		tapRow(list(), rowOf(list(), "Dead"));
		// Each attempt to play adds an entry to Speaker.played, so two more entries plus the error
		// toast show the player retrying.
		int before = Speaker.played.size();
		waitFor("an error and restarts", () -> Speaker.played.size() >= before + 2
				&& String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Media player error"));
	}

	/**
	 * Works only while the station list is the content; otherwise the cast throws.
	 */
	private void setCursor() {
		((NetStationList) main.getContent()).setCursor();
	}

	@Test
	public void stationMenuEditsDeletesAndMarksFavourites() {
		addStation("Alpha", RADIO + "/test", 0);
		showStations();
		ListView list = list();
		// From a rating of 0, Add to favourites lifts the station to the top with five stars.
		holdRow(list, rowOf(list, "Alpha"));
		menu("Add to favourites");
		assertEquals(0, rowOf(list, "Alpha"));
		assertEquals(5f, ((RatingBar) item(list, 0).findViewById(R.id.rating)).getRating(), 0.01);
		holdRow(list, 0);
		menu("Remove from favourites");
		// Removing the favourite clears the stars but keeps the row, so the row is looked up again
		// by name.
		assertEquals(View.GONE, item(list, rowOf(list, "Alpha")).findViewById(R.id.rating).getVisibility());
		holdRow(list, rowOf(list, "Alpha"));
		menu("Edit");
		// Edit opens a dialog filled with the station's current values; it is dismissed without
		// saving.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alpha", ((EditText) d.findViewById(R.id.name)).getText().toString());
		d.dismiss();
		holdRow(list, rowOf(list, "Alpha"));
		menu("Delete");
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Alpha?", shadowOf(d).getMessage().toString());
		// Confirming removes the station, so rowOf returns -1 for it.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(-1, rowOf(list, "Alpha"));
	}

	@Test
	public void addStationDialogTestsPresetsAndPicksAnIcon() throws Exception {
		main.findViewById(R.id.but_apps).performClick();
		idle(100);
		tapRow(main.findViewById(R.id.grid), 1); // Add station
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		View ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
		EditText name = d.findViewById(R.id.name), url = d.findViewById(R.id.url);
		// OK stays disabled until both name and URL are filled, so the URL alone doesn't enable
		// it.
		assertFalse(ok.isEnabled());
		url.setText(RADIO + "/test");
		assertFalse(ok.isEnabled());
		d.findViewById(R.id.icon).performClick(); // no name yet
		assertEquals("Enter the station's name first", ShadowToast.getTextOfLatestToast());
		// Test plays the URL and reports
		d.findViewById(R.id.test).performClick();
		// Test plays the URL and reports its steps in toasts: the last starts with "Received
		// metadata:", and more than one toast was shown on the way.
		waitFor("metadata", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Received metadata:"));
		assertTrue(ShadowToast.shownToastCount() > 1);
		// Preset: a playlist link on the listing page
		d.findViewById(R.id.preset).performClick();
		WebView wv = find(dialog().getWindow().getDecorView(), WebView.class);
		// The WebView client takes the playlist link itself: the name becomes the host, the URL
		// becomes the link, and OK is enabled.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://" + RADIO + "/listen.pls"));
		assertEquals(RADIO, name.getText().toString());
		assertEquals(RADIO + "/listen.pls", url.getText().toString());
		assertTrue(ok.isEnabled());
		// the icon: an image from the image search, downloaded
		String img;
		// Fetches a real image URL from the artist search's JSON: the first image of the first
		// matching artist.
		try (InputStream is = new URL("http://ws.audioscrobbler.com/2.0/?method=artist.search&format=json&api_key=test&artist=Nova+Lane").openStream()) {
			img = new JSONObject(Utils.readStreamToString(is, null)).getJSONObject("results").getJSONObject("artistmatches")
					.getJSONArray("artist").getJSONObject(0).getJSONArray("image").getJSONObject(0).getString("#text");
		}
		d.findViewById(R.id.icon).performClick();
		wv = find(dialog().getWindow().getDecorView(), WebView.class);
		// Passing that URL to the icon picker's WebView client makes the dialog download the
		// image, which it reports with "Image loaded".
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, img));
		waitFor("the image", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Image loaded"));
		ok.performClick();
		idle(200);
		// After OK the station is stored with its icon as a blob and shows in the list under the
		// host name.
		try (Cursor c = app.getDb().rawQuery("SELECT icon FROM stations WHERE name=?", new String[]{RADIO})) {
			assertTrue(c.moveToFirst());
			assertNotNull(c.getBlob(0));
		}
		assertTrue(rowOf(list(), RADIO) >= 0);
	}

	@Test
	public void playerControlsMetadataArtAndSearches() throws Exception {
		showMusic();
		tapRow(list(), rowOf(list(), "Nova Lane"));
		waitFor("the folder", () -> rowOf(list(), "Morning Tide") == 0);
		tapRow(list(), 0);
		// A file without tags takes its title from the file name and its artist from the folder
		// name.
		waitFor("tags from the names", () -> "Morning Tide".equals(text(R.id.title)));
		assertEquals("Nova Lane", text(R.id.artist));
		// The counter shows position/count among the folder's two MP3 files; 0:03 comes from the
		// 3000 ms file.
		assertEquals("1/2", text(R.id.counter));
		waitFor("the duration", () -> "0:03".equals(text(R.id.duration)));
		waitFor("album art", () -> ((ImageView) main.findViewById(R.id.album_art_bgnd)).getDrawable() != null);
		HttpMediaPlayer plr = main.getPlayer();
		SeekBar seek = main.findViewById(R.id.seek);
		// fromUser true makes the listener treat 2000 ms as a user's seek, and 0:02 shows at once.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2000, true);
		assertEquals("0:02", text(R.id.curr_pos));
		// The play button toggles: the first click pauses and the second resumes.
		main.findViewById(R.id.play).performClick();
		assertFalse(plr.isPlaying());
		main.findViewById(R.id.play).performClick();
		assertTrue(plr.isPlaying());
		main.findViewById(R.id.next).performClick();
		waitFor("the next file", () -> "2/2".equals(text(R.id.counter)) && "Salt and Glass".equals(text(R.id.title)));
		main.findViewById(R.id.prev).performClick();
		waitFor("the previous file", () -> "1/2".equals(text(R.id.counter)));
		// the info menu: web search for the artist, YouTube search for the title
		main.findViewById(R.id.media_info).performClick();
		// The info menu offers the artist for a web search and "title - artist" for a video
		// search; the video intent comes only after a lookup, hence the wait.
		menu("Nova Lane");
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, in.getAction());
		assertEquals("Nova Lane", in.getStringExtra("query"));
		main.findViewById(R.id.media_info).performClick();
		menu("Morning Tide - Nova Lane");
		waitFor("the video", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().startsWith("vnd.youtube:"));
	}

	@Test
	public void musicBrowserOpensGoesUpMarksFavouritesAndPlaysFolders() throws Exception {
		ListView list;
		// A favourite for a folder that doesn't exist, which opening the browser drops.
		app.addFavorite(music + "/gone");
		showMusic();
		list = list();
		// The folders Nova Lane and B come before the file a, so a is at row 2.
		assertEquals(2, rowOf(list, "a")); // folders first, no text files
		assertFalse(app.getFavorites().contains(music + "/gone"));
		holdRow(list, rowOf(list, "Nova Lane"));
		menu("Add to favourites");
		// A favourite folder moves to the top and shows one star.
		waitFor("the favourite first", () -> rowOf(list(), "Nova Lane") == 0);
		assertEquals(1f, ((RatingBar) item(list(), 0).findViewById(R.id.rating)).getRating(), 0);
		tapRow(list(), rowOf(list(), "B"));
		waitFor("the folder B", () -> rowOf(list(), "sub") == 0);
		main.onBackPressed(); // back goes up
		waitFor("the top folder", () -> rowOf(list(), "a") == 2);
		// a folder's play button plays every file below it: names without tags, tags where a file has them
		File tagged = mp3(new File(music, "B/sub"), "y.mp3", 3000);
		// The ID3v2.4 tag is written in front of the existing audio bytes.
		ID3v24Tag tag = new ID3v24Tag();
		tag.setTitle("Lantern Walk");
		tag.setArtist("Nova Lane");
		tag.setAlbum("Harbour Lights");
		byte[] audio = Files.readAllBytes(tagged.toPath());
		try (OutputStream os = new FileOutputStream(tagged)) {
			os.write(tag.toBytes());
			os.write(audio);
		}
		// The play button sits on the shown row, so row is used here rather than item.
		row(list(), rowOf(list(), "B")).findViewById(R.id.play).performClick();
		// B's first file x plays with its name as title and sub, its folder, as artist.
		waitFor("the file in B/sub", () -> "x".equals(text(R.id.title)) && "sub".equals(text(R.id.artist)));
		main.findViewById(R.id.switches).performClick();
		// Shuffle is saved to preferences and its switch shows at full opacity; repeat stays off
		// at 0.2.
		menu("Shuffle");
		assertTrue(app.getPrefs().getBoolean("shuffle", false));
		assertEquals(1f, main.findViewById(R.id.sw_shuffle).getAlpha(), 0);
		assertEquals(0.2f, main.findViewById(R.id.sw_repeat).getAlpha(), 0.01);
		// Playback goes on to y.mp3, whose tags replace the names, and album art appears.
		waitFor("the tags and their album's art", () -> "Lantern Walk".equals(text(R.id.title)) && "Nova Lane".equals(text(R.id.artist))
				&& "Harbour Lights".equals(text(R.id.album_station)) && ((ImageView) main.findViewById(R.id.album_art)).getDrawable() != null);
		// the folder ends while another tab shows: Music then shows the browser
		HttpMediaPlayer plr = main.getPlayer();
		main.findViewById(R.id.but_apps).performClick();
		// A current position of -1 shows the player has finished the folder.
		waitFor("the end of the folder", () -> plr.getCurrentPosition() == -1);
		ctl.pause().stop().restart().resume(); // the app leaves the screen and comes back
		main.findViewById(R.id.but_music).performClick();
		idle(300);
		// No player is kept once the folder has ended, so the Music tab shows the browser.
		assertNull(main.getPlayer());
		assertTrue(main.getContent() instanceof MusicBrowser);
		main.onBackPressed(); // at the top, back closes the app
		assertTrue(main.isFinishing());
	}

	/** The test server's address with its account, as the LAN folder setting takes it */
	private static String lanHost() {
		return System.getProperty("smb.user") + ":" + System.getProperty("smb.password") + "@" + System.getProperty("smb.host");
	}

	@Test
	public void lanFolderTestedBesideTheDeviceAndPlayedOverHttpWithRanges() throws Exception {
		String host = lanHost(), share = System.getProperty("smb.share");
		// A 2000 ms file is 32000 bytes; it is copied to the share as lan-tone.mp3.
		byte[] tone = java.nio.file.Files.readAllBytes(mp3(music, "t.mp3", 2000).toPath());
		com.selrevan.SambaContext sc = Utils.openSambaContext(Uri.parse("smb://" + host + "/" + share));
		try (java.io.OutputStream os = sc.getFileFromPath(share + "/lan-tone.mp3").getOutputStream()) {
			os.write(tone);
		}
		// gone must exist so that it lists in the share; later it is deleted while its row still
		// shows.
		com.selrevan.SambaDir gone = sc.getDirFromPath(share + "/gone");
		if (!gone.exists()) gone.mkdir();
		// Settings, Preferences, LAN folder: the address, a host alone, is tested
		main.findViewById(R.id.but_apps).performClick();
		idle(100);
		// Grid item 0 opens Preferences, and list row 1 is the LAN folder; the address given is a
		// host without a share.
		tapRow(main.findViewById(R.id.grid), 0);
		tapRow(list(), 1);
		find(dialog().getWindow().getDecorView(), EditText.class).setText(host);
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The setting is tested off the main thread and reports "Success" in a toast.
		waitFor("the LAN test", () -> "Success".equals(ShadowToast.getTextOfLatestToast()));
		showMusic();
		// With a LAN folder set, the top of Music offers Device and LAN.
		assertEquals(0, rowOf(list(), "Device"));
		assertEquals(1, rowOf(list(), "LAN"));
		tapRow(list(), 1);
		waitFor("the host's shares", () -> rowOf(list(), share) >= 0);
		tapRow(list(), rowOf(list(), share));
		waitFor("the share", () -> rowOf(list(), "lan-tone") >= 0);
		// a folder that cannot be listed any more: an error, and the listing stays
		gone.delete();
		// Listing the deleted folder fails with an error toast, and the share's listing stays on
		// screen.
		tapRow(list(), rowOf(list(), "gone"));
		waitFor("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: "));
		assertTrue(rowOf(list(), "lan-tone") >= 0);
		tapRow(list(), rowOf(list(), "lan-tone"));
		waitFor("the duration", () -> "0:02".equals(text(R.id.duration)));
		waitFor("the title", () -> "lan-tone".equals(text(R.id.title)));
		// A request for bytes=100- to the player's HTTP server must give 206, the range 100-31999
		// of 32000, and 31900 bytes, which is 32000 minus 100.
		assertEquals("[206, bytes 100-31999/32000, 31900]",
				java.util.Arrays.toString(RulesTest.get(main.getPlayer().httpServer, "bytes=100-")));
	}

	@Test
	public void settingsGridPreferencesExportImportRendererAbout() throws Exception {
		main.findViewById(R.id.but_apps).performClick();
		idle(100);
		GridView grid = main.findViewById(R.id.grid);
		// Six grid items; these tests use 0 Preferences, 1 Add station, 2 export, 3 import, 4
		// Renderer and 5 About.
		assertEquals(6, grid.getCount());
		tapRow(grid, 0); // Preferences
		ListView prefs = list();
		// home screen switch
		tapRow(prefs, 0);
		// Preference row 0 switches the home screen on.
		assertTrue(app.isHomeScreenEnabled());
		// local folder, missing
		tapRow(prefs, 2);
		// Preference row 2 is the local folder. A path that doesn't exist is still saved, and a
		// toast names it.
		Dialog d = dialog();
		find(d.getWindow().getDecorView(), EditText.class).setText("/nowhere");
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("Folder not found: /nowhere", ShadowToast.getTextOfLatestToast());
		assertEquals("/nowhere", app.getLocalMusicPath());
		// LAN folder, a missing share: its test fails after the screen is left
		tapRow(prefs, 1);
		find(dialog().getWindow().getDecorView(), EditText.class).setText(lanHost() + "/nosuch");
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// export, then import the zip
		main.findViewById(R.id.but_apps).performClick();
		// Leaving the screen doesn't cancel the LAN test, so its error toast still arrives.
		idle(100);
		waitFor("the LAN test's error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: "));
		// The export writes HomeRadio.zip into external storage, which must exist first; the zip
		// holds main.db and prefs.xml.
		Environment.getExternalStorageDirectory().mkdirs();
		tapRow(main.findViewById(R.id.grid), 2);
		File zip = new File(Environment.getExternalStorageDirectory(), "HomeRadio.zip");
		try (ZipFile zf = new ZipFile(zip)) {
			assertNotNull(zf.getEntry("main.db"));
			assertNotNull(zf.getEntry("prefs.xml"));
		}
		tapRow(main.findViewById(R.id.grid), 3);
		// Import asks for a file with GET_CONTENT. Returning the zip's file URI copies the
		// settings and then kills the process so the app restarts.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
		assertEquals("Settings copied", ShadowToast.getTextOfLatestToast());
		waitFor("the restart after the import", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		// renderer choice and about
		tapRow(main.findViewById(R.id.grid), 4);
		assertEquals("Renderer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tapRow(main.findViewById(R.id.grid), 5);
		// The About message carries the app's version.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Version: 1.0"));
		// play in background: the radio goes on while the app is not seen
		tapRow(main.findViewById(R.id.grid), 0);
		// Preference row 3 is play in background.
		tapRow(list(), 3);
		assertTrue(app.isPlayInBackground());
		ctl.pause().stop();
		HttpMediaPlayer plr = main.getPlayer();
		assertTrue(plr.isPlaying());
		ctl.destroy(); // but not once the app has ended
		assertFalse(plr.isPlaying());
	}

	/**
	 * Opens Settings and grid item 4, and returns the last alert dialog, which is the renderer
	 * choice.
	 */
	private AlertDialog rendererDialog() {
		main.findViewById(R.id.but_apps).performClick();
		idle(100);
		tapRow(main.findViewById(R.id.grid), 4);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void dlnaRendererTakesPlaybackAndVolumeAndGivesItBack() throws Exception {
		showMusic();
		tapRow(list(), rowOf(list(), "Nova Lane"));
		waitFor("the folder", () -> rowOf(list(), "Morning Tide") == 0);
		tapRow(list(), 0);
		HttpMediaPlayer plr = main.getPlayer();
		waitFor("local playback", plr::isPlaying);
		// Number of streams handed to the local output; it must not grow while the renderer plays.
		int local = Speaker.played.size();
		AlertDialog d = rendererDialog();
		ListView renderers = d.findViewById(R.id.list);
		// The renderer is found by network search and its icon loads afterwards, so the test waits
		// for both.
		waitFor("the renderer with its icon", () -> renderers.getCount() == 1
				&& ((ImageView) item(renderers, 0).findViewById(R.id.icon)).getDrawable() != null);
		// The row shows the device's name and its type.
		assertEquals("Test Renderer / MediaRenderer", ((TextView) item(renderers, 0).findViewById(android.R.id.text1)).getText().toString());
		tapRow(renderers, 0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		// Choosing a renderer stores its UDN in preferences.
		assertNotNull(app.getPrefs().getString(App.PREFS_RENDERER_UDN, null));
		// The same HttpMediaPlayer now reports playing on the renderer.
		waitFor("playback on the renderer", plr::isPlaying);
		main.findViewById(R.id.but_music).performClick(); // back to the player
		idle(100);
		waitFor("the duration from the renderer", () -> "0:03".equals(text(R.id.duration)));
		int vol = plr.getCurrentVolume();
		// On a renderer, volume up changes the renderer's volume and shows it as n/100 in the
		// popup.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals((vol + 1) + "/100", ((TextView) popup().getContentView().findViewById(R.id.value)).getText().toString());
		waitFor("the renderer's volume", () -> plr.getCurrentVolume() == vol + 1);
		// The track ends on the renderer and the next file starts without any local playback.
		waitFor("the next file after the end of the track", () -> "2/2".equals(text(R.id.counter)));
		assertEquals(local, Speaker.played.size());
		// a stored renderer is switched to when it appears again
		URL base = ((org.cynovel.model.meta.RemoteDevice) main.currRenderer).baseURL;
		ListView shown = rendererDialog().findViewById(R.id.list);
		idle(4000); // the dialog's search (5 sends over 2.5 s, answers within 1 s) is over
		new URL(base, "/ssdp/byebye").openStream().close();
		// The open dialog drops the row on byebye and shows it again on alive. The app reconnects
		// to the stored device and announces it in a toast.
		waitFor("the renderer gone", () -> shown.getCount() == 0);
		new URL(base, "/ssdp/alive").openStream().close();
		waitFor("the renderer back", () -> "DLNA device connected:\nTest Renderer".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, shown.getCount());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Local gives playback back to this device
		rendererDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(100);
		// Local clears the stored UDN and the current renderer, and playback returns to the
		// device's output.
		assertNull(app.getPrefs().getString(App.PREFS_RENDERER_UDN, null));
		assertNull(main.currRenderer);
		waitFor("local playback again", () -> Speaker.played.size() > local);
		// a renderer chosen while playback is paused
		waitFor("playback", plr::isPlaying);
		idle(500);
		main.findViewById(R.id.but_music).performClick(); // the player
		idle(100);
		// Pauses the player, so the renderer is then chosen while playback is paused.
		main.findViewById(R.id.play).performClick();
		AlertDialog again = rendererDialog();
		waitFor("the renderer", () -> ((ListView) again.findViewById(R.id.list)).getCount() == 1);
		tapRow(again.findViewById(R.id.list), 0);
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		// Playback moves to the renderer without starting.
		assertFalse(plr.isPlaying());
	}

	@Test
	public void networkTypeChangeRestartsTheRouterAndSearches() throws Exception {
		File log = new File("target/renderer.log");
		// Counts the renderer log's lines for answered search requests, so a new search raises the
		// count.
		java.util.function.IntSupplier searches = () -> {
			try {
				return (int) java.nio.file.Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("answered M-SEARCH")).count();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		};
		idle(3000); // the searches from the start are over
		int n = searches.getAsInt();
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The active network type is unchanged, so the broadcast starts no search, as the same
		// count 1.5 s later shows.
		app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)); // the same type: nothing
		idle(1500);
		assertEquals(n, searches.getAsInt());
		// Switching to Ethernet and broadcasting again restarts the router, which searches again
		// and stays enabled.
		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_ETHERNET, 0, true,
				android.net.NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("a new search", () -> searches.getAsInt() > n);
		assertTrue(app.upnpService.router.isEnabled());
	}

	@Test
	public void volumeKeysShowThePopupStepAndLongPressSkips() {
		// Alpha's rating puts it first, so the built-in station is row 1.
		addStation("Alpha", RADIO + "/test", 50000);
		showStations();
		tapRow(list(), 1); // Radio Paradise, after Alpha
		waitFor("playback", () -> main.getPlayer().isPlaying());
		AudioManager am = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
		int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A short press of volume up raises the music stream by one step and shows value/max in a
		// popup.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(vol + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		TextView value = popup().getContentView().findViewById(R.id.value);
		assertEquals((vol + 1) + "/" + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), value.getText().toString());
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		main.dispatchKeyEvent(down);
		// A repeat flagged as a long press, 600 ms after the press, turns volume down into a skip
		// to Alpha and leaves the volume unchanged.
		main.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 600, 1, KeyEvent.FLAG_LONG_PRESS));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("Alpha", text(R.id.album_station));
		assertEquals(vol + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void homeScreenOpensMainAndKeepsItOnBack() {
		// HomeScreen starts Main and finishes at once.
		HomeScreen hs = Robolectric.buildActivity(HomeScreen.class).setup().get();
		assertTrue(hs.isFinishing());
		assertEquals(Main.class.getName(), shadowOf(hs).getNextStartedActivity().getComponent().getClassName());
		showStations();
		// Back from the station list keeps Main open while the home screen setting is on, and
		// finishes it once the setting is off.
		app.setHomeScreenEnabled(true);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		app.setHomeScreenEnabled(false);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
