/*
 * Builds the settings screen from the preferences XML, storing values in the app's named
 * preferences file, and attaches change listeners. The home screen switch shows and changes state
 * held by App rather than a stored value. Changing the LAN address starts a background SMB test
 * that lists the given folder and reports the outcome by toast. Changing the local folder warns
 * when the path is not an existing directory. Every listener returns true, so each new value is
 * saved whatever the test or the check finds.
 */
package com.selrevan.home_radio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import com.selrevan.SambaContext;
import com.selrevan.SambaDir;

import java.io.File;
import java.io.IOException;

public class Preferences extends PreferenceFragment
{
	private App app;

	@Override
	@Deprecated
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreate, so the listeners set up there can rely on app.
		app = (App)activity.getApplication();
	}

	@SuppressLint("StaticFieldLeak")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager pm = getPreferenceManager();
		// Set before addPreferencesFromResource, so the inflated preferences read and write this
		// file instead of the default one.
		pm.setSharedPreferencesName(App.PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences);

        {
            TwoStatePreference p = (TwoStatePreference) findPreference("home_screen");
            // Shows App's current setting, and changes go to App.
            p.setChecked(app.isHomeScreenEnabled());
            p.setOnPreferenceChangeListener((preference, newValue) -> {
                app.setHomeScreenEnabled((Boolean) newValue);
                return true;
            });
        }

        {
            Preference p = findPreference(App.PREFS_LAN_URL);
            p.setOnPreferenceChangeListener((preference, newValue) -> {
                final String url = newValue.toString();
                // The test runs after the listener has already returned true; the toast in
                // onPreExecute tells that testing began.
                new Utils.AsyncTask() {
                    String err;

                    @Override
                    protected void onPreExecute() {
                        app.showToast(R.string.testing_lan);
                    }

                    @Override
                    protected void doInBackground() {
                        try {
                            // The address is entered without a scheme. For "host/share/dir", the
                            // path "/share/dir" loses its leading slash to give "share/dir"; a
                            // bare "host" gives "", its shares. Only IOException is reported.
                            Uri uri = Uri.parse("smb://" + url);
                            SambaContext sc = Utils.openSambaContext(uri);
                            SambaDir sd = sc.getDirFromPath(Utils.getSambaPath(uri));
                            sd.list();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Only the message is kept, for the toast shown in onPostExecute.
                            err = e.getMessage();
                        }
                    }

                    @Override
                    protected void onPostExecute() {
                        if (err != null)
                            app.showToast(app.getString(R.string.error_) + " " + err);
                        else
                            app.showToast(R.string.success);
                    }
                }.executeParallel();

                return true;
            });
        }
		{
			Preference p = findPreference(App.PREFS_LOCAL_DIR);
			p.setOnPreferenceChangeListener((preference, newValue) -> {
                File f = new File(newValue.toString());
                // A missing path or a plain file is only reported; the value is still stored.
                if (!f.exists() || !f.isDirectory())
                    app.showToast(getString(R.string.folder_not_found_) + " " + f.toString());
                return true;
            });
		}
	}
}
