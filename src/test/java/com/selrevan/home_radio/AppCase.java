/*
 * Base for the app's screen tests. Before each test it installs Speaker, registers an icon for the
 * video app's package so the player's info menu offers a video search, and starts Main through its
 * full setup. After each test it clears the player and shuts down the UPnP service. The static
 * helpers run the main looper in 20 ms steps against real time, so background threads can finish,
 * and they find, tap and long-press list rows, popup menu items and dialogs. mp3 writes small MP3
 * files for the music tests.
 */
package com.selrevan.home_radio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;
import android.app.Fragment;
import android.app.ListFragment;

import com.selrevan.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import speaker.Speaker;
import tags.TagReader;

/** Starts Main as the launcher does, with the host's audio output and tag reader stand-ins; helpers to act on its screens */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TagReader.class)
public abstract class AppCase {
	/**
	 * The host that the tests build station URLs on.
	 */
	static final String RADIO = "stream-uk1.radioparadise.com";
	ActivityController<Main> ctl;
	Main main;
	App app;

	@Before
	public void startApp() {
		Speaker.install();
		// YouTube present, so the player's info menu offers the video search
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.setApplicationIcon("com.google.android.youtube", new android.graphics.drawable.ColorDrawable());
		ctl = Robolectric.buildActivity(Main.class).setup();
		main = ctl.get();
		app = main.app;
		// music is set here, not where it is declared, because the app and its files directory
		// exist only once Main is set up.
		music = new File(app.getFilesDir(), "music");
	}

	@After
	public void stopApp() {
		// Clears the player, then shuts down the UPnP service that startApp's Main brought up.
		main.setPlayer(null);
		app.upnpService.shutdown();
	}

	/** Runs the main looper for ms of real time */
	static void idle(long ms) {
		// Steps until ms of wall-clock time have passed; for example idle(100) runs about two or
		// three steps, since each step takes at least 40 ms of real time.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) step();
	}

	private static void step() {
		// Each step moves the main looper's clock on 20 ms and runs what is due, then sleeps 20 ms
		// so that background threads make progress in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// An interrupt is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier c) {
		// The condition is checked before each step and the deadline after it, so the test fails
		// after 20 s of real time without the condition holding.
		for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); step())
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
	}

	String text(int id) {
		TextView tv = main.findViewById(id);
		// A missing view or one that is not VISIBLE counts as "", so waits can compare text
		// without null checks.
		return tv != null && tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	long addStation(String name, String url, int rating) {
		ContentValues cv = new ContentValues();
		cv.put(App.Db.COLUMN_STATIONS_NAME, name);
		cv.put(App.Db.COLUMN_STATIONS_URL, url);
		cv.put(App.Db.COLUMN_STATIONS_RATING, rating);
		return app.getDb().insert(App.Db.TABLE_STATIONS, null, cv);
	}

	/** A list row as the screen shows it, to touch */
	static View row(AdapterView<?> list, int pos) {
		// Children are counted from the first visible position: pos 5 with first visible 3 is
		// child 2. A row off screen has no child, so it is bound afresh instead.
		View v = list.getChildAt(pos - list.getFirstVisiblePosition());
		return v != null ? v : item(list, pos);
	}

	/** A list row bound afresh from the list's data, to read */
	static View item(AdapterView<?> list, int pos) {
		// A null convertView makes the adapter build a new view, which reflects the list's current
		// data.
		return list.getAdapter().getView(pos, null, list);
	}

	static void tapRow(AdapterView<?> list, int pos) {
		// performItemClick runs the list's click listener with the row's view, position and id,
		// then the looper gets 100 ms.
		list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
		idle(100);
	}

	static void holdRow(AdapterView<?> list, int pos) {
		// Calls the long-click listener directly, so one must be set; its return value is ignored.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, list.getItemIdAtPosition(pos));
		idle(100);
	}

	/** Picks the item titled title in the popup menu that shows now */
	static void menu(String title) {
		// Only the latest popup is searched, and entries that are not PopupMenu.Item are skipped;
		// if no title matches, the test fails.
		ListView items = popup().getContentView().findViewById(R.id.popup_menu_items);
		for (int i = 0; i < items.getCount(); i++) {
			Object it = items.getItemAtPosition(i);
			if (it instanceof PopupMenu.Item && title.contentEquals(((PopupMenu.Item) it).title)) {
				tapRow(items, i);
				return;
			}
		}
		fail("no menu item " + title);
	}

	static android.widget.PopupWindow popup() {
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static Dialog dialog() {
		// Fails the test at once if no dialog has been shown.
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return d;
	}

	/** An MP3 file of ms milliseconds at 128 kbit/s: frame headers and silence */
	static File mp3(File dir, String name, int ms) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		// 16 bytes per millisecond is 128 kbit/s, so 1000 ms gives 16000 bytes.
		byte[] b = new byte[ms * 16];
		// Writes a three-byte header every 417 bytes, with zeros between. A header goes only where
		// more than 417 bytes remain, so 16000 bytes get 38 headers, at 0 through 15429.
		for (int i = 0; i + 417 < b.length; i += 417) {
			b[i] = (byte) 0xff;
			b[i + 1] = (byte) 0xfb;
			b[i + 2] = (byte) 0x90;
		}
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(b);
		}
		return f;
	}

	/**
	 * Root of the local music folder under the app's files directory; startApp sets it.
	 */
	File music;

	ListView list() {
		Fragment f = main.getContent();
		// The content is either a ListFragment or a fragment whose layout holds a list with the
		// platform's list id.
		return f instanceof ListFragment ? ((ListFragment) f).getListView()
				: ((ViewGroup) f.getView()).findViewById(android.R.id.list);
	}

	/** The row that shows name, or -1 */
	int rowOf(AdapterView<?> list, String name) {
		// Each row is bound afresh through item, so rows off screen are found too; the first match
		// wins.
		for (int i = 0; i < list.getCount(); i++)
			if (name.contentEquals(((TextView) item(list, i).findViewById(R.id.name)).getText())) return i;
		return -1;
	}

	void showStations() {
		main.onBackPressed(); // the player gives way to the station list
		idle(300);
	}

	void showMusic() throws Exception {
		// Builds a folder with two files, a nested folder B/sub with one, a file at the top and a
		// text file. At 10 ms the text file is 160 bytes, too short for any header.
		mp3(new File(music, "Nova Lane"), "Morning Tide.mp3", 3000);
		mp3(new File(music, "Nova Lane"), "Salt and Glass.mp3", 30000);
		mp3(new File(music, "B/sub"), "x.mp3", 1000);
		mp3(music, "a.mp3", 10000);
		mp3(music, "notes.txt", 10);
		// The local folder preference must point at music before the Music tab is opened.
		app.getPrefs().edit().putString(App.PREFS_LOCAL_DIR, music.getPath()).apply();
		main.findViewById(R.id.but_music).performClick();
		idle(100);
		// Waits for rows rather than a fixed time, so a slow listing doesn't fail the setup.
		waitFor("the music folder", () -> list().getCount() > 0);
	}

	static <T extends View> T find(View v, Class<T> c) {
		// Depth-first search that returns the first view of class c, the root included, or null.
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}
}
