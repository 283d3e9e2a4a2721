/*
 * Runs the player screen for an HttpMediaPlayer and registers itself as that player's listener
 * once the view is built. Each callback is mirrored into the views: metadata text and art, the
 * prepare spinner, the seek bar and the playlist counter. Buttons and the seek bar call back into
 * the player. A handler-posted timer refreshes the position once a second while a non-streaming
 * item plays. When the stream carries no album art, a background task asks the Last.fm web API by
 * album, artist and title and downloads the best-sized image found. Shuffle and repeat are kept in
 * shared preferences and pushed to the player.
 */
package com.selrevan.home_radio;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrevan.PopupMenu;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the player, a browser kept in a package-visible field and the app's preferences through a
 * non-default constructor, which the ValidFragment lint check would otherwise flag.
 */
@SuppressLint("ValidFragment")
public class PlayerFragment extends Fragment implements Main.FragmentOps, HttpMediaPlayer.MediaPlayerListener {
	private static final String LAST_FM_API_KEY = "YOUR_LAST_FM_API_KEY";
	/**
	 * Image sizes ranked worst to best; a size's index here is its rank when choosing among the
	 * images a lookup returns.
	 */
	private static final String[] preferredSizes = { "medium", "large", "extralarge", "mega" };

	/**
	 * Running art download, or null; kept so a new metadata callback or view teardown can cancel
	 * it.
	 */
	private Utils.AsyncTask currAlbumArtDownloadTask;
	private Main main;
	private final HttpMediaPlayer plr;
	private TextView tvAlbumStation, tvTitle, tvArtist;
	private ImageView ivAlbumArt, ivAlbumArtBgnd, ivStationIcon;
	/**
	 * Key "album:artist" of the art now shown, or null; onMetadataReceived compares against it so
	 * the same pair is not fetched again.
	 */
	private String currAlbumArtHash;
	private ImageButton play;
	private View prev, next;
	private View prepareProgress;
	private TextView tvCurrPos, tvDuration, tvCounter;
	private View seekArea;
	private SeekBar seekBar;
	/**
	 * Last value given to showPrepareProgress, kept so a rebuilt view starts with the same spinner
	 * state.
	 */
	private boolean showPrepareProgress;
	private View switches;
	private final SharedPreferences prefs;
	final MusicBrowser savedBrowser;
	private Drawable youtubeIcon;

	protected PlayerFragment(App app, HttpMediaPlayer mp, MusicBrowser browser) {
		plr = mp;
		savedBrowser = browser;
		prefs = app.getPrefs();
	}

	@Override
	public void onActivityCreated(Bundle si) {
		super.onActivityCreated(si);
		// Cached for the popup menus and toasts; onDetach clears it.
		main = (Main)getActivity();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		main = null;
	}

	@Override
	public View onCreateView(LayoutInflater li, ViewGroup root, Bundle si) {
		return li.inflate(R.layout.player, root, false);
	}

    private void setupPrevNextButtons()
    {
        // Enabled state follows the player's playlist position, so this runs again after every
        // prev or next and whenever preparing changes.
        prev.setEnabled(plr.hasPrevious());
        next.setEnabled(plr.hasNext());
    }

	@Override
	public void onViewCreated(View root, Bundle si) {
		play = root.findViewById(R.id.play);
		// Decides from the player's own isPlaying rather than from the icon on the button.
		play.setOnClickListener(v -> {
		    if (!plr.isPlaying()) resumePlayback();
		    else pausePlayback();
        });
		play.setImageResource(android.R.drawable.ic_media_pause);
		prev = root.findViewById(R.id.prev);
		prev.setOnClickListener(v -> {
			plr.previous();
			setupPrevNextButtons();
        });
		next = root.findViewById(R.id.next);
		next.setOnClickListener(v -> {
			plr.next();
			setupPrevNextButtons();
        });
		setupPrevNextButtons();
		tvAlbumStation = root.findViewById(R.id.album_station);
		tvTitle = root.findViewById(R.id.title);
		tvArtist = root.findViewById(R.id.artist);
		tvCounter = root.findViewById(R.id.counter);
		ivStationIcon = root.findViewById(R.id.station_icon);
		ivAlbumArt = root.findViewById(R.id.album_art);
		ivAlbumArtBgnd = root.findViewById(R.id.album_art_bgnd);
		prepareProgress = root.findViewById(R.id.prepare_progress);
		View controls = root.findViewById(R.id.controls);
        // A long press on the background art hides the controls to show the art alone; a tap
        // brings them back.
        ivAlbumArtBgnd.setOnLongClickListener(v -> {
            controls.setVisibility(View.GONE);
            return true;
        });
        ivAlbumArtBgnd.setOnClickListener(v -> controls.setVisibility(View.VISIBLE));

		PackageManager pm = root.getContext().getPackageManager();
		try {
			// Stays null when the YouTube app is not installed, and then the video-search item is
			// left out of the menu.
			youtubeIcon = pm.getApplicationIcon("com.google.android.youtube");
		} catch (PackageManager.NameNotFoundException e) {
			Utils.log("Youtube not found");
		}

		root.findViewById(R.id.media_info).setOnClickListener(v -> {
            // Texts are read at click time. Example: album "Abbey Road" and artist "The Beatles"
            // give the entry "Abbey Road - The Beatles"; if either is empty the album or station
            // text is used alone. The title is joined the same way.
            CharSequence artist = tvArtist.getText();
            CharSequence albumStation = tvAlbumStation.getText();
            if (!TextUtils.isEmpty(albumStation) && !TextUtils.isEmpty(artist))
                albumStation = albumStation + " - " + artist;
            final CharSequence album = albumStation;

            CharSequence titleText = tvTitle.getText();
            if (!TextUtils.isEmpty(titleText) && !TextUtils.isEmpty(artist))
                titleText = titleText + " - " + artist;
            final CharSequence title = titleText;

            // Item ids pick the action: 0 web-searches the album text, 1 the artist, 2 searches
            // videos by title. Items with empty text are not added, and the menu appears only if
            // at least one was.
            PopupMenu menu = new PopupMenu.Vertical(main, (widget, item) -> {
                switch (item.id) {
                    case 0:
                        main.startWebSearch(album.toString());
                        break;
                    case 1:
                        main.startWebSearch(artist.toString());
                        break;
                    case 2:
                        main.searchYoutubeVideo(title.toString());
                        break;
                }
                return true;
            });
            if (!TextUtils.isEmpty(album))
                menu.addItem(new PopupMenu.Item(main, android.R.drawable.ic_menu_search, album, 0));
            if (!TextUtils.isEmpty(artist))
                menu.addItem(new PopupMenu.Item(main, android.R.drawable.ic_menu_search, artist, 1));
            if (!TextUtils.isEmpty(title) && youtubeIcon != null)
                menu.addItem(new PopupMenu.Item(youtubeIcon, title, 2));
			if (menu.numItems() > 0)
				menu.show(v);
		});

		seekArea = root.findViewById(R.id.seek_area);
		// Hidden until onPlaybackStart learns the duration of a non-streaming item; INVISIBLE
		// keeps its layout space.
		seekArea.setVisibility(View.INVISIBLE);
		seekBar = seekArea.findViewById(R.id.seek);
		tvCurrPos = seekArea.findViewById(R.id.curr_pos);
		tvDuration = seekArea.findViewById(R.id.duration);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				// Playback pauses while the thumb is dragged and starts again on release.
				plr.start();
			}
			@Override
			public void onStartTrackingTouch(SeekBar sb) {
				plr.pause();
			}
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				// Only user moves seek; the timer's own setProgress calls arrive with fromUser
				// false, so they do not feed back into seekTo. A seek in a bad player state is
				// logged and ignored.
				if (fromUser) try { plr.seekTo(progress); updateProgress(progress); } catch (IllegalStateException e) { e.printStackTrace(); }
			}
		});

		tvCounter.setVisibility(View.GONE);
		// Clears every metadata view and the art before real data arrives; with a null artist no
		// download is started.
		onMetadataReceived(null, null, null, null, null, null);
		// Reapplies the spinner state saved from before this view existed.
		showPrepareProgress(showPrepareProgress);

		switches = root.findViewById(R.id.switches);
		// Streams have no shuffle or repeat, so the switches are hidden; otherwise the player is
		// cast to DirPlayerInterface.
		if (plr.isStreaming())
			switches.setVisibility(View.GONE);
		else {
			switches.setOnClickListener(v -> {
                PopupMenu menu = new PopupMenu.Vertical(getActivity(), (widget, item) -> {
                    SharedPreferences.Editor ed = prefs.edit();
                    // marked holds the current state, so the tapped switch flips: shuffle marked
                    // true stores false and turns shuffle off in the player. The preference is
                    // applied before showSwitches reads it back.
                    boolean setOn = !item.marked;
                    switch (item.id) {
                        case 0:
                            ed.putBoolean(App.PREFS_SHUFFLE, setOn);
                            ((MusicBrowser.DirPlayerInterface) plr).setShuffle(setOn);
                            break;
                        case 1:
                            ed.putBoolean(App.PREFS_REPEAT, setOn);
                            ((MusicBrowser.DirPlayerInterface) plr).setRepeat(setOn);
                            break;
                    }
                    ed.apply();
                    showSwitches();
                    return true;
                });
                menu.addItem(R.drawable.ic_shuffle, R.string.randomly, 0).marked = prefs.getBoolean(App.PREFS_SHUFFLE, false);
                menu.addItem(R.drawable.ic_repeat, R.string.repeat, 1).marked = prefs.getBoolean(App.PREFS_REPEAT, false);
                menu.show(v);
            });
			showSwitches();
		}

		// Registered last, after every view field is set, since the callbacks write to those
		// views; onDestroyView unregisters.
		plr.setMediaPlayerListener(this);
	}

	private void showSwitches() {
		// Full opacity marks a switch that is on, 0.2 one that is off.
		switches.findViewById(R.id.sw_shuffle).setAlpha(prefs.getBoolean(App.PREFS_SHUFFLE, false) ? 1.0f : 0.2f);
		switches.findViewById(R.id.sw_repeat).setAlpha(prefs.getBoolean(App.PREFS_REPEAT, false) ? 1.0f : 0.2f);
	}

    @Override
    public void onPlaylistPrepared()
    {
        // The null check skips this when it arrives before onViewCreated has found the buttons.
        if (prev != null)
            setupPrevNextButtons();
    }

	public void resumePlayback() {
		plr.resume();
		play.setImageResource(android.R.drawable.ic_media_pause);
		// Streams have no position to show, so the timer runs only for non-streaming items.
		if (!plr.isStreaming())
			startUpdateTimer();
	}
	public void pausePlayback() {
		if (!plr.isStreaming())
			stopUpdateTimer();
		plr.pause();
		play.setImageResource(android.R.drawable.ic_media_play);
	}

    private static String getTime(int ms) {
        // Splits milliseconds into h:mm:ss, or m:ss under an hour. Example: 3725000 ms gives val
        // 3725 and sec 5, then 62 minutes, so min 2 and hr 1, giving "1:02:05"; 125000 ms gives
        // "2:05". Leftover milliseconds are dropped.
        int val = ms / 1000, sec = val % 60;
        val /= 60;
        int min = val % 60, hr = val / 60;
        return hr > 0 ?
                String.format(Locale.US, "%d:%02d:%02d", hr, min, sec) :
                String.format(Locale.US, "%d:%02d", min, sec);
    }


	@Override
	public void showPrepareProgress(boolean show) {
		// Saves the flag and shows or hides the spinner. While preparing, the seek area is hidden;
		// when preparing ends during playback, onPlaybackStart runs again to bring back the seek
		// bar and the timer.
		prepareProgress.setVisibility((showPrepareProgress = show) ? View.VISIBLE : View.GONE);
		if (showPrepareProgress)
			seekArea.setVisibility(View.INVISIBLE);
		else if (plr.isPlaying())
			onPlaybackStart();
		setupPrevNextButtons();
	}

	private void stopUpdateTimer() { App.handler.removeCallbacks(updateTimer); }
	private void startUpdateTimer() {
		// Removing first keeps a single posted chain, so the position is not refreshed twice a
		// second.
		stopUpdateTimer();
		App.handler.post(updateTimer);
	}

	private void updateProgress(int pos) {
		seekBar.setProgress(pos);
		tvCurrPos.setText(getTime(pos));
	}
	private final Runnable updateTimer = new Runnable() {
		@Override
		public void run() {
			updateProgress(plr.getCurrentPosition());
			// Reposts itself every 1000 ms until stopUpdateTimer removes it.
			App.handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onPlaybackStart() {
		if (!plr.isStreaming()) {
			startUpdateTimer();
			// The duration arrives through a callback. Only then is the seek area shown and its
			// max set, so progress values are positions in milliseconds.
			plr.getDuration(d -> {
                seekArea.setVisibility(View.VISIBLE);
                seekBar.setMax(d);
                tvDuration.setText(getTime(d));
            });
		}
	}

	@Override
	public void onError(String err) {
		main.toast(err);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the download, the update timer and the listener so none touches views after they
		// are gone; a new view starts the timer again.
		cancelDownloadAlbumArt();
		stopUpdateTimer();
		plr.setMediaPlayerListener(null);
	}

	protected Main getMain() { return (Main)getActivity(); }

	@Override
	public void onBackPressed() {
		close();
	}

	private void close() {
		stopUpdateTimer();
		// Stops the timer before Main stops the player; used both for the back key and at the end
		// of the playlist.
		getMain().stopPlayer();
	}
	@Override
	public void onPlaylistFinished() {
		close();
	}

	@SuppressLint("StaticFieldLeak")
    private void downloadAlbumArt(final String album, final String artist, final String title, final String hash) {
		// Any earlier lookup is cancelled first, so a late result for an earlier track does not
		// land on the newer one. With a null artist nothing is fetched.
		cancelDownloadAlbumArt();
		if (artist != null) {
			currAlbumArtDownloadTask = new Utils.AsyncTask() {
				private Bitmap bmp;

				// Returns the named value as an object. A JSONArray gives its first element; an
				// empty array or a value that is not an object gives null.
				private JSONObject getSingleJsonObject(JSONObject js, String name) {
					Object found = js.opt(name);
					if (found instanceof JSONArray) {
						JSONArray jsa = (JSONArray)found;
						found = jsa.length() > 0 ? jsa.optJSONObject(0) : null;
					}
					return found instanceof JSONObject ? (JSONObject)found : null;
				}

                private String getImageUrl(String album, String artist, String title) {
                    String imageUrl = null;
                    // Builds one of three API queries: album.getinfo when the album is known,
                    // album.search on "artist title" when only the title is, else artist.search.
                    StringBuilder sb = new StringBuilder("http://ws.audioscrobbler.com/2.0/?api_key=" + LAST_FM_API_KEY);
                    sb.append("&format=json");
                    sb.append("&method=");
                    String artistLower = artist.toLowerCase(Locale.US);
                    // Cuts the artist before "featuring" or "ft.", matched case-insensitively.
                    // Example: "Foo ft. Bar" becomes "Foo " with its trailing space, so searches
                    // use the main artist only.
                    int featI = artistLower.indexOf("featuring");
                    if (featI == -1)
                        featI = artistLower.indexOf("ft.");
                    if (featI != -1)
                        artist = artist.substring(0, featI);
                    if (album != null) {
                        sb.append("album.getinfo");
                        sb.append("&album=").append(Uri.encode(album));
                        sb.append("&artist=").append(Uri.encode(artist));
                    } else if (title != null) {
                        sb.append("album.search");
                        sb.append("&album=").append(Uri.encode(artist + ' ' + title));
                    } else {
                        sb.append("artist.search");
                        sb.append("&artist=").append(Uri.encode(artist));
                    }

                    try {
                        URL url = new URL(sb.toString());
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        InputStream is = con.getInputStream();
                        String body;
                        try {
                            body = Utils.readStreamToString(is, null);
                        } finally {
                            is.close();
                        }
                        JSONObject js = new JSONObject(body);

                        // Search replies nest the hit under results, then the matches, then the
                        // album or artist list; getinfo replies put it straight under album. A
                        // missing level ends the lookup with null.
                        if (album == null) {
                            js = js.getJSONObject("results");
                            if (title != null) {
                                if ((js = getSingleJsonObject(js, "albummatches")) == null) {
                                    Utils.log("No album matches");
                                    return null;
                                }
                                if ((js = getSingleJsonObject(js, "album")) == null) {
                                    Utils.log("No album found");
                                    return null;
                                }
                            } else {
                                if ((js = getSingleJsonObject(js, "artistmatches")) == null) {
                                    Utils.log("No artist matches");
                                    return null;
                                }
                                if ((js = getSingleJsonObject(js, "artist")) == null) {
                                    Utils.log("No artist found");
                                    return null;
                                }
                            }
                        } else {
                            if ((js = js.optJSONObject("album")) == null) {
                                Utils.log("No album found");
                                return null;
                            }
                        }

                        JSONArray jsa = js.getJSONArray("image");
                        // Walks the images from last to first. bestSize starts at -2, so the first
                        // entry with a non-empty URL is taken whatever its rank. Later entries
                        // replace it only with a strictly higher rank in preferredSizes. Example:
                        // small, medium, large, extralarge picks extralarge.
                        for (int i = jsa.length(), bestSize = -2; --i >= 0; ) {
                            JSONObject image = jsa.getJSONObject(i);
                            String size = image.optString("size");
                            int sizeI = Utils.indexOf(preferredSizes, size);
                            if (sizeI > bestSize) {
                                String u = image.optString("#text");
                                if (!TextUtils.isEmpty(u)) {
                                    imageUrl = u;
                                    bestSize = sizeI;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, whether network, a missing key or bad JSON, counts as no
                        // image.
                        imageUrl = null;
                    }
                    return imageUrl;
                }

				@Override
				protected void doInBackground() {
                    // Falls back from the exact album to broader searches. With album, artist and
                    // title all set it tries getinfo, then album.search on artist plus title, then
                    // artist.search. With no album the first call is already album.search and the
                    // middle step is skipped.
                    String imgUri = getImageUrl(album, artist, title);
                    if (imgUri == null && album != null)
                        imgUri = getImageUrl(null, artist, title);
                    if (imgUri == null && title != null)
                        imgUri = getImageUrl(null, artist, null);
                    if (imgUri != null) {
                        try {
                            URL url = new URL(imgUri);
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            InputStream is = con.getInputStream();
                            try {
                                // An image too big to decode leaves bmp null, as does a failed
                                // request; either way onPostExecute clears the art.
                                bmp = BitmapFactory.decodeStream(is);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } finally {
                                is.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
				}

				@Override
				protected void onPostExecute() {
					// Storing the hash even when bmp is null marks this album and artist as tried,
					// so later metadata for them fetches nothing until other art is assigned.
					currAlbumArtDownloadTask = null;
					assignAlbumArt(bmp, hash, true);
				}
			};
			currAlbumArtDownloadTask.executeParallel();
		}
	}

	protected void cancelDownloadAlbumArt() {
		if (currAlbumArtDownloadTask != null) {
			currAlbumArtDownloadTask.cancel();
			currAlbumArtDownloadTask = null;
		}
	}

	private void assignAlbumArt(Bitmap bm, String hash, boolean allowBlur) {
		// Records which pair the shown art belongs to; null means art from the stream, or none.
		currAlbumArtHash = hash;
		if (bm == null) {
			ivAlbumArt.setImageDrawable(null);
			ivAlbumArtBgnd.setImageDrawable(null);
		} else {
			ivAlbumArt.setImageBitmap(bm);
            if (allowBlur) {
                // Make small image for background
                bm = Utils.limitBitmapSize(bm, 100, 100, false);
                bm = Utils.fastblur(bm, bm.getWidth() / 20);
                ivAlbumArtBgnd.setImageBitmap(bm);
            } else {
                ivAlbumArtBgnd.setImageBitmap(null);
            }
		}
	}
	@Override
	public void onMetadataReceived(String album, String artist, String title, String station,
								   byte[] albumArt, byte[] stationIcon) {
		// The station name stands in when there is no album. An empty artist or title is made
		// invisible, keeping its layout space.
		tvAlbumStation.setText(album != null ? album : station);
        if (TextUtils.isEmpty(artist))
            tvArtist.setVisibility(View.INVISIBLE);
        else
            tvArtist.setVisibility(View.VISIBLE);
		tvArtist.setText(artist);
        if (TextUtils.isEmpty(title))
            tvTitle.setVisibility(View.INVISIBLE);
        else
            tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(title);

		boolean albumArtFromIcon = false;
		if (stationIcon == null)
			ivStationIcon.setVisibility(View.GONE);
		else {
			ivStationIcon.setVisibility(View.VISIBLE);
			// The icon is scaled to the layout size of its view.
			Bitmap bm = BitmapFactory.decodeByteArray(stationIcon, 0, stationIcon.length);
			ViewGroup.LayoutParams lp = ivStationIcon.getLayoutParams();
			bm = Utils.limitBitmapSize(bm, lp.width, lp.height, true);
			ivStationIcon.setImageBitmap(bm);
			// With no album art in the stream, the station icon is shown as art but counts only as
			// a placeholder, so a download is still tried next.
			if (albumArt == null) {
				albumArt = stationIcon;
				albumArtFromIcon = true;
			}
		}

		// New stream metadata supersedes any running lookup.
		cancelDownloadAlbumArt();
		if (albumArt != null) {
			Bitmap bm = BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length);
			if (bm != null) {
				assignAlbumArt(bm, null, !albumArtFromIcon);
				// Real embedded art ends the method with no download; art that fails to decode
				// falls through to the lookup.
				if (!albumArtFromIcon)
					return;
			}
		}
		// If album art is not provided in stream, try downloading it
		String hash = album + ":" + artist;
		if (!TextUtils.equals(currAlbumArtHash, hash)) {
			// Old art is cleared unless the station icon is standing in for it.
			if (!albumArtFromIcon)
				assignAlbumArt(null, null, false);
			downloadAlbumArt(album, artist, title, hash);
		}
	}

    @Override
	public void onPositionChanged(int currPos, int playlistLength) {
		// currPos is zero-based, so position 0 of 12 shows "1/12".
		tvCounter.setText(String.format(Locale.US, "%d/%d", currPos+1, playlistLength));
		tvCounter.setVisibility(View.VISIBLE);
	}
}
