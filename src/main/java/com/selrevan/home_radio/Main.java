/*
 * Hosts the app's single screen. Three tab buttons swap the content fragment between the station
 * list, the music browser and settings, or a player view when a player of the matching kind
 * exists. The activity owns the current HttpMediaPlayer, routes volume keys to it and pauses or
 * resumes it with the activity unless background play is on. A UPnP registry listener keeps a list
 * of media renderers on the UI thread; the renderer dialog shows that list, and the stored
 * renderer is picked again when it appears. A one-result YouTube search and a zip export and
 * import of the database and preferences files complete it.
 */
package com.selrevan.home_radio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.PopupMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.cynovel.UpnpService;
import org.cynovel.model.meta.Device;
import org.cynovel.model.meta.Icon;
import org.cynovel.model.meta.RemoteDevice;
import org.cynovel.model.types.TypeBase;
import org.cynovel.registry.Registry;
import org.cynovel.transport.Router;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Main extends Activity {
	/**
	 * deviceAdded and deviceRemoved, in both listeners, test each device against this with
	 * implementsVersion, so only media renderers reach the device list.
	 */
	public static final TypeBase.ServiceType TYPE_RENDERER = new TypeBase.ServiceType("MediaRenderer");

	private View butRadio, butMusic, butSettings;
	/**
	 * The tab shown as activated; activateButton keeps at most one tab activated, and stopPlayer
	 * uses it to choose which list replaces a closed player view.
	 */
	private View currSelectedBut;
	long activeRadioStationId;

	App app;
	private HttpMediaPlayer player;
	private WifiManager.WifiLock wifiLock;
	/**
	 * True between onStart and onStop; deviceAdded switches to the stored renderer only while this
	 * is set or background play is enabled.
	 */
	private boolean isActive;

	/**
	 * Set by the long-press event of a held volume key so the matching key-up does not also step
	 * the volume; reset by each fresh key-down whose repeat count is zero.
	 */
	private boolean volKeyHandled;
	/**
	 * The open volume popup, or null; VolumeControl.dismiss nulls it, so the next key-up builds a
	 * new popup from the player's current volume.
	 */
	private VolumeControl volumeControl;

	private UpnpService.ConnectivityBroadcastReceiver broadcastReceiver;
	/**
	 * UDN of the renderer the user chose, read from preferences in onCreate and rewritten by the
	 * renderer dialog; null means play locally.
	 */
	private String selectedRendererUdn;
	/**
	 * Renderer in use, or null for local output; set only through onRendererChanged.
	 */
	public Device currRenderer;
	/**
	 * Renderers reported by the registry, changed only on the UI thread; the dialog adapter and
	 * its checked positions index straight into this list.
	 */
	private final List<Device> devices = new ArrayList<>();

	/**
	 * The running YouTube search, or null; a new search cancels it and its onPostExecute clears
	 * it.
	 */
	private Utils.AsyncTask youtubeSearch;
	private View decorView;

	public interface FragmentOps {
		void onBackPressed();
	}

	/**
	 * A message holding a stray percent sign makes String.format throw, so such text must be
	 * passed as an argument.
	 */
	static void log(String s, Object... args) {
		Log.i("LCG", String.format(s, args));
	}

	void toast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	void toast(int id) {
		toast(app.getString(id));
	}

	/**
	 * Committing with state loss allowed lets the swap go through even after the activity state
	 * has been saved; such a change is not restored with that state.
	 */
	public void replaceContent(Fragment f) {
		FragmentManager fm = getFragmentManager();
		fm.beginTransaction().replace(R.id.content, f).commitAllowingStateLoss();
	}

	private void removeContent(Fragment f) {
		getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
	}

	Fragment getContent() {
		return getFragmentManager().findFragmentById(R.id.content);
	}

	public void startStationList() {
		activateButton(butRadio);
		replaceContent(new NetStationList());
	}

	private void startMusicBrowser() {
		activateButton(butMusic);
		replaceContent(new MusicBrowser());
	}

	public void startPreferences() {
		activateButton(butSettings);
		replaceContent(new Preferences());
	}

	private void activateButton(View v) {
		if (currSelectedBut != null) currSelectedBut.setActivated(false);
		if (v != null) v.setActivated(true);
		currSelectedBut = v;
	}

	/**
	 * Reads the stored renderer UDN before registering the registry listener, so devices that
	 * arrive are already matched against it, then opens the radio tab.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App) getApplication();
		setContentView(R.layout.main);

		broadcastReceiver = app.upnpService.new ConnectivityBroadcastReceiver(app);
		decorView = getWindow().getDecorView();
		butRadio = findViewById(R.id.but_radio);
		butRadio.setOnClickListener(v -> onClickRadio());
		butMusic = findViewById(R.id.but_music);
		butMusic.setOnClickListener(v -> onClickMusic());
		butSettings = findViewById(R.id.but_apps);
		butSettings.setOnClickListener(v -> onClickSettings());

		selectedRendererUdn = app.getPrefs().getString(App.PREFS_RENDERER_UDN, null);
		app.upnpService.registry.addListener(regListener);

		onClickRadio();
		// Posted rather than called because the fragment transaction from onClickRadio is
		// committed asynchronously; on a later pass of the main loop the station list is in place
		// and starts station 0.
		App.handler.post(() -> ((NetStationList) getContent()).startStation(0));

		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		assert wm != null;
		// The full Wi-Fi lock is held from creation until onDestroy, so the radio stays up while
		// streams play.
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getSimpleName());
		wifiLock.acquire();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Low-profile mode dims the system bars; the listener reapplies it whenever the system
		// clears the flag.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
			if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0)
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		});

		// Discovery runs only while the activity is started: the receiver, registry maintenance
		// and router are enabled here and disabled in onStop, then a search goes out. A failure
		// shows a toast and onStart carries on.
		broadcastReceiver.register();
		try {
			app.upnpService.registry.scheduleRemoteDeviceRemoval(5);
			app.upnpService.registry.enableMaintenance();
			app.upnpService.router.enable();
			app.upnpService.search(1, 5, 500, null);
		} catch (InterruptedException | Router.NoNetworkException ex) {
			ex.printStackTrace();
			app.showToast("DLNA init error: " + ex.getMessage());
		}
		// Without background play, playback follows visibility: a shown player view pauses and
		// resumes through its fragment, otherwise the activity's player is used directly.
		if (!app.isPlayInBackground()) {
			Fragment frg = getContent();
			if (frg instanceof PlayerFragment)
				((PlayerFragment) frg).resumePlayback();
			else if (player != null)
				player.resume();
		}
		isActive = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
		Fragment frg = getContent();
		if (!app.isPlayInBackground()) {
			if (frg instanceof PlayerFragment)
				((PlayerFragment) frg).pausePlayback();
			else if (player != null)
				player.pause();
		}

		broadcastReceiver.unregister();
		try {
			app.upnpService.registry.disableMaintenance();
			app.upnpService.router.disable();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A pending search is cancelled so that its result neither opens a video nor shows a toast
		// while the activity is stopped.
		stopYoutubeSearch();
	}

	@Override
	protected void onDestroy() {
		// Nothing can reach the player once this activity is gone, so it stops with it.
		setPlayer(null);
		app.upnpService.registry.removeListener(regListener);
		wifiLock.release();
		super.onDestroy();
	}

	/**
	 * With a radio player running and no player view shown, the tab opens the player view for it;
	 * otherwise it shows the station list unless that is already on screen. Tapping the tab while
	 * the player view is up leaves it in place.
	 */
	private void onClickRadio() {
		if (!butRadio.isActivated()) activateButton(butRadio);

		Fragment cnt = getContent();
		if (player instanceof NetStationList.ShoutcastPlayer && !(cnt instanceof PlayerFragment)) {
			replaceContent(new PlayerFragment(app, player, null));
		} else {
			if (!(cnt instanceof NetStationList)) startStationList();
		}
	}

	/**
	 * Works like onClickRadio for folder players, passing the current browser to the new player
	 * view. A second tap while that view is shown puts the saved browser fragment back instead of
	 * building a new one, so the tab toggles between the two.
	 */
	private void onClickMusic() {
		if (!butMusic.isActivated()) activateButton(butMusic);

		Fragment cnt = getContent();
		if (player instanceof MusicBrowser.DirPlayerInterface && !(cnt instanceof PlayerFragment)) {
			replaceContent(new PlayerFragment(app, player, cnt instanceof MusicBrowser ? (MusicBrowser) cnt : null));
		} else {
			if (!(cnt instanceof MusicBrowser)) {
				if (cnt instanceof PlayerFragment) {
					PlayerFragment pf = (PlayerFragment) cnt;
					if (pf.savedBrowser != null) {
						replaceContent(pf.savedBrowser);
						return;
					}
				}
				startMusicBrowser();
			}
		}
	}

	private void onClickSettings() {
		if (!butSettings.isActivated()) activateButton(butSettings);

		Fragment cnt = getContent();
		if (!(cnt instanceof SettingsList)) replaceContent(new SettingsList());
	}

	@Override
	public void onBackPressed() {
		Fragment frg = getContent();
		if (frg instanceof FragmentOps)
			((FragmentOps) frg).onBackPressed();
		else
			finishUnlessHomeScreen();
	}

	/**
	 * While the home-screen option is on, back at the top level leaves the activity open.
	 */
	public void finishUnlessHomeScreen() {
		if (!app.isHomeScreenEnabled()) finish();
	}

	/**
	 * Volume keys are consumed even with no player, so the system volume never changes here.
	 * Holding a key: the first event resets volKeyHandled, the long-press event sets it and skips,
	 * down to the previous item and up to the next; the volume step itself happens in onKeyUp.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ke) {
		boolean res = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (player != null) {
					if (ke.getRepeatCount() == 0) volKeyHandled = false;
					if (ke.isLongPress()) {
						volKeyHandled = true;
						if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
							if (player.hasPrevious())
								player.previous();
						} else {
							if (player.hasNext())
								player.next();
						}
					}
				}
				break;
			default:
				res = super.onKeyDown(keyCode, ke);
		}
		return res;
	}

	/**
	 * Steps the player's own volume on release unless the press became a long press; a maximum of
	 * -1 means the player has no volume control and the key does nothing. Example: maxVol 30 and
	 * currVol 30, volume up gives min(30, 31) = 30, so setVolume is skipped but the popup still
	 * shows 30/30 and its close timer restarts.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent ke) {
		boolean res = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (!volKeyHandled && player != null) {
					int maxVol = player.getMaxVolumeLevel();
					if (maxVol != -1) {
						int newVol, currVol = player.getCurrentVolume();

						// Built only on the first press of a series, from the current volume;
						// later presses update it through showVolume.
						if (volumeControl == null)
							volumeControl = new VolumeControl(player, currVol, maxVol);

						int step = volumeControl.getStep();
						if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
							newVol = Math.max(0, currVol - step);
						else
							newVol = Math.min(maxVol, currVol + step);


						if (newVol != currVol) {
							player.setVolume(newVol);
						}
						// Each press pushes the four-second auto-close further out.
						volumeControl.scheduleClose();
						volumeControl.showVolume(newVol);
					}
				}
				break;
			default:
				res = super.onKeyUp(keyCode, ke);
		}
		return res;
	}

	/**
	 * Releases and drops the player, then, if the player view is on screen, swaps it for the list
	 * of the active tab; with the settings tab active the view is only removed.
	 */
	public void stopPlayer() {
		if (player != null) {
			player.release();
			player = null;
			if (volumeControl != null) volumeControl.dismiss();
		}

		Fragment frg = getContent();
		if (frg instanceof PlayerFragment) {
			removeContent(frg);
			if (currSelectedBut == butRadio)
				startStationList();
			else if (currSelectedBut == butMusic)
				startMusicBrowser();
		}
	}

	public void setPlayer(HttpMediaPlayer newPlayer) {
		// The previous player is always released before being replaced, and the volume popup
		// that drives it closes.
		if (player != null) player.release();
		player = newPlayer;
		if (volumeControl != null) volumeControl.dismiss();
	}

	public HttpMediaPlayer getPlayer() {
		return player;
	}

	void startVoiceSearch() {
		Intent in = new Intent("android.speech.action.WEB_SEARCH");
		in.putExtra("android.speech.extra.WEB_SEARCH_ONLY", true);
		startActivity(in);
	}

	public void startWebSearch(String q) {
		Intent in = new Intent(Intent.ACTION_WEB_SEARCH);
		in.putExtra(SearchManager.QUERY, q);
		startActivity(in);
	}

	private void stopYoutubeSearch() {
		if (youtubeSearch != null) {
			youtubeSearch.cancel();
			youtubeSearch = null;
		}
	}

	/**
	 * Only one search runs at a time: a new query cancels the previous task before starting its
	 * own.
	 */
	public void searchYoutubeVideo(String q) {
		stopYoutubeSearch();
		youtubeSearch = new SearchYoutubeVideo(q);
		youtubeSearch.executeParallel();
	}

	/**
	 * Queries the YouTube Data API in the background for one result and opens it in the YouTube
	 * app. id, channel and err are written on the worker and read in onPostExecute.
	 */
	@SuppressLint("StaticFieldLeak")
	private class SearchYoutubeVideo extends Utils.AsyncTask {
		final String q;
		String err;
		private String id;
		private String channel;

		SearchYoutubeVideo(String query) {
			q = query;
		}

		@Override
		protected void doInBackground() {
			// The fields filter keeps only items/id, so the single result carries a kind and a
			// videoId or a channelId.
			String uri = "https://www.googleapis.com/youtube/v3/search?part=snippet"
					+ "&q=" + Uri.encode(q)
					+ "&key=YOUR_YOUTUBE_API_KEY"
					+ "&fields=items%2Fid&maxResults=1";
			try {
				URL url = new URL(uri);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				InputStream is = con.getInputStream();
				try {
					String s = Utils.readStreamToString(is, null);
					JSONArray jsa = new JSONObject(s).getJSONArray("items");
					// An empty items array sets err and leaves both ids null, so onPostExecute
					// shows the error toast.
					if (jsa.length() <= 0) {
						err = "No entry found";
						return;
					}
					JSONObject js = jsa.getJSONObject(0).getJSONObject("id");
					String kind = js.getString("kind");
					if (kind.equals("youtube#video"))
						id = js.getString("videoId");
					else if (kind.equals("youtube#channel"))
						channel = js.getString("channelId");
				} finally {
					is.close();
				}

			} catch (Exception e) {
				// Any failure, including an HTTP error thrown by getInputStream or a JSON parse
				// error, ends up in err.
				err = e.getMessage();
			}
		}

		@Override
		protected void onPostExecute() {
			youtubeSearch = null;
			if (id != null || channel != null) {
				// Builds a vnd.youtube: URI from whichever id was found, for the YouTube app to
				// open.
				String url = "vnd.youtube:";
				if (id != null)
					url += id;
				else
					url += channel;
				Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(in);
			} else
				toast("Youtube search error: " + err);
		}
	}

	/**
	 * Writes the database file and the shared-preferences file into HomeRadio.zip at the external
	 * storage root. Each entry is stored under its bare file name, which is the name
	 * importSettings looks up.
	 */
	public void exportSettings() {
		try {
			String outFile = new File(Environment.getExternalStorageDirectory(), "HomeRadio.zip").toString();

			class Export {
				void add(ZipOutputStream zs, File src) throws IOException {
					ZipEntry ze = new ZipEntry(Utils.getFileNameWithoutPath(src.toString()));
					ze.setMethod(ZipEntry.DEFLATED);
					zs.putNextEntry(ze);
					InputStream is = new FileInputStream(src);
					try {
						Utils.copyStream(is, zs, null, Integer.MAX_VALUE);
					} finally {
						is.close();
					}
				}

				/**
				 * On a write failure the partial zip is closed and deleted, then the error is
				 * rethrown to the toast in exportSettings.
				 */
				void run(String toFile) throws IOException {
					File outFile = new File(toFile);
					ZipOutputStream zs = new ZipOutputStream(new FileOutputStream(outFile));
					try {
						add(zs, app.getDbFile());
						add(zs, app.getSharedPrefsFile());
						zs.close();
					} catch (IOException e) {
						e.printStackTrace();
						try {
							zs.close();
						} catch (IOException ignored) {
						}
						//noinspection ResultOfMethodCallIgnored
						outFile.delete();
						throw e;
					}
				}
			}
			new Export().run(outFile);
			Toast.makeText(this, "Settings copied to " + outFile, Toast.LENGTH_LONG).show();

		} catch (IOException e) {
			e.printStackTrace();
			toast("Settings not exported: " + e.getMessage());
		}
	}

	/**
	 * Asks any app offering zip content to pick a file; the choice comes back to onActivityResult
	 * under request code 1. If no app handles the intent, the thrown exception's message is shown.
	 */
	public void importSettings() {
		Intent in = new Intent(Intent.ACTION_GET_CONTENT, null);
		in.setType("application/zip");
		try {
			startActivityForResult(in, 1);
		} catch (Exception e) {
			e.printStackTrace();
			toast(e.getMessage());
		}
	}

	/**
	 * A content URI is first copied to a temp file because ZipFile needs a path; a file URI, or
	 * one with no scheme, is opened from its path directly. The temp copy is deleted in the
	 * finally whatever the outcome, and a failed copy returns without a message.
	 */
	private void importSettings(Uri uri) {
		String sch = uri.getScheme(), path = uri.getPath();
		File tmp = null;
		if (sch != null && !sch.equals("file")) {
			try {
				InputStream is = getContentResolver().openInputStream(uri);
				try {
					tmp = File.createTempFile(Utils.getFileNameWithoutPath(path), null);
					OutputStream os = new FileOutputStream(tmp);
					try {
						Utils.copyStream(is, os);
					} finally {
						os.close();
					}
					path = tmp.getAbsolutePath();
				} finally {
					if (is != null) is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (tmp != null) //noinspection ResultOfMethodCallIgnored
					tmp.delete();
				return;
			}
		}
		try {
			ZipFile zf = new ZipFile(path);
			try {
				class Imp {
					/**
					 * Extracts the entry named like dst's file name over dst, creating its folder
					 * first; returns false and leaves dst untouched when the zip lacks that entry.
					 */
					boolean copy(ZipFile zf, File dst) throws IOException {
						//noinspection ResultOfMethodCallIgnored
						dst.getParentFile().mkdirs();
						ZipEntry ze = zf.getEntry(Utils.getFileNameWithoutPath(dst.toString()));
						if (ze == null) return false;

						InputStream is = zf.getInputStream(ze);
						try {
							OutputStream os = new FileOutputStream(dst);
							Utils.copyStream(is, os);
							os.close();
						} finally {
							is.close();
						}
						return true;
					}

					/**
					 * Success is judged by the database entry alone, so a zip without the
					 * preferences entry still counts as imported. The process is killed a second
					 * later, once the toast has appeared.
					 */
					@SuppressLint("HandlerLeak")
					void run(ZipFile zf) throws IOException {
						boolean ok = copy(zf, app.getDbFile());
						copy(zf, app.getSharedPrefsFile());

						if (ok) {
							toast("Settings copied");
							// restart the app so that the imported settings get loaded
							App.handler.postDelayed(() ->
									android.os.Process.killProcess(android.os.Process.myPid()), 1000);
						} else toast("Nothing imported");
					}
				}
				new Imp().run(zf);
			} finally {
				zf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			toast(e.getMessage());
		} finally {
			if (tmp != null) //noinspection ResultOfMethodCallIgnored
				tmp.delete();
		}
	}

	/**
	 * Request code 1 is the zip picker started by importSettings; a cancelled pick or empty result
	 * does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK && data != null) {
					Uri uri = data.getData();
					if (uri != null) importSettings(uri);
				}
				break;
		}
	}

	/**
	 * The dialog object registers its own listener and stays reachable through the dialog until it
	 * is dismissed; no reference is kept here.
	 */
	public void selectRenderer() {
		new RendererSelector();
	}

	/**
	 * Closes the volume popup so the next key press rebuilds it from the player's current and
	 * maximum volume, then points the player at the device; null selects local playback.
	 */
	void onRendererChanged(Device dev) {
		currRenderer = dev;
		if (volumeControl != null)
			volumeControl.dismiss();
		if (player != null)
			player.setDlnaDevice(dev);
	}

	/**
	 * Registry callbacks hand their work to the UI thread, where devices is changed. A renderer
	 * whose UDN matches the stored one becomes current, but only while the activity is visible or
	 * background play is on.
	 */
	private final Registry.RegistryListener regListener = new Registry.RegistryListener() {
		@Override
		public void deviceAdded(Device dev) {
			if (dev.type.implementsVersion(TYPE_RENDERER)) {
				Utils.log("DLNA device added: " + dev);
				runOnUiThread(() -> {
					devices.add(dev);
					if ((isActive || app.isPlayInBackground())
							&& dev.identity.udn.getIdentifierString().equals(selectedRendererUdn)) {
						if (dev.details.friendlyName != null)
							toast("DLNA device connected:\n" + dev.details.friendlyName);
						onRendererChanged(dev);
					}
				});
			}
		}

		@Override
		public void deviceRemoved(Device dev) {
			if (dev.type.implementsVersion(TYPE_RENDERER)) {
				Utils.log("DLNA device removed: " + dev);
				runOnUiThread(() -> devices.remove(dev));
			}
		}
	};

	/**
	 * Single-choice dialog over devices. OK stays disabled until the user taps a row, then stores
	 * that row's UDN and switches to the device; Local, offered only when a renderer is stored,
	 * forgets it and plays locally. A second registry listener refreshes the rows while the dialog
	 * is open and is removed on dismiss.
	 */
	class RendererSelector implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {
		private final Adapter adapter = new Adapter();
		private final Registry.RegistryListener regListener = new Registry.RegistryListener() {
			@Override
			public void deviceAdded(Device dev) {
				if (dev.type.implementsVersion(TYPE_RENDERER)) {
					runOnUiThread(() -> {
						adapter.notifyDataSetChanged();
						// preselect the stored renderer until the user picks one
						if (!butOk.isEnabled() && selectedRendererUdn != null
								&& dev.identity.udn.getIdentifierString().equals(selectedRendererUdn))
							list.setItemChecked(devices.indexOf(dev), true);
					});
				}
			}

			@Override
			public void deviceRemoved(Device dev) {
				// The rows after a removed one move up, so a checked row is picked again.
				if (dev.type.implementsVersion(TYPE_RENDERER))
					runOnUiThread(() -> {
						list.clearChoices();
						butOk.setEnabled(false);
						adapter.notifyDataSetChanged();
					});
			}
		};
		private final ListView list;
		private final Button butOk;
		private final SharedPreferences prefs;

		RendererSelector() {
			View root = getLayoutInflater().inflate(R.layout.select_renderer, null);
			prefs = app.getPrefs();
			list = root.findViewById(R.id.list);
			list.setAdapter(adapter);
			list.setEmptyView(root.findViewById(android.R.id.empty));
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setOnItemClickListener(this);
			// Marks the renderer in use by its position in devices.
			if (currRenderer != null)
				list.setItemChecked(devices.indexOf(currRenderer), true);

			AlertDialog.Builder ab = new AlertDialog.Builder(Main.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.renderer)
					.setPositiveButton(R.string.ok, (dialog, which) -> {
						// The checked position indexes devices directly, which holds because the
						// adapter serves devices in list order.
						int ci = list.getCheckedItemPosition();
						if (ci != ListView.INVALID_POSITION) {
							Device dev = devices.get(ci);
							selectedRendererUdn = dev.identity.udn.getIdentifierString();
							prefs.edit().putString(App.PREFS_RENDERER_UDN, selectedRendererUdn).apply();
							onRendererChanged(dev);
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.setView(root);
			if (selectedRendererUdn != null)
				ab.setNeutralButton(R.string.local, (dialog, which) -> {
					prefs.edit().remove(App.PREFS_RENDERER_UDN).apply();
					selectedRendererUdn = null;
					onRendererChanged(null);
				});
			AlertDialog dlg = ab.create();
			dlg.setCanceledOnTouchOutside(false);
			dlg.setOnDismissListener(this);
			app.upnpService.registry.addListener(regListener);
			// A fresh search goes out each time the dialog opens, so renderers can answer while it
			// is up.
			app.upnpService.search();
			dlg.show();
			// AlertDialog creates its buttons only when shown, so the positive button is fetched
			// and disabled after show.
			butOk = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
			butOk.setEnabled(false);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			app.upnpService.registry.removeListener(regListener);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			list.setItemChecked(position, true);
			butOk.setEnabled(true);
		}

		/**
		 * Rows show a device's name and type with its first icon; icons are downloaded once per
		 * URL and kept in bmpCache for the dialog's life.
		 */
		class Adapter extends BaseAdapter {
			private final Map<URL, Bitmap> bmpCache = new HashMap<>();
			/**
			 * Maps each ImageView to the URL it waits for; a finished download fills the view only
			 * while that entry still matches, so a recycled row gets only its own icon.
			 */
			private final Map<ImageView, URL> loading = new HashMap<>();

			private Adapter() {
			}

			@Override
			public int getCount() {
				return devices.size();
			}

			@Override
			public Device getItem(int position) {
				return devices.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@SuppressLint("StaticFieldLeak")
			void loadImage(final URL url, final ImageView iv) {
				loading.put(iv, url);
				new Utils.AsyncTask() {
					private Bitmap bm;

					@Override
					protected void doInBackground() {
						try {
							HttpURLConnection con = (HttpURLConnection) url.openConnection();
							InputStream is = con.getInputStream();
							bm = BitmapFactory.decodeStream(is);
							is.close();
							con.disconnect();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void onPostExecute() {
						if (bm != null) {
							// Cached even when the view has moved on, so the next getView for that
							// device shows the icon at once.
							bmpCache.put(url, bm);
							URL loadUrl = loading.get(iv);
							if (url.equals(loadUrl)) {
								loading.remove(iv);
								iv.setImageBitmap(bm);
							}
						}
					}
				}.executeParallel();
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.renderer_item, parent, false);
				TextView text = view.findViewById(android.R.id.text1);
				Device dev = getItem(position);
				String name;
				if (dev.details != null && dev.details.friendlyName != null)
					name = dev.details.friendlyName;
				else
					name = "< no name >";
				// Shows the friendly name, a slash and the device type; a device without a name
				// shows "< no name >" before the slash.
				name += " / " + dev.type.type;
				text.setText(name);
				ImageView img = view.findViewById(R.id.icon);
				// Cleared first so a recycled view does not show the previous device's icon, nor
				// one that its earlier download still brings.
				img.setImageBitmap(null);
				loading.remove(img);
				if (dev.icons != null) {
					// Only the first icon is used; its URI becomes a URL through the RemoteDevice.
					Icon icon = dev.icons[0];
					URL url = ((RemoteDevice) dev).normalizeURI(icon.uri);
					Bitmap bm = bmpCache.get(url);
					if (bm != null)
						img.setImageBitmap(bm);
					else
						loadImage(url, img);
				}
				return view;
			}
		}
	}

	/**
	 * Popup seek bar over the player's volume, shown straight from its constructor. It closes four
	 * seconds after the last key press or drag, and dismiss clears volumeControl so Main knows it
	 * is gone.
	 */
	private class VolumeControl extends PopupMenu.Horizontal implements Runnable, SeekBar.OnSeekBarChangeListener {
		private final HttpMediaPlayer player;
		private final int maxVolume;
		private final SeekBar seekBar;
		private final TextView tvValue;

		VolumeControl(HttpMediaPlayer mediaPlayer, int currVol, int maxVol) {
			super(Main.this, null);

			player = mediaPlayer;
			maxVolume = maxVol;

			View root = setView(R.layout.volume_control);
			seekBar = root.findViewById(R.id.volume);
			tvValue = root.findViewById(R.id.value);
			seekBar.setOnSeekBarChangeListener(this);

			seekBar.setMax(maxVol);
			showVolume(currVol);
			// Not taking focus lets volume keys keep reaching the activity while the popup is
			// open.
			setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			setFocusable(false);
			show(Main.this.getWindow().getDecorView());
		}

		/**
		 * Removing first leaves a single pending close.
		 */
		void scheduleClose() {
			App.handler.removeCallbacks(this);
			App.handler.postDelayed(this, 4000);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int vol, boolean fromUser) {
			// Only drags reach the player here; setProgress from showVolume also calls this with
			// fromUser false, so a key press is not applied a second time.
			if (fromUser) {
				player.setVolume(vol);
				showValue(vol);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Holding the bar stops the auto-close until the finger lifts.
			App.handler.removeCallbacks(this);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			scheduleClose();
		}

		@Override
		public void run() {
			dismiss();
		}

		@Override
		public void dismiss() {
			// Clears Main's field, so any later path that closes the popup also makes the next key
			// press build a new one.
			volumeControl = null;
			super.dismiss();
		}

		void showVolume(int vol) {
			seekBar.setProgress(vol);
			showValue(vol);
		}

		private void showValue(int vol) {
			// Shown as current over maximum, e.g. 7/30; Locale.US keeps the digits ASCII.
			tvValue.setText(String.format(Locale.US, "%d/%d", vol, maxVolume));
		}

		/**
		 * Every key press moves the volume by one unit.
		 */
		int getStep() {
			return 1;
		}
	}
}
