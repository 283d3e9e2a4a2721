/*
 * Browses music folders on the device and on an SMB share, lists their subfolders and audio files,
 * and starts playback of a chosen file or folder. Each listing runs in a ListDirTask: the entry's
 * FileSystem fills an EntryList, favorite folders are marked, the list is sorted, and
 * onPostExecute then swaps the adapter contents and rebuilds the header row. Entries form a tree
 * through parent links, and each path and file system is found by walking up to a RootDirEntry
 * that holds the base URL and FileSystem. Only one listing is tracked in currTask, and starting
 * another cancels it. Playing builds a DirPlayer from the shuffle and repeat preferences and hands
 * a PlayerFragment to the host activity.
 */
package com.selrevan.home_radio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selrevan.PopupMenu;
import com.selrevan.SambaContext;
import com.selrevan.SambaDir;
import com.selrevan.SambaResource;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MusicBrowser extends ListFragment implements Main.FragmentOps, AdapterView.OnItemLongClickListener {
	private Main main;
	private App app;
	/**
	 * Stays null when neither source is usable, and then onCreate starts no listing.
	 */
	private RootDirEntry rootDir;
	/**
	 * Changes only when a listing succeeds, so a failed listing leaves the shown folder in place.
	 */
	private DirEntry currDir;
	/**
	 * The listing in flight; onPostExecute clears it, and onDestroy or a new request cancels it.
	 */
	private Utils.AsyncTask currTask;
	/**
	 * Holds the single header row; null between onDestroyView and the next onViewCreated.
	 */
	private ViewGroup topView;
	
	interface DirPlayerInterface {
		void setShuffle(boolean shuffle);
		void setRepeat(boolean repeat);
	}
	
	/**
	 * Returned by entries as view types; the adapter declares 3 types, enough for both values.
	 */
	private static final int ITEM_TYPE_FILE = 0;
	private static final int ITEM_TYPE_DIR = 1;
	
	@Override
	@Deprecated
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		// The host activity must be a Main, or this cast throws.
		main = (Main) activity;
		app = (App) activity.getApplication();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		main = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setListAdapter(new Adapter());
		
		// initRootDir reads settings through app, which onAttach set before onCreate runs.
		if (rootDir == null)
			initRootDir();

		if (currDir == null)
			currDir = rootDir;
		if (currDir != null)
	    	listDirAsync(currDir);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (currTask != null) {
			currTask.cancel();
			currTask = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.music_browser, root, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		topView = view.findViewById(R.id.top);
		
		ListView list = getListView();
		list.setOnItemLongClickListener(this);
		// Rows hold a play button, so items are kept unfocusable and a row click still reaches
		// onListItemClick.
		list.setItemsCanFocus(false);
		list.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		topView = null;
	}
	
	/**
	 * A setting that is empty or starts with '*' counts as switched off. The local folder is used
	 * only if File.list() gives at least one name; it returns null for a missing or unreadable
	 * directory.
	 */
	private void initRootDir() {
		RootDirEntry lan = null;
		String lanUrl = app.getLanUrl();
		if (!TextUtils.isEmpty(lanUrl) && lanUrl.charAt(0) != '*') {
			lan = new RootDirEntry("smb://" + lanUrl, new LanFileSystem(), R.drawable.ic_lan);
			lan.name = "LAN";
		}

		RootDirEntry local = null;
		String localPath = app.getLocalMusicPath();
		if (!TextUtils.isEmpty(localPath) && localPath.charAt(0) != '*') {
			File f = new File(localPath);
			String[] lst = f.list();
			if (lst != null && lst.length > 0) {
				local = new RootDirEntry(localPath, new LocalFileSystem(), R.drawable.ic_device_memory);
				local.name = getString(R.string.device_memory);
			}
		}
		
		// With both sources a synthetic root lists the two; with one, that source is the root
		// itself; with none, rootDir stays null.
		if (lan != null && local != null)
			rootDir = createMixedDirEntry(lan, local);
		else if (lan != null || local != null)
			rootDir = (lan != null ? lan : local);
	}
	
	/**
	 * Its FileSystem lists the given entries instead of reading a directory, and addResultEntry
	 * makes each one a child of this root. Their own getFullPath and getFileSystem are overridden,
	 * so they keep their URL and file system, but their header now shows a way back up to this
	 * combined root.
	 */
	private RootDirEntry createMixedDirEntry(final ListEntry ... entries) {
		return new RootDirEntry("/", new FileSystem() {
			@Override
			void listDir(EntryList lst, DirEntry de) throws IOException {
				for (ListEntry le : entries) {
					de.addResultEntry(lst, le, le.name);
				}
			}
		}, 0) {
			@Override
			void bind(MusicBrowser mb, View v) {
				super.bind(mb, v);
				v.findViewById(R.id.play).setVisibility(View.GONE);
				v.findViewById(R.id.rating).setVisibility(View.GONE);
			}
		};
	}
	
	@SuppressLint("StaticFieldLeak")
	private class ListDirTask extends Utils.AsyncTask {
		private final EntryList result = new EntryList();
		private String err;
		private final DirEntry de;
		private String scrollTo;
		
		ListDirTask(ListEntry entry) {
			// A header entry lists its parent and remembers its name, so the list lands on the
			// folder just left: header "rock" under "/m" lists "/m" and selects "rock".
			if (entry instanceof UpDirEntry) {
				scrollTo = entry.name;
				entry = entry.parent;
			}
			this.de = (DirEntry) entry;
		}
		
		/**
		 * For each favorite below this folder, takes the first path segment under it. With dir
		 * "/m", favorite "/m/a" gives folder "a" level 2, and "/m/a/b" gives "a" level 1. The '/'
		 * check stops "/mx/a" matching "/m". A favorite whose segment names no listed folder is
		 * removed.
		 */
		private void assignFavorites() {
			String dirPath = de.getFullPath();
			synchronized (app) {
				// A copy is iterated because removeFavorite changes the favorites during the loop.
				List<String> favs = new ArrayList<String>(app.getFavorites());
				for (String f : favs) {
					if (f.length() > dirPath.length() && f.startsWith(dirPath) && f.charAt(dirPath.length()) == '/') {
						String subPath = f.substring(dirPath.length() + 1);
						int slash = subPath.indexOf('/');
						if (slash != -1) subPath = subPath.substring(0, slash);
						
						boolean exists = false;
						for (ListEntry le : result) {
							if (le.isDir() && le.name.equals(subPath)) {
								exists = true;
								DirEntry subDir = (DirEntry) le;
								// Level 2 is never lowered, whichever favorite is seen first.
								if (le.getFullPath().equals(f)) 
									subDir.favoriteLevel = 2;
								else if (subDir.favoriteLevel == 0)
									subDir.favoriteLevel = 1;
							}
						}
						
						if (!exists) {
							Utils.log("Removing obsolete favorite: " + f);
							app.removeFavorite(f);
						}
					}
				}
			}
		}
		
		@Override
		protected void doInBackground() {
			try {
				de.getFileSystem().listDir(result, de);
				assignFavorites();
				Collections.sort(result, new FileSortComparator(true));
			} catch (IOException e) {
				e.printStackTrace();
				err = e.getMessage();
			} 
		}

		@Override
		protected void onPostExecute() {
			currTask = null;
			// A listing that failed is reported, and the current one stays.
			if (err != null) {
				app.showToast(app.getString(R.string.error_) + " " + err);
				return;
			}
			currDir = de;
			Adapter adapter = (Adapter) getListAdapter();
			adapter.entries.clear();
			
			topView.removeAllViews();
			DirEntry deTop;
			if (de.parent != null)
				deTop = new UpDirEntry(de);
			else
				deTop = rootDir;
			// With attachToRoot true, inflate returns topView itself, so the tag, listener and
			// background below are set on topView; onBackPressed depends on this.
			View upView = main.getLayoutInflater().inflate(deTop.getLayout(), topView, true);
			deTop.bind(MusicBrowser.this, upView);
			upView.setTag(deTop);
			if (de.parent != null) {
				upView.setOnClickListener(topViewClickListener);
				upView.setBackgroundResource(R.drawable.but_bgnd);
			} else {
				// At the root nothing handles the click, so performClick returns false.
				upView.setOnClickListener(null);
				upView.setClickable(false);
			}

			// Stays 0, the top of the list, when scrollTo is null or not found.
			int pos = 0;
			for (ListEntry le : result) {
				if (scrollTo != null && le.name.equals(scrollTo))
					pos = adapter.entries.size();
				adapter.entries.add(le);
			}

			adapter.notifyDataSetChanged();

			getListView().setSelection(pos);
		}
	}
	
	/**
	 * With dirsFirst true, a folder compared against a file gives i = 1 and returns -1, so folders
	 * come first. Among folders, a higher favoriteLevel sorts earlier; levels run 0 to 2, so rf -
	 * lf cannot overflow. Ties fall back to a case-insensitive name order.
	 */
	static class FileSortComparator implements Comparator<ListEntry> {
		private final boolean dirsFirst;
		
		FileSortComparator(boolean dirsFirst) {
			this.dirsFirst = dirsFirst;
		}

		@Override
		public int compare(ListEntry l, ListEntry r) {
			boolean lDir = l.isDir();
			boolean rDir = r.isDir();
			
			if (lDir != rDir) {
				int i = lDir ? 1 : -1;
				return dirsFirst ? -i : i;
			}
			
			if (lDir) {
				int lf = ((DirEntry) l).favoriteLevel;
				int rf = ((DirEntry) r).favoriteLevel;
				if (lf != rf)
					return rf - lf;
			}
			
			return l.name.compareToIgnoreCase(r.name);
		}
		
	}
	
	private static class LocalFileSystem extends FileSystem {
		/**
		 * Keeps folders and files whose extension maps to an "audio" MIME base.
		 */
		private final FileFilter listFilter = new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory() || "audio".equals(Utils.getMimeTypeBase(Utils.getMimeType(Utils.getExtension(f.getName()))));
			}
		};
		
		@Override
		void listDir(EntryList lst, DirEntry parent) throws IOException {
			String url = parent.getFullPath();
			File dirF = new File(url);
			// listFiles returns null for an unreadable folder, which yields an empty listing and
			// no exception.
			File[] files = dirF.listFiles(listFilter);
			if (files != null) {
				for (File f : files) {
					if (!f.isHidden()) {
						String name = f.getName();
						ListEntry le;
						if (f.isDirectory()) 
							le = new DirEntry();
						else
							le = new FileEntry();
						parent.addResultEntry(lst, le, name);
					}
				}
			}
		}		
	}
	
	static class LanFileSystem extends FileSystem {
		/**
		 * Opened on the first listing from that folder's URI and reused for every later listing
		 * through this instance.
		 */
		private SambaContext context;
		
		@Override
		void listDir(EntryList lst, DirEntry parent) throws IOException {
			String url = parent.getFullPath();
			Uri uri = Uri.parse(url);
			if (context == null) 
				context = Utils.openSambaContext(uri);
			SambaDir sd = context.getDirFromPath(Utils.getSambaPath(uri));
			List<SambaResource> files = sd.list();
			for (SambaResource f : files) {
				if (!f.isHidden()) {
					String name = f.getName();
					ListEntry le;
					if (f.isDirectory()) {
						le = new DirEntry();
						// The trailing '/' is dropped so child paths get no double slash and match
						// favorites.
						if (name.endsWith("/"))
							name = name.substring(0, name.length() - 1);
					}
					else if ("audio".equals(Utils.getMimeTypeBase(Utils.getMimeType(Utils.getExtension(name)))))
						le = new FileEntry();
					else
						continue;
					parent.addResultEntry(lst, le, name);
				}
			}
		}		
	}
	
	static class EntryList extends ArrayList<ListEntry> {
		private static final long serialVersionUID = 1L;
	}

	abstract static class FileSystem {
		abstract void listDir(EntryList lst, DirEntry parent) throws IOException;
	}

	abstract static class ListEntry {
		private String fullPath;
		String name;
		DirEntry parent;

		FileSystem getFileSystem() {
			return parent.getFileSystem();
		}
		
		CharSequence getLabel() {
			return name;
		}
		
		boolean isDir() {
			return false;
		}
		
		synchronized String getFullPath() {
			if (fullPath == null) {
				fullPath = parent.getFullPath() + "/" + name;
			}
			return fullPath;
		}
		
		@Override
		public String toString() {
			return getFullPath();
		}

		int getItemViewType() {
			return -1;
		}
		
		abstract int getLayout();
		abstract void bind(MusicBrowser mb, View v);
	}

	static class DirEntry extends TextListEntry {
		/**
		 * 0 means none, 1 a favorite lies deeper inside, 2 this folder is itself a favorite.
		 * assignFavorites sets it; sorting, the rating star and the long-press menu read it.
		 */
		int favoriteLevel;
		
		@Override
		int getItemViewType() {
			return ITEM_TYPE_DIR;
		}
		
		@Override
		final boolean isDir() {
			return true;
		}
		
		@Override
		int getLayout() {
			return R.layout.le_dir;
		}
		
		void addResultEntry(EntryList l, ListEntry le, String name) {
			le.parent = this;
			le.name = name;
			l.add(le);
		}
		
		@Override
		void bind(MusicBrowser mb, View v) {
			super.bind(mb, v);
			View playBut = v.findViewById(R.id.play);
			// The tag lets onDirClick play this folder.
			playBut.setTag(this);
			playBut.setOnClickListener(mb.onDirClick);
			playBut.setFocusable(false);
			bindIcon(v, R.drawable.ic_dir);
			bindFavorite(v);
		}

		private void bindFavorite(View v) {
			RatingBar rating = v.findViewById(R.id.rating);
			if (favoriteLevel == 0)
				rating.setVisibility(View.GONE);
			else {
				rating.setVisibility(View.VISIBLE);
				// Level 1 shows an empty star, level 2 a full one.
				rating.setRating(favoriteLevel == 1 ? 0f : 1f);
			}
		}
		
		protected void bindIcon(View v, int id) {
			ImageView icon = v.findViewById(R.id.icon);
			icon.setImageResource(id);
		}
	}
	
	/**
	 * Copies the wrapped folder's name and parent, so clicking it lists that parent, while path
	 * and file system come from the wrapped folder.
	 */
	private static class UpDirEntry extends DirEntry {
		private final DirEntry de;
		
		UpDirEntry(DirEntry e) {
			de = e;
			parent = e.parent;
			name = e.name;
		}
		
		@Override
		void bind(MusicBrowser mb, View v) {
			super.bind(mb, v);
			bindIcon(v, R.drawable.ic_back);
			
			View rating = v.findViewById(R.id.rating);
			rating.setVisibility(View.GONE);
		}
		
		@Override
		String getFullPath() {
			return de.getFullPath();
		}
		
		@Override
		FileSystem getFileSystem() {
			return de.getFileSystem();
		}
	}

	private static class FileEntry extends TextListEntry {
		@Override
		int getItemViewType() {
			return ITEM_TYPE_FILE;
		}
		
		@Override
		int getLayout() {
			return R.layout.le_music;
		}
		
		@Override
		CharSequence getLabel() {
			return Utils.getFileNameWithoutExtension(name);
		}
	}
	
	/**
	 * Has no parent; its overrides end the walk up the parent chain.
	 */
	private static class RootDirEntry extends DirEntry {
		final String url;
		final FileSystem fs;
		final int icon;
		
		RootDirEntry(String url, FileSystem fs, int icon) {
			this.url = url;
			this.fs = fs;
			this.icon = icon;
		}
		
		@Override
		final FileSystem getFileSystem() {
			return fs;
		}
		
		@Override
		void bind(MusicBrowser mb, View v) {
			super.bind(mb, v);
			bindIcon(v, icon);
		}
	
		@Override
		String getFullPath() {
			return url;
		}
	}

	private abstract static class TextListEntry extends ListEntry {
		@Override
		void bind(MusicBrowser mb, View v) {
			TextView tv = v.findViewById(R.id.name);
			tv.setText(getLabel());
		}
	}
	
	private class Adapter extends BaseAdapter {
		EntryList entries = new EntryList();
		
		@Override
		public int getCount() {
			return entries.size();
		}
		
		@Override
		public ListEntry getItem(int i) {
			return entries.get(i);
		}
		
		@Override
		public int getItemViewType(int pos) {
			return getItem(pos).getItemViewType();
		}
		
		@Override
		public int getViewTypeCount() {
			// ListView needs each type below this count; types 0 and 1 fit.
			return 3;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			ListEntry le = getItem(pos);
			// A recycled view comes from the same view type, so its layout already fits this
			// entry.
			if (v == null) 
				v = main.getLayoutInflater().inflate(le.getLayout(), parent, false);
			le.bind(MusicBrowser.this, v);
			return v;
		}	
	}
	
	private void listDirAsync(DirEntry de) {
		// Only the newest request stays tracked in currTask.
		if (currTask != null) currTask.cancel();
		currTask = new ListDirTask(de);
		currTask.execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Adapter adapter = (Adapter) getListAdapter();
		ListEntry le = adapter.getItem(position); 
		if (le.isDir()) 
			listDirAsync((DirEntry) le);
		else
			playFile(le);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Adapter adapter = (Adapter) getListAdapter();
		final ListEntry le = adapter.getItem(position); 
		
		// Ids: 0 plays, 2 adds a favorite, 3 removes one. After a favorite changes, the parent
		// folder is listed again so levels and order refresh.
		PopupMenu pm = new PopupMenu.Vertical(main, (widget, item) -> {
			switch (item.id) {
			case 0:
				playFile(le);
				break;
			case 2:
			case 3:
				if (item.id == 2)
					app.addFavorite(le.getFullPath());
				else
					app.removeFavorite(le.getFullPath());
				listDirAsync(le.parent);
				break;
			}
			return true;
		});
		
		pm.setTitle(le.name);
		pm.addItem(R.drawable.ic_play, R.string.play, 0);
		if (le.isDir()) {
			// Level 1 folders still offer "add", since only level 2 is a favorite itself.
			if (((DirEntry) le).favoriteLevel != 2) 
				pm.addItem(R.drawable.ic_favorite, R.string.add_favorite, 2);
			else
				pm.addItem(R.drawable.ic_favorite, R.string.remove_favorite, 3).marked = true;
		}
		pm.show(view);
		
		return true;
	}
	
	private final View.OnClickListener onDirClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DirEntry de = (DirEntry) v.getTag(); 
			playFile(de);
		}
	};
	
	private final View.OnClickListener topViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listDirAsync((DirEntry) v.getTag()); 
		}
	};

	@Override
	public void onBackPressed() {
		// Back goes up one folder through the header's listener; at the root the activity decides
		// instead.
		if (!topView.performClick())
			main.finishUnlessHomeScreen();
	}
	
	/**
	 * Accepts folders as well as files. Shuffle and repeat default to off when no preference is
	 * stored.
	 */
	private void playFile(ListEntry le) {
		SharedPreferences prefs = app.getPrefs();
		
		DirPlayer plr = new DirPlayer(app, main.currRenderer, le);
		plr.setShuffle(prefs.getBoolean(App.PREFS_SHUFFLE, false));
		plr.setRepeat(prefs.getBoolean(App.PREFS_REPEAT, false));

		main.setPlayer(plr);
				
		main.replaceContent(new PlayerFragment(app, plr, this));
	}
	
}
