/*
 * Shows the settings screen from R.xml.prefs and, when its start entry is clicked, copies the
 * saved settings from the default shared preferences into intent extras and starts SsdbActivity
 * with them. Separately, it lazily builds one DropboxAPI, kept in a static field for the life of
 * the process.
 */
package com.hi.ssdb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

/**
 * The launcher: settings for the slideshow, and an entry that starts SsdbActivity with them.
 */
public class PrefsActivity extends PreferenceActivity {
	private static DropboxAPI<AndroidAuthSession> api = null;

	/**
	 * The app's one Dropbox API, shared by every caller.
	 */
	public static synchronized DropboxAPI<AndroidAuthSession> getAPI() {
		// The check runs under the class lock, so two threads calling at once can't build two
		// APIs.
		if (api == null) {
			api = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession());
		}
		return api;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		findPreference("start").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrefsActivity.this);
				Intent slide = new Intent(PrefsActivity.this, SsdbActivity.class);
				// Keys that were never saved read as an empty string or false, so SsdbActivity
				// always receives all four extras.
				slide.putExtra("ACCESS_DIRECTORY", sp.getString("dir", ""));
				slide.putExtra("ACCESS_SUBDIR", sp.getBoolean("subdir", false));
				slide.putExtra("ACCESS_BGM", sp.getBoolean("bgm", false));
				slide.putExtra("ACCESS_MUSIC", sp.getString("music", ""));
				startActivity(slide);
				return true;
			}
		});
	}
}
