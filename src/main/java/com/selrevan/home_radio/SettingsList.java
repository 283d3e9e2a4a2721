/*
 * Shows a grid of settings entries, each an Item with an icon, a label and its own click action.
 * onAttach stores the host Main activity and the App before any click can occur. onCreate builds
 * the item array before onViewCreated attaches the Adapter that reads it. The Adapter renders each
 * row, and onItemClick looks up the tapped Item and runs its onClick. That action delegates to
 * Main or App, or opens the about dialog.
 */
package com.selrevan.home_radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public class SettingsList extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Filled in onCreate, which the Fragment lifecycle runs before onViewCreated installs the
	 * Adapter that indexes this array.
	 */
	private Item[] items;
	/**
	 * Set in onAttach and cleared in onDetach. Item actions dereference it, so they depend on
	 * clicks arriving while the fragment is attached.
	 */
	private Main main;
	private App app;

	/**
	 * Exactly one label source is meaningful: a non-zero textId, or else text. The String
	 * constructor sets textId to 0 so that getView falls back to text.
	 */
	private static abstract class Item {
		final int textId;
		final int iconId;
		final String text;

		Item(int tId, int icon) {
			textId = tId;
			iconId = icon;
			text = null;
		}

		Item(String txt, int icon) {
			textId = 0;
			iconId = icon;
			text = txt;
		}

		abstract void onClick();
	}

	private class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Item getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so onItemClick selects by position rather than by id.
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			Item item = getItem(position);
			// A recycled row is reused as is and only a missing one is inflated. Icon and text are
			// then always rebound, so no stale content from a previous position remains.
			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				v = inflater.inflate(R.layout.settings_item, parent, false);
				((ImageView)v.findViewById(R.id.icon)).setImageDrawable(null);
			}

			ImageView iv = v.findViewById(R.id.icon);
			iv.setImageResource(item.iconId);

			TextView tv = v.findViewById(R.id.text);
			if (item.textId != 0)
				tv.setText(item.textId);
			else
				tv.setText(item.text);
			return v;
		}
	}


	@Deprecated
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host activity to be a Main; any other host throws
		// ClassCastException here.
		main = (Main) activity;
		app = (App) getActivity().getApplication();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		main = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built separately and placed fifth in the array, at index 4.
		Item renderer = new Item(R.string.renderer, R.drawable.icon) {
			@Override
			void onClick() {
				main.selectRenderer();
			}
		};

		items = new Item[] {
				new Item(R.string.preferences, R.drawable.ic_preferences) {
					@Override
					void onClick() {
						main.startPreferences();
					}
				},
				new Item(R.string.add_station, R.drawable.ic_add) {
					@Override
					void onClick() {
						// Passes this item's own icon id and resolved label string to editStation.
						app.editStation(main, iconId, getString(textId), -1);
					}
				},
				new Item(R.string.export_settings, R.drawable.ic_export) {
					@Override
					void onClick() {
						main.exportSettings();
					}
				},
				new Item(R.string.import_settings, R.drawable.ic_import) {
					@Override
					void onClick() {
						main.importSettings();
					}
				},
				renderer,
				new Item(R.string.about, R.drawable.ic_about) {
					@Override
					void onClick() {
						showAbout();
					}
				}
		};
	}

	private void showAbout() {
		String pkgVer;
		// If the package lookup fails, the stack trace is printed and pkgVer is left null.
		try {
			PackageInfo pkgInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			pkgVer = pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			pkgVer = null;
		}

		// Build date is the dex creation time, formatted with the user's locale date format.
		long dexTime = Utils.getDexCreateTime(app);
		java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(app);
		String date = df.format(new Date(dexTime));

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_about)
				.setTitle(R.string.about)
				.setPositiveButton(R.string.ok, null);

		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append("\u00a9 Example Studio\n")
			.append("Version: ").append(pkgVer).append("\n")
			.append("Build date: ").append(date).append("\n")
			.append("\n").append("Icons \u00a9 Delta pack by Icon Author\n");

		sb.append("Album art powered by ");
		// n marks where the placeholder goes. The span covers [n, n+1), just that one character;
		// e.g. with n = 120, it spans 120 to 121.
		int n = sb.length();
		// placeholder character replaced by the Last.fm logo image
		sb.append('*');
		ImageSpan span = new ImageSpan(app, R.drawable.lastfm_grey_small);
		sb.setSpan(span, n, n + 1, 0);
		b.setMessage(sb).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings, root, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		GridView grid = view.findViewById(R.id.grid);
		grid.setAdapter(new Adapter());
		grid.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast holds because onViewCreated installs an Adapter on this grid.
		Adapter adapter = (Adapter) parent.getAdapter();
		Item item = adapter.getItem(position);
		item.onClick();
	}
}
