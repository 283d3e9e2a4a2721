/*
 * Lists the saved radio stations from the "stations" table, highest rating first, and starts
 * playback when a row is tapped. onAttach supplies Main, App and the database. setCursor writes
 * any pending play time of the current player before it re-queries, so the order reflects that
 * time. A tap builds a ShoutcastPlayer over the adapter's cursor and row, installs it in Main and
 * shows a PlayerFragment. A long press opens a menu to edit, delete or change favorite status, and
 * each change re-queries the list.
 */
package com.selrevan.home_radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;
import com.selrevan.PopupMenu;

import java.io.IOException;

public class NetStationList extends ListFragment
		implements AdapterView.OnItemLongClickListener {
	private Main main;
	private App app;
	private SQLiteDatabase db;

	@Deprecated
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		main = (Main) activity;
		app = (App) getActivity().getApplication();
		db = app.getDb();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		main = null;
	}

	/**
	 * Flushes the playing station's time first, so the new query already sees it, then hands the
	 * fresh cursor to the adapter and returns it.
	 */
	public Cursor setCursor() {
		HttpMediaPlayer plr = main.getPlayer();
		if (plr instanceof ShoutcastPlayer)
			((ShoutcastPlayer) plr).flushRating();
		Cursor c = db.query("stations", new String[]{"_id", "name", "url", "icon", "rating"}, null, null,
				null, null, "rating DESC");
		((CursorAdapter) getListAdapter()).changeCursor(c);
		return c;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setListAdapter(new Adapter(getActivity()));

		Cursor c = setCursor();
		ListView list = getListView();
		list.setOnItemLongClickListener(this);
		// Finds the active station's row and selects the row above it, so the active one shows
		// with one row of context; for example, an active row 3 selects row 2.
		int i = 0;
		while (c.moveToNext()) {
			long id = c.getLong(0);
			if (id == main.activeRadioStationId) {
				list.setSelection(i - 1);
				break;
			}
			++i;
		}
	}

	/**
	 * Plays either a cursor-backed station, which can step to other rows and records play time, or
	 * a single direct URL with no cursor, which has no neighbours and records no time.
	 */
	static class ShoutcastPlayer extends HttpMediaPlayer {
		private final Main main;
		private final Cursor cursor;
		private final String directUrl;
		private int position;
		private String currStationName;
		private String currTitle;
		private long measureTime;
		private long measureStationId;
		/**
		 * Kept as one instance so that reset can cancel refreshes that are still queued on
		 * App.handler.
		 */
		private final Runnable metadataUpdater = this::refreshMetaData;

		ShoutcastPlayer(Main main, Cursor c, int pos) {
			super(main.app, main.currRenderer);
			this.main = main;
			cursor = c;
			directUrl = null;
			position = pos;
			startCurrStation();
		}

		ShoutcastPlayer(Main main, String url) {
			super(main.app, main.currRenderer);
			this.main = main;
			cursor = null;
			directUrl = url;
			startCurrStation();
		}

		private void startUrl(String url) {
			try {
				// A bare "host:8000/live" gets an http scheme first; without one, Uri.parse would
				// not yield an authority for the icy rebuild below.
				if (!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
				Uri uri = Uri.parse(url);

				// rebuild the URI with the icy scheme, keeping only authority and path
				url = "icy://" + uri.getEncodedAuthority() + uri.getEncodedPath();

				ShoutcastLoader svr = new ShoutcastLoader(url) {
					@Override
					protected void onTitleReceived(String title) {
						// Posts a metadata refresh to App.handler only when the stream title
						// actually changes.
						if (!title.equals(currTitle)) {
							currTitle = title;
							App.handler.post(metadataUpdater);
						}
					}
				};
				startPlay(svr);
			} catch (IOException e) {
				onError(e.getMessage());
			}
		}

		private void startCurrStation() {
			// reset runs before the cursor moves, so the previous station's time is flushed under
			// its own id; next and previous change position before calling this.
			reset();
			String url = directUrl;
			if (url == null) {
				cursor.moveToPosition(position);
				if (main != null)
					main.activeRadioStationId = cursor.getLong(0);
				currStationName = cursor.getString(1);
				url = cursor.getString(2);
			}
			currTitle = null;
			refreshMetaData();
			startUrl(url);
		}

		public void flushRating() {
			if (measureTime != 0) {
				long ms = System.currentTimeMillis();
				// Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2.
				int playSec = (int) (ms - measureTime + 500) / 1000;
				if (playSec > 0 && cursor != null) {
					app.setStationPlaySeconds(measureStationId, playSec);
				}
				// Restarts the interval at now, so a later flush counts only new time and never
				// adds the same seconds twice.
				measureTime = ms;
			}
		}

		@Override
		protected void onCompletion() {
			super.onCompletion();
			startCurrStation();
		}

		@Override
		protected void onError(String err) {
			super.onError(err);
			// Retries the same station after 100 ms; release removes this pending restart.
			App.handler.postDelayed(restartRunnable, 100);
		}

		@Override
		public void reset() {
			super.reset();
			App.handler.removeCallbacks(metadataUpdater);
			flushRating();
			// Zero stops flushRating from counting until start sets a time again.
			measureTime = 0;
		}

		@Override
		public void release() {
			App.handler.removeCallbacks(restartRunnable);
			super.release();
		}

		@Override
		protected void refreshMetaData() {
			if (mediaPlayerListener != null) {
				String artist = null;
				String title = currTitle;
				if (title != null) {
					// Splits "Artist - Song" at the first hyphen, and the title stops before any
					// '*'. For example, "A - B*x" gives artist "A" and title "B". With no hyphen,
					// the whole text stays as the title and the artist stays null.
					NamedPattern p = NamedPattern.compile("(?<artist>[^-]+)-(?<title>[^*]+)");
					NamedMatcher m = p.matcher(title);
					if (m.find()) {
						artist = m.group("artist");
						if (artist != null)
							artist = artist.trim();
						String t = m.group("title");
						if (t != null)
							title = t.trim();
					}
				}

				byte[] stationIcon = null;
				if (cursor != null) {
					// Re-positions the cursor before reading the icon, because other code may have
					// moved the shared cursor.
					cursor.moveToPosition(position);
					stationIcon = cursor.getBlob(3);
				}
				onMetadataReceived(null, artist, title, currStationName, null, stationIcon);
			}
		}

		@Override
		public void start() throws IllegalStateException {
			super.start();
			if (cursor != null) {
				cursor.moveToPosition(position);
				// The station id is captured at start, so a later flush credits this station even
				// after position changes.
				measureStationId = cursor.getLong(0);
				measureTime = System.currentTimeMillis();
			}
		}

		@Override
		public void pause() throws IllegalStateException {
			super.pause();
			// Stopping also flushes play time; resume restarts the stream from scratch and does
			// not continue it.
			reset();
		}

		@Override
		public void resume() {
			startCurrStation();
		}

		@Override
		boolean hasPrevious() {
			return position > 0;
		}

		@Override
		void previous() {
			if (hasPrevious()) {
				--position;
				startCurrStation();
			}
		}

		@Override
		boolean hasNext() {
			return cursor != null && position < cursor.getCount() - 1;
		}

		@Override
		void next() {
			if (hasNext()) {
				++position;
				startCurrStation();
			}
		}

		@Override
		boolean isStreaming() {
			return true;
		}

		final Runnable restartRunnable = this::startCurrStation;
	}

	public void startStation(int position) {
		CursorAdapter adapter = (CursorAdapter) getListAdapter();
		adapter.notifyDataSetChanged();
		Cursor c = adapter.getCursor();

		// The player shares the adapter's cursor, so its row numbers match the list order at the
		// time of the tap.
		HttpMediaPlayer plr = new ShoutcastPlayer(main, c, position);
		main.setPlayer(plr);
		main.replaceContent(new PlayerFragment(app, plr, null));
		plr.start();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		startStation(position);
	}

	private class Adapter extends CursorAdapter {
		Adapter(Context ctx) {
			super(ctx, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.le_station, parent, false);
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			((TextView) v.findViewById(R.id.name)).setText(c.getString(1));
			ImageView iv = v.findViewById(R.id.icon);
			byte[] icon = c.getBlob(3);
			if (icon != null) {
				Bitmap bm = BitmapFactory.decodeByteArray(icon, 0, icon.length);
				ViewGroup.LayoutParams lp = iv.getLayoutParams();
				bm = Utils.limitBitmapSize(bm, lp.width, lp.height, true);
				iv.setImageBitmap(bm);
			} else {
				iv.setImageResource(R.drawable.icon);
			}

			RatingBar rb = v.findViewById(R.id.rating);
			int rating = c.getInt(4);
			// Treats the rating as seconds scaled against one day. Below 0.05, about 72 minutes,
			// the bar is hidden. Otherwise 43200 s gives r = 0.5, which shows 2.5 stars.
			float r = (float) rating / (24 * 60 * 60);
			if (r < 0.05f)
				rb.setVisibility(View.GONE);
			else {
				rb.setVisibility(View.VISIBLE);
				rb.setRating(5 * r);
			}

			// Highlights the row whose id matches the station Main is playing.
			v.setActivated(c.getLong(0) == main.activeRadioStationId);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		CursorAdapter adapter = (CursorAdapter) getListAdapter();
		Cursor c = adapter.getCursor();
		c.moveToPosition(position);
		String itemName = c.getString(1);

		PopupMenu pm = new PopupMenu.Vertical(main, (widget, item) -> {
			// The ids match those given to addItem below, and id is the row id of the pressed
			// station.
			switch (item.id) {
			case 0:
				app.editStation(main, R.drawable.ic_settings, getString(R.string.edit), id);
				break;
			case 1:
				new AlertDialog.Builder(getActivity())
						.setIcon(R.drawable.ic_delete)
						.setTitle(R.string.delete)
						.setPositiveButton(R.string.ok, (dialog, which) -> {
							app.deleteStation(id);
							setCursor();
						})
						.setNegativeButton(R.string.cancel, null)
						.setMessage(getString(R.string.delete) + " " + itemName + "?")
						.show();
				break;
			case 2:
			case 3:
				// Item 2 adds the station to favorites and item 3 removes it; both items are
				// always offered, whatever the current state.
				app.setStationFavorite(id, item.id == 2);
				setCursor();
				break;
			}
			return true;
		});

		pm.setTitle(itemName);
		pm.addItem(R.drawable.ic_settings, R.string.edit, 0);
		pm.addItem(R.drawable.ic_delete, R.string.delete, 1);
		pm.addItem(R.drawable.ic_favorite, R.string.add_favorite, 2);
		pm.addItem(R.drawable.ic_favorite, R.string.remove_favorite, 3);
		pm.show(view);
		return true;
	}
}
