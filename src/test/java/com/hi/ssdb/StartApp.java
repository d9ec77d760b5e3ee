/*
 * Drives the whole app on Robolectric the way a user would. run() stores settings taken from
 * system properties in PrefsActivity's preferences and taps the start entry with tap(). It then
 * builds SsdbActivity from the returned intent and keeps it running in real time through idle()
 * before pausing and stopping it. SsdbTest reuses tap() and idle().
 */
package com.hi.ssdb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start, not a test: runs the app on Robolectric as its launcher would, with the settings
 * typed in, and prints its log. Started by the README's command:
 * mvn test -Dtest=StartApp -Ddropbox.root=FOLDER [-Dssdb.dir=/ -Dssdb.subdir=true -Dssdb.music=FILE -Dssdb.seconds=30]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		String music = System.getProperty("ssdb.music");
		if (music != null) {
			// the device's part: the player knows this file as 60 s of sound
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(prefs).edit();
		settings.putString("dir", System.getProperty("ssdb.dir", "/"));
		// Boolean.getBoolean is true only when the property equals true, ignoring case, and gives
		// false when the property is absent.
		settings.putBoolean("subdir", Boolean.getBoolean("ssdb.subdir"));
		settings.putBoolean("bgm", music != null);
		// With no music property this stores null, which removes the key, so PrefsActivity then
		// passes an empty path.
		settings.putString("music", music);
		settings.commit();
		ActivityController<SsdbActivity> slide = Robolectric.buildActivity(SsdbActivity.class, tap(prefs)).setup();
		// Integer.getInteger falls back to 30 when the property is absent or not a number, giving
		// 30 * 1000 = 30000 ms.
		idle(Integer.getInteger("ssdb.seconds", 30) * 1000L);
		slide.pause().stop();
	}

	/** Taps the preference screen's start entry and returns the intent that it starts. */
	static Intent tap(PrefsActivity prefs) {
		ListView list = prefs.getListView();
		ListAdapter items = list.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Matches the row by identity with the start preference; if no row matches, nothing is
			// clicked and the returned intent is null.
			if (items.getItem(i) == prefs.findPreference("start")) {
				list.performItemClick(null, i, i);
			}
		}
		return shadowOf(prefs).getNextStartedActivity();
	}

	/** Lets the main looper run for the given real time, while the app's timers run. */
	static void idle(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
