/*
 * Runs the app's activities under Robolectric against a temporary folder that DropboxAPI serves as
 * its Dropbox root, checking the ImageView, static counters, dialogs, toasts and shadow media
 * player. Each test writes its files, starts a show through show(), and polls in real time with
 * waitUntil or nthImage while the main looper is idled, since images arrive from a background
 * thread. tearDown stops every recorded show.
 */
package com.hi.ssdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** One test for each thing the app does, run through the app's own classes on a local Dropbox folder. */
@RunWith(RobolectricTestRunner.class)
public class SsdbTest {
	@Rule
	public TemporaryFolder box = new TemporaryFolder();
	/**
	 * Holds every show started through show(), so that tearDown can pause and stop the ones a test
	 * leaves running.
	 */
	private final List<ActivityController<SsdbActivity>> shows = new ArrayList<>();

	/** The bitmaps and the count of images shown are static: each slideshow starts from none. */
	@Before
	public void setUp() {
		// DropboxAPI reads this property on every call, so it must be set before any activity
		// starts.
		System.setProperty("dropbox.root", box.getRoot().getPath());
		SsdbActivity.currentBmp = null;
		SsdbActivity.nextBmp = null;
		SsdbActivity.count = 0;
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<SsdbActivity> show : shows) {
			show.pause().stop();
		}
		shows.clear();
		// the queuing thread ends within its one-second poll
		Thread.sleep(1500);
	}

	/**
	 * Writes a black PNG of w by h pixels whatever the file's extension, and creates parent
	 * folders as needed.
	 */
	private void image(String path, int w, int h) throws Exception {
		File f = new File(box.getRoot(), path);
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	/**
	 * ACCESS_BGM follows whether music is null, and setup() takes the activity through create,
	 * start and resume before the controller is kept.
	 */
	private SsdbActivity show(String dir, boolean subdir, String music) {
		Intent i = new Intent().putExtra("ACCESS_DIRECTORY", dir).putExtra("ACCESS_SUBDIR", subdir)
				.putExtra("ACCESS_BGM", music != null).putExtra("ACCESS_MUSIC", music);
		shows.add(Robolectric.buildActivity(SsdbActivity.class, i).setup());
		return shows.get(shows.size() - 1).get();
	}

	private static void waitUntil(Callable<Boolean> done) throws Exception {
		// Runs at most 600 rounds of about 50 ms of real time, roughly 30 seconds, and each round
		// lets the main looper run its posted work.
		for (int i = 0; i < 600 && !done.call(); i++) {
			StartApp.idle(50);
		}
		if (!done.call()) fail("timed out");
	}

	/** Waits for the n-th image of the show and returns what the ImageView then shows. */
	private static Bitmap nthImage(SsdbActivity a, int n) throws Exception {
		waitUntil(() -> SsdbActivity.count >= n);
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.img)).getDrawable()).getBitmap();
	}

	private static void assertFit(SsdbActivity a, float scale, float tx, float ty) {
		float[] v = new float[9];
		((ImageView) a.findViewById(R.id.img)).getImageMatrix().getValues(v);
		// Scale may be 1% off and the offsets 2 pixels off, so sizes rounded during decoding still
		// match.
		assertEquals(scale, v[Matrix.MSCALE_X], scale * 0.01f);
		assertEquals(tx, v[Matrix.MTRANS_X], 2f);
		assertEquals(ty, v[Matrix.MTRANS_Y], 2f);
	}

	@Test
	public void startEntryOpensSlideshowWithSettings() {
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		PreferenceManager.getDefaultSharedPreferences(prefs).edit().putString("dir", "/photos")
				.putBoolean("subdir", true).putBoolean("bgm", true).putString("music", "/song.mp3").commit();
		Intent i = StartApp.tap(prefs);
		assertEquals(SsdbActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("/photos", i.getStringExtra("ACCESS_DIRECTORY"));
		assertTrue(i.getBooleanExtra("ACCESS_SUBDIR", false));
		assertTrue(i.getBooleanExtra("ACCESS_BGM", false));
		assertEquals("/song.mp3", i.getStringExtra("ACCESS_MUSIC"));
	}

	/** Also: music that can't be played leaves the show running, and stopping the show then is no error. */
	@Test
	public void slideshowShowsImagesFittedAndSkipsOthers() throws Exception {
		// a.txt holds real PNG pixels, and b.gif has an image name but no image bytes; the later
		// assertions expect both to be skipped, so c, d and e are the first three images.
		image("a.txt", 10, 10);
		Files.write(new File(box.getRoot(), "b.gif").toPath(), "not an image".getBytes());
		image("c.png", 1000, 500);
		image("d.png", 300, 600);
		image("e.png", 4000, 3000);
		// as on a device, the player refuses a call that its state doesn't allow
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
		// With ASSERT set, a call that the player's state doesn't allow fails the test instead of
		// being ignored, so the unplayable path must not lead to one.
		SsdbActivity a = show("/", false, "/no/such.mp3");
		Bitmap first = nthImage(a, 1);
		// 320x470 display: the wide image is scaled to its width and centred vertically
		assertFit(a, 320f / first.getWidth(), 0, 155);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.loading).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar1).getVisibility());
		assertTrue(((TextView) a.findViewById(R.id.status)).getText().toString().contains("\u30ad\u30e5\u30fc"));
		assertEquals(300, nthImage(a, 2).getWidth());
		// d.png is 300 by 600 and is scaled to 470 high: 470 / 600 = 0.783, the width becomes 235,
		// and tx = (320 - 235) / 2 = 42.5.
		assertFit(a, 470f / 600, 42.5f, 0);
		// a camera-size photo is decoded no smaller than it is shown, and not twice as large
		int photo = nthImage(a, 3).getWidth();
		// For the 4000-pixel-wide e.png, the decoded width must be from 320 to 639 pixels.
		assertTrue(photo >= 320 && photo < 2 * 320);
		// Removed from the list so that tearDown doesn't stop it again; this stop runs with the
		// player whose music could not be played.
		shows.remove(0).pause().stop();
	}

	@Test
	public void subfoldersAreQueuedOnlyWhenAsked() throws Exception {
		image("a.png", 100, 100);
		image("sub/b.png", 40, 30);
		// With subfolders included, the second image shown is sub/b.png, 40 pixels wide, after the
		// root's a.png.
		assertEquals(40, nthImage(show("/", true, null), 2).getWidth());
		tearDown();
		setUp();
		// without subfolders the refilled root comes round again
		assertEquals(100, nthImage(show("/", false, null), 2).getWidth());
	}

	@Test
	public void musicLoopsAndStopEndsItAndTheQueue() throws Exception {
		image("a.png", 10, 10);
		image("b.png", 10, 10);
		image("c.png", 10, 10);
		image("new/d.png", 20, 20);
		// Registers the path with the shadow player as 60000 ms long, so the player knows the
		// file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/song.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every player that is made: index 0 comes from the first start and index 1 from
		// the restart.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		SsdbActivity a = show("/", false, "/song.mp3");
		MediaPlayer mp = players.get(0);
		assertTrue(mp.isPlaying());
		assertTrue(mp.isLooping());
		assertTrue((a.getWindow().getAttributes().flags & LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		waitUntil(() -> SsdbActivity.nextBmp != null || SsdbActivity.count > 0);
		// back from a pause, the queuing goes on
		ActivityController<SsdbActivity> show = shows.get(0);
		show.pause();
		Thread.sleep(1500);
		int shown = SsdbActivity.count;
		show.resume();
		waitUntil(() -> SsdbActivity.count >= shown + 2);
		show.pause().stop();
		// Stopping the show must release the player, which leaves it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertEquals(0, a.getWindow().getAttributes().flags & LayoutParams.FLAG_KEEP_SCREEN_ON);
		// back from a stop, the show starts anew, music and all
		show.restart().resume();
		StartApp.idle(100);
		assertTrue(players.get(1).isPlaying());
		int again = SsdbActivity.count;
		waitUntil(() -> SsdbActivity.count > again);
		// The statics are reset before the /new show, which holds only d.png, 20 pixels wide; a
		// 10-pixel image left over from the root show would fail the check below.
		tearDown();
		setUp();
		// entries left in the queue would be shown before the new folder is listed
		assertEquals(20, nthImage(show("/new", false, null), 1).getWidth());
	}

	@Test
	public void missingFolderShowsDialogWhoseOkCloses() throws Exception {
		SsdbActivity a = show("/missing", false, null);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.err_other), shadowOf(d).getTitle());
		assertTrue(shadowOf(d).getMessage().toString().contains("/missing"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.idle(100);
		assertTrue(a.isFinishing());
	}

	@Test
	public void failedDownloadToastsAndQueuingStartsOver() throws Exception {
		// a.png is a link to a file that doesn't exist, so it is listed as a 0-byte file but fails
		// to download; that must give the toast and restart the queuing, after which the first
		// image shown is b.png, 100 pixels wide.
		Files.createSymbolicLink(new File(box.getRoot(), "a.png").toPath(), new File("/no/such.png").toPath());
		image("b.png", 100, 100);
		SsdbActivity a = show("/", false, null);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image Queuing Thread ERROR: "));
		assertEquals(100, nthImage(a, 1).getWidth());
	}

	@Test
	public void waitingActivityForwardsDirectoryOnly() {
		Intent i = new Intent().putExtra("ACCESS_DIRECTORY", "/photos").putExtra("ACCESS_SUBDIR", true);
		WaitingActivity w = Robolectric.buildActivity(WaitingActivity.class, i).setup().get();
		Intent next = shadowOf(w).getNextStartedActivity();
		assertEquals(SsdbActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("/photos", next.getStringExtra("ACCESS_DIRECTORY"));
		// Only the directory is forwarded: there is one extra in all, so ACCESS_SUBDIR is dropped.
		assertEquals(1, next.getExtras().size());
	}

	@Test
	public void getStackTracePrintsTrace() {
		String s = SsdbActivity.getStackTrace(new IllegalStateException("boom"));
		assertTrue(s.startsWith("java.lang.IllegalStateException: boom"));
		assertTrue(s.contains("at com.hi.ssdb.SsdbTest.getStackTracePrintsTrace"));
	}
}
