/*
 * Holds the app-wide state. It creates a UPnP service, serves the shared preferences and owns a
 * lazily opened SQLite database of radio stations and favorite paths. Station ratings are played
 * seconds, which setStationPlaySeconds rebalances so their sum stays near a cap. editStation
 * builds the add/edit dialog: pickUrl opens WebView dialogs for choosing a playlist link or an
 * icon image, pickImage downloads and shrinks icons off the main thread, and saveStation writes
 * the row. reloadDb drops the cached helper and favorites set, so the next getDb and getFavorites
 * reopen and reread the database.
 */
package com.selrevan.home_radio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.cynovel.UpnpService;
import org.cynovel.model.types.TypeBase;

public class App extends Application {
	/**
	 * Name of the preferences file that holds every PREFS_* key below; getSharedPrefsFile builds
	 * the on-disk path from this same name.
	 */
	public static final String PREFS_NAME = "prefs";

	public static final String PREFS_LAN_URL = "lan_url";

	public static final String PREFS_RENDERER_UDN = "renderer";

	public static final String PREFS_LOCAL_DIR = "local_dir";

	public static final String PREFS_SHUFFLE = "shuffle";

	public static final String PREFS_REPEAT = "repeat";

	public static final String PREFS_PLAY_IN_BACKGROUND = "play_in_background";

	/**
	 * One day in seconds (86400). It is the highest rating one station can get, the value
	 * setStationPlaySeconds aims to keep the sum of all ratings under, and the rating
	 * setStationFavorite gives a favorite.
	 */
	public static final int MAX_RATING_SECONDS = 24 * 60 * 60;

	public UpnpService upnpService;

	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class.
	 */
	public static final Handler handler = new Handler();

	private interface OnImagePicked {
		void onImagePicked(byte[] data);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The override accepts only device types for which implementsVersion(Main.TYPE_RENDERER)
		// is true.
		upnpService = new UpnpService(this, "Kitchen Radio", "1.0") {
			@Override
			public boolean shouldParseDevice(TypeBase.DeviceType type) {
				return type.implementsVersion(Main.TYPE_RENDERER);
			}
		};
	}

	public SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public File getDbFile() {
		return getDatabasePath(Db.DB_NAME);
	}

	public File getSharedPrefsFile() {
		// Steps from the files directory up one level into shared_prefs. The canonical path
		// resolves the "..", and if that throws, the unresolved path is returned.
		File f = new File(getFilesDir(), "../shared_prefs/" + PREFS_NAME + ".xml");
		try {
			f = new File(f.getCanonicalPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f;
	}

	private Db db;

	/**
	 * The helper is created at most once while cached; getWritableDatabase runs Db.onCreate or
	 * onUpgrade the first time the file needs it.
	 */
	synchronized SQLiteDatabase getDb() {
		if (db == null) db = new Db(this);
		return db.getWritableDatabase();
	}

	synchronized void reloadDb() {
		// Closing and dropping the helper and the favorites cache makes the next getDb and
		// getFavorites open and read the file afresh.
		if (db != null) db.close();
		db = null;
		favorites = null;
	}

	public String getLanUrl() {
		return getPrefs().getString(PREFS_LAN_URL, null);
	}

	public String getLocalMusicPath() {
		SharedPreferences prefs = getPrefs();
		String s = prefs.getString(PREFS_LOCAL_DIR, null);
		if (s == null) {
			// The public Music directory is the default, and it is stored at once, so later calls
			// return the stored path rather than looking it up again.
			s = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_MUSIC).toString();
			if (s != null) prefs.edit().putString(PREFS_LOCAL_DIR, s).apply();
		}
		return s;
	}

	void setLanUrl(String url) {
		getPrefs().edit().putString(PREFS_LAN_URL, url).apply();
	}

	public static class Db extends SQLiteOpenHelper {
		private static final String DB_NAME = "main.db";

		/**
		 * Raising this runs onUpgrade on existing installs; each new version needs its own step
		 * there.
		 */
		private static final int VERSION = 3;

		public static final String TABLE_SETTINGS = "settings";

		public static final String TABLE_STATIONS = "stations";

		public static final String TABLE_FAVORITES = "favorites";

		public static final String COLUMN_ID = "_id";

		public static final String COLUMN_STATIONS_URL = "url";

		public static final String COLUMN_STATIONS_NAME = "name";

		public static final String COLUMN_STATIONS_ICON = "icon";

		public static final String COLUMN_STATIONS_RATING = "rating";

		public static final String COLUMN_FAVORITES_PATH = "path";

		private final Context ctx;

		Db(Context context) {
			super(context, DB_NAME, null, VERSION);
			ctx = context;
		}

		private static void addStation(SQLiteDatabase db, String url,
									   String name, byte[] icon) {
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_STATIONS_URL, url);
			cv.put(COLUMN_STATIONS_NAME, name);
			cv.put(COLUMN_STATIONS_ICON, icon);
			db.insert(TABLE_STATIONS, null, cv);
		}

		private static void addFavoritesTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_FAVORITES + "(" + COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_FAVORITES_PATH + " TEXT" + ")");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_STATIONS + "(" +
					COLUMN_ID + " INTEGER PRIMARY KEY," +
					COLUMN_STATIONS_URL + " TEXT," +
					COLUMN_STATIONS_NAME + " TEXT," +
					COLUMN_STATIONS_ICON + " BLOB," +
					COLUMN_STATIONS_RATING + " INTEGER" +
					")");
			// If the asset can't be read, iconData stays null and the default station is still
			// inserted, just without an icon.
			byte[] iconData = null;
			try {
				final InputStream is = ctx.getAssets().open("radio-paradise.png");
				final ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
				Utils.copyStream(is, bos);
				iconData = bos.toByteArray();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			addStation(db, "http://stream-uk1.radioparadise.com/mp3-128", "Radio Paradise", iconData);
			// A fresh install builds the favorites table here, so it ends with the same schema as
			// an install upgraded to version 3.
			addFavoritesTable(db);
		}

		private static void addColumn(SQLiteDatabase db, String table, String column, String type) {
			db.execSQL("ALTER TABLE " + table + " ADD " + column + " " + type);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 2) {
				addColumn(db, TABLE_STATIONS, COLUMN_STATIONS_RATING, "INTEGER");
			}
			if (oldVersion < 3) {
				addFavoritesTable(db);
			}
		}
	}

	public void showToast(CharSequence s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int id) {
		showToast(getText(id));
	}

	void deleteStation(long id) {
		getDb().delete(Db.TABLE_STATIONS, Db.COLUMN_ID + "=" + id, null);
	}

	/**
	 * Adds sec to one station's rating and lowers the others so the total falls back toward
	 * MAX_RATING_SECONDS. The first pass sums all ratings with sec added; the excess over the cap
	 * is then split evenly, rounded up, over the other n-1 stations. The second pass walks rows in
	 * ascending rating order and floors each new rating at its position index. Example: ratings 0,
	 * 50000, 80000, with 10000 added to the first, sum to 140000. The excess is 53600, so decr is
	 * 26800 and the results are 10000, 23200 and 53200, exactly 86400.
	 */
	public void setStationPlaySeconds(long stationId, int sec) {
		Utils.log("Add rating to station " + stationId + ": " + sec);
		SQLiteDatabase db = getDb();
		// Reading and updating run in one transaction, so the sum and the updates it drives apply
		// together; endTransaction in finally rolls everything back if anything throws before
		// setTransactionSuccessful.
		db.beginTransaction();
		try {
			try (Cursor c = db.query(Db.TABLE_STATIONS, new String[]{
					Db.COLUMN_ID, Db.COLUMN_STATIONS_RATING
			}, null, null, null, null, Db.COLUMN_STATIONS_RATING)) {
				int total = 0;
				int n = c.getCount();
				int newStationRating = 0;
				while (c.moveToNext()) {
					long id = c.getLong(0);
					int r = c.getInt(1);
					if (id == stationId) {
						r += sec;
						newStationRating = r;
					}
					total += r;
				}
				newStationRating = Math.min(newStationRating, MAX_RATING_SECONDS);
				// keep the sum of all ratings within MAX_RATING_SECONDS by lowering the other stations
				total -= MAX_RATING_SECONDS;
				if (total < 0) total = 0;
				int decr = total;
				if (total > 0) {
					Utils.log("Subtract rating from stations: " + total);
					// (total + n - 2) / (n - 1) is total divided by n - 1, rounded up. With only
					// one station, decr stays the whole excess.
					if (n > 1) decr = (total + n - 2) / (n - 1);
				}
				int minRating = 0;
				ContentValues cv = new ContentValues();
				// Rewinds to before the first row, so the second pass reads the same rows again.
				c.moveToPosition(-1);
				while (c.moveToNext()) {
					long id = c.getLong(0);
					int r;
					if (id == stationId) {
						r = Math.max(newStationRating, minRating);
					} else {
						r = c.getInt(1);
						int oldR = r;
						r -= decr;
						r = Math.max(r, minRating);
						// Rows whose rating doesn't change are skipped to save an update, but they
						// still take up a position, so minRating still grows.
						if (r == oldR) {
							minRating++;
							continue;
						}
					}
					cv.clear();
					cv.put(Db.COLUMN_STATIONS_RATING, r);
					db.update(Db.TABLE_STATIONS, cv, Db.COLUMN_ID + "=" + id, null);
					minRating++;
				}
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
		}
	}

	public void setStationFavorite(long stationId, boolean isFavorite) {
		ContentValues cv = new ContentValues();
		// Favoriting sets the top rating setStationPlaySeconds allows; unfavoriting resets it to
		// 0.
		cv.put(Db.COLUMN_STATIONS_RATING, isFavorite ? MAX_RATING_SECONDS : 0);
		getDb().update(Db.TABLE_STATIONS, cv, Db.COLUMN_ID + "=" + stationId, null);
	}

	@SuppressLint("StaticFieldLeak")
	private void pickImage(String uri, OnImagePicked cb) {
		new Utils.AsyncTask() {
			private static final int ICON_MAX_SIZE = 320;

			byte[] data;

			String err;

			@Override
			protected void onPreExecute() {
				showToast(getString(R.string.loading) + " " + uri);
			}

			@Override
			protected void doInBackground() {
				try {
					final URL url = new URL(uri);
					final InputStream is = url.openStream();
					try {
						Bitmap bm = BitmapFactory.decodeStream(is);
						if (bm != null) {
							bm = Utils.limitBitmapSize(bm, ICON_MAX_SIZE, ICON_MAX_SIZE, true);
							final ByteArrayOutputStream bos = new ByteArrayOutputStream(20000);
							if (bm.compress(Bitmap.CompressFormat.PNG, 50, bos)) {
								data = bos.toByteArray();
							}
						} else {
							err = "Failed to load image";
						}
					} finally {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					err = e.getMessage();
				}
			}

			@Override
			protected void onPostExecute() {
				if (data != null) {
					cb.onImagePicked(data);
				} else {
					if (err != null) showToast(err);
				}
			}
		}.executeParallel();
	}

	private interface OnUrlChosen {
		boolean shouldOverrideUrlLoading(String url, boolean isImage);
	}

	@SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
	private void pickUrl(Activity a, int title, String url, boolean pickImages, OnUrlChosen cb) {
		WebView wv = new WebView(a);
		wv.loadUrl(url);
		// A minimum height of 64dp, converted to pixels with the screen density, so the
		// wrap-content dialog doesn't collapse before the page has loaded.
		wv.setMinimumHeight((int) (64 * a.getResources().getDisplayMetrics().density));
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setUseWideViewPort(false);
		Dialog dlg = new Dialog(a);
		if (title != 0) dlg.setTitle(title);
		dlg.setContentView(wv, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dlg.show();
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onLoadResource(WebView view, String url) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ok = cb.shouldOverrideUrlLoading(url, false);
				if (ok) {
					view.stopLoading();
					dlg.dismiss();
				}
				return ok;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
															  String url) {
				return super.shouldInterceptRequest(view, url);
			}
		});
		if (pickImages) {
			// On touch-down over an image, the image URL goes to cb with isImage true. The
			// listener returns false so the WebView still handles the touch itself.
			wv.setOnTouchListener((v, me) -> {
				if (me.getAction() == MotionEvent.ACTION_DOWN) {
					final WebView.HitTestResult hr = wv.getHitTestResult();
					if (hr != null) {
						switch (hr.getType()) {
							case WebView.HitTestResult.IMAGE_TYPE:
								final String imageUrl = hr.getExtra();
								if (cb.shouldOverrideUrlLoading(imageUrl, true)) {
									wv.stopLoading();
									dlg.dismiss();
								}
								break;
						}
					}
				}
				return false;
			});
		}
	}

	/**
	 * An id of -1 inserts a new row and returns its id (SQLiteDatabase.insert returns -1 on
	 * failure); any other id updates that row. The rating is not in cv, so an edit keeps it.
	 */
	private long saveStation(String name, String url, byte[] icon, long id) {
		ContentValues cv = new ContentValues();
		cv.put(Db.COLUMN_STATIONS_URL, url);
		cv.put(Db.COLUMN_STATIONS_NAME, name);
		cv.put(Db.COLUMN_STATIONS_ICON, icon);
		final SQLiteDatabase db = getDb();
		if (id == -1) {
			id = db.insert(Db.TABLE_STATIONS, null, cv);
		} else {
			db.update(Db.TABLE_STATIONS, cv, Db.COLUMN_ID + "=" + id, null);
		}
		return id;
	}

	@SuppressLint("InflateParams")
	void editStation(Main main, int icon, String title, long id) {
		final View root = main.getLayoutInflater().inflate(
				R.layout.edit_station, null);

		final EditText edName = root.findViewById(R.id.name);
		final EditText edUrl = root.findViewById(R.id.url);
		final ImageButton butIcon = root.findViewById(R.id.icon);
		final byte[][] bmData = new byte[][]{
				null
		};

		final View butTest = root.findViewById(R.id.test);
		// Test plays the typed URL through a ShoutcastPlayer handed to main.setPlayer. Errors and
		// playback start show as toasts, and so does the first metadata that has an album, artist
		// or title, only once.
		butTest.setOnClickListener(v -> {
			final String url = edUrl.getText().toString();
			final HttpMediaPlayer plr = new NetStationList.ShoutcastPlayer(main, url);
			plr.setMediaPlayerListener(new HttpMediaPlayer.MediaPlayerListener() {
				boolean gotMetadata;

				@Override
				public void showPrepareProgress(boolean on) {
				}

				@Override
				public void onError(String err) {
					showToast("Error: " + err);
				}

				@Override
				public void onPlaybackStart() {
					showToast("Playback starts");
				}

				@Override
				public void onPositionChanged(int currPos, int playlistLength) {
				}

				@Override
				public void onPlaylistPrepared() {
				}

				@Override
				public void onPlaylistFinished() {
				}

				@Override
				public void onMetadataReceived(String album, String artist, String title, String station, byte[] albumArt, byte[] stationIcon) {
					if (!gotMetadata && (!TextUtils.isEmpty(album) || !TextUtils.isEmpty(artist) || !TextUtils.isEmpty(title))) {
						gotMetadata = true;
						String s = "Received metadata:";
						if (!TextUtils.isEmpty(album)) s += "\nalbum = " + album;
						if (!TextUtils.isEmpty(artist)) s += "\nartist = " + artist;
						if (!TextUtils.isEmpty(title)) s += "\ntitle = " + title;
						showToast(s);
					}
				}
			});
			main.setPlayer(plr);
		});

		final View butPreset = root.findViewById(R.id.preset);
		// Offers a station directory. Only links whose extension maps to a pls or m3u MIME type
		// are taken; other http(s) links outside the directory site show a toast and are left to
		// load.
		butPreset.setOnClickListener(v -> {
			final String webUrl = "http://www.listenlive.eu/";
			pickUrl(main, 0, webUrl, false, new OnUrlChosen() {
				void onUrlChosen(String url) {
					final Uri uri = Uri.parse(url);
					final List<String> paths = uri.getPathSegments();
					// The name is the last path segment up to its first dot, so "jazz.pls" gives
					// "jazz"; the generic "play" or "listen" falls back to the host name.
					if (!paths.isEmpty()) {
						String name = paths.get(paths.size() - 1);
						int dot = name.indexOf('.');
						if (dot != -1) name = name.substring(0, dot);
						if (name.equals("play") || name.equals("listen")) {
							name = uri.getHost();
						}
						edName.setText(name);
					}
					// The scheme is stripped before the URL field is filled.
					if (url.startsWith("http://"))
						url = url.substring(7);
					else if (url.startsWith("https://"))
						url = url.substring(8);
					edUrl.setText(url);
					// The old icon is cleared because it belongs to the previous station; the test
					// button is then clicked to try the new stream at once.
					butIcon.setImageResource(R.drawable.icon);
					bmData[0] = null;
					butTest.performClick();
				}

				@Override
				public boolean shouldOverrideUrlLoading(String url, boolean isImage) {
					if (url.startsWith("http://") || url.startsWith("https://")) {
						final String ext = Utils.getExtension(url);
						final String mime = Utils.getMimeType(ext);
						if ("audio/x-scpls".equals(mime) || "audio/x-mpegurl".equals(mime)) {
							onUrlChosen(url);
							return true;
						}
						if (!url.startsWith(webUrl)) {
							showToast("Unsupported mime type: " + mime);
						}
					}
					return false;
				}
			});
		});

		if (id != -1) {
			Cursor c = getDb().query(Db.TABLE_STATIONS, new String[]{
					Db.COLUMN_STATIONS_NAME, Db.COLUMN_STATIONS_URL, Db.COLUMN_STATIONS_ICON
			}, Db.COLUMN_ID + "=" + id, null, null, null, null);
			try {
				if (c.moveToFirst()) {
					edName.setText(c.getString(0));
					edUrl.setText(c.getString(1));
					byte[] icData = c.getBlob(2);
					if (icData != null) {
						// The stored icon bytes are kept in bmData, so saving without picking a
						// new image keeps the icon.
						bmData[0] = icData;
						butIcon.setImageBitmap(
								BitmapFactory.decodeByteArray(icData, 0, icData.length));
					}
				}
			} finally {
				c.close();
			}
		}

		final AlertDialog dlg = new AlertDialog.Builder(main)
				.setIcon(icon)
				.setTitle(title)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					final String name = edName.getText().toString();
					final String uri = edUrl.getText().toString();
					saveStation(name, uri, bmData[0], id);
					if (id == -1) {
						// A new station restarts the station list; an edit only refreshes the
						// cursor when the current content is a NetStationList.
						main.startStationList();
					} else {
						Fragment f = main.getContent();
						if (f instanceof NetStationList) {
							((NetStationList) f).setCursor();
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setView(root)
				.create();
		dlg.setCanceledOnTouchOutside(false);

		// The image search needs a name; it looks for transparent images of "radio " plus the
		// name.
		butIcon.setOnClickListener(v -> {
			final String name = edName.getText().toString();
			if (name.length() == 0) {
				showToast(R.string.enter_name);
			} else {
				String url = "https://www.google.com/search?tbm=isch&tbs=ic:trans&q=" + Uri.encode("radio " + name);
				pickUrl(main, R.string.select_image, url, true, new OnUrlChosen() {
					@Override
					public boolean shouldOverrideUrlLoading(String url, boolean isImage) {
						// Pages on the search site itself load normally. Other http(s) links are
						// accepted when tapped as an image or when their extension's MIME base is
						// "image". A data: URL is read locally: its MIME type sits between "data:"
						// and the first ';' and must be an image, and a base64 payload is decoded.
						// A data: URL without a base64 payload, or any other scheme, returns true,
						// which closes the dialog without loading an image.
						if (!url.startsWith("https://www.google")) {
							if (url.startsWith("http://") || url.startsWith("https://")) {
								if (!isImage) {
									final String ext = Utils.getExtension(url);
									final String mime = Utils.getMimeType(ext);
									final String mimeBase = Utils.getMimeTypeBase(mime);
									isImage = "image".equals(mimeBase);
									if (!isImage) showToast("Unsupported mime type: " + mime);
								}
								if (isImage) {
									onUrlChosen(url);
									return true;
								}
							} else {
								if (url.startsWith("data:")) {
									final int i = url.indexOf(';');
									if (i != -1) {
										final String mime = url.substring(5, i);
										final String mimeBase = Utils.getMimeTypeBase(mime);
										if (!"image".equals(mimeBase)) {
											showToast("Unsupported mime type: " + mime);
											return false;
										}
										final String s = url.substring(i + 1);
										if (s.startsWith("base64,")) {
											final byte[] data = Base64.decode(s.substring(7), Base64.DEFAULT);
											return loadImage(data);
										}
										return true;
									}
								}
								showToast("Unsupported URL: " + url);
								return true;
							}
						}
						return false;
					}

					// Unlike pickImage, this stores the bytes as given, without resizing. It
					// returns false on undecodable data, so the picker stays open.
					private boolean loadImage(byte[] data) {
						Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (bm != null) {
							bmData[0] = data;
							showToast(String.format(Locale.US, "Image loaded %dx%d", bm.getWidth(), bm.getHeight()));
							butIcon.setImageBitmap(bm);
							return true;
						}
						return false;
					}

					private void onUrlChosen(String url) {
						pickImage(url, data -> {
							// The download finishes asynchronously, so its result is applied only
							// while the edit dialog is still open.
							if (dlg.isShowing()) {
								loadImage(data);
							}
						});
					}
				});
			}
		});
		dlg.show();
		// AlertDialog creates its buttons only in show(), so getButton must come after it.
		Button butOk = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		final TextWatcher tw = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				butOk.setEnabled(edName.getText().length() != 0 &&
						edUrl.getText().length() != 0);
			}
		};
		edName.addTextChangedListener(tw);
		edUrl.addTextChangedListener(tw);
		// Sets the starting state of OK: it is enabled only when both fields are non-empty. The
		// argument is unused, so null is fine.
		tw.afterTextChanged(null);
	}

	/**
	 * Favorite paths cached in memory; null means not yet loaded from the table.
	 */
	private Set<String> favorites;

	/**
	 * The returned set is the live cache shared with addFavorite and removeFavorite.
	 */
	public synchronized Set<String> getFavorites() {
		if (favorites == null) {
			favorites = new HashSet<>();
			Cursor c = getDb().query(Db.TABLE_FAVORITES, new String[]{
					Db.COLUMN_FAVORITES_PATH
			}, null, null, null, null, null);
			try {
				while (c.moveToNext()) {
					favorites.add(c.getString(0));
				}
			} finally {
				c.close();
			}
		}
		return favorites;
	}

	public synchronized void addFavorite(String path) {
		// Set.add is true only for a new path, so duplicates never reach the table.
		if (getFavorites().add(path)) {
			ContentValues cv = new ContentValues();
			cv.put(Db.COLUMN_FAVORITES_PATH, path);
			getDb().insert(Db.TABLE_FAVORITES, null, cv);
		}
	}

	public synchronized void removeFavorite(String path) {
		if (getFavorites().remove(path)) {
			getDb().delete(Db.TABLE_FAVORITES, Db.COLUMN_FAVORITES_PATH + "=?", new String[]{path});
		}
	}

	public boolean isHomeScreenEnabled() {
		PackageManager pm = getPackageManager();
		// True only when explicitly enabled; the default state (COMPONENT_ENABLED_STATE_DEFAULT)
		// reads as false even if the manifest enables the component.
		return pm.getComponentEnabledSetting(new ComponentName(this, HomeScreen.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	public void setHomeScreenEnabled(boolean on) {
		PackageManager pm = getPackageManager();
		// DONT_KILL_APP keeps the app's process running while the component state changes.
		pm.setComponentEnabledSetting(new ComponentName(this, HomeScreen.class), on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	public boolean isPlayInBackground() {
		// Defaults to false when the preference was never set.
		return getPrefs().getBoolean(PREFS_PLAY_IN_BACKGROUND, false);
	}

}
