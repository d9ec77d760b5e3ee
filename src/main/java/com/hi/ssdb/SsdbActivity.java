/*
 * Runs a full-screen slideshow of images stored in a Dropbox folder. A scheduled observer refills
 * a shared static queue with the folder's entries whenever it is empty. A background thread takes
 * the entries one at a time, expands subfolders when enabled, and downloads and decodes each image
 * into nextBmp. Every five seconds a display executor promotes nextBmp to currentBmp and, on the
 * UI thread, fits it to the screen and starts a slow zoom driven by a third executor. onStop shuts
 * the executors down and clears the queue; onResume restarts the queuing thread or recreates the
 * activity.
 */
package com.hi.ssdb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SsdbActivity extends Activity {
	private static final String tag = "ssdb";

	/**
	 * Hash of the listed folder, saved by getFileList whenever it is called with isRoot true.
	 */
	private static String hash = null;
	/**
	 * Folder to play, read from the launching intent's ACCESS_DIRECTORY extra.
	 */
	private static String dir = null;

	public static final boolean isDebugging = false;

	/**
	 * Set in onStop; it ends the queuing loop and makes onResume recreate the activity.
	 */
	private boolean isFinish = false;
	/**
	 * Set in onPause and cleared in onResume; the queuing thread returns when it sees this flag
	 * set.
	 */
	private boolean isPause = false;
	private Thread imgQueuingThread = null;
	/**
	 * Monitor the queuing thread waits on for up to one second when the queue is empty or a
	 * decoded image has not been shown yet.
	 */
	private Object event = new Object();

	private static int encount = 0;
	/**
	 * FIFO of folder entries still to process; getFileList appends to it and queueNext removes
	 * from the front, both while holding its lock.
	 */
	private static List<SFile> queue = new ArrayList<SFile>();
	
	/**
	 * Two-slot hand-off: the queuing thread fills nextBmp only while it is null, and the display
	 * executor moves it into currentBmp and clears it.
	 */
	static Bitmap currentBmp = null;
	static Bitmap nextBmp = null;


	@Override
	protected void onPause() {
		Log.i(tag, "onPause!");
		isPause = true;
		super.onPause();
	}

	/**
	 * Returning to the slideshow starts the queuing again. After onStop, whose timers are shut
	 * down, the activity is created anew.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;
		if (isFinish) {
			recreate();
		} else if (!imgQueuingThread.isAlive()) {
			imageQueuingThread();
		}
	}

	@Override
	protected void onStop() {
		Log.i(tag, "onStop!");
		isFinish = true;
		Log.d(tag, "queue.clear();");
		// Dropping the pending entries lets the recreated activity start again from a fresh root
		// listing.
		queue.clear();

		getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (service != null) {
			service.shutdown();
		}
		if (queueObserver != null) {
			queueObserver.shutdown();
		}
		if(zoomer != null){
			zoomer.shutdown();
		}
		// mp is null when BGM is off or player setup failed, so stop is only reached for a player
		// that was started.
		if(mp != null){
			mp.stop();
			mp.release();
			mp = null;
		}
		super.onStop();
	}

	private void imageQueuingThread() {
		imgQueuingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// after an error the queuing starts over
				for(;;){
					try {
						// The API reference is fetched again each time the loop restarts after an
						// exception.
						DropboxAPI<AndroidAuthSession> api = PrefsActivity.getAPI();
						for(;;){
							// Once isPause or isFinish is set, this thread returns; onResume
							// starts it again.
							if(isPause) break;
							if(isFinish) break;
							// A new image is prepared only after the display executor has taken
							// the previous one, so at most one decoded bitmap is waiting.
							if (nextBmp == null) {
								SFile sf = queueNext();
								if (sf == null) {
									try {
										synchronized (event) {
											event.wait(1000);
										}
									} catch (InterruptedException e) {
									}
									continue;
								}
								// Children of a directory are appended to the back of the queue,
								// so they play after the entries already queued; with isSubdir
								// off, directories are skipped.
								if(sf.is_dir){
									if(isSubdir){
										postStatus("\u30b5\u30d6\u30d5\u30a9\u30eb\u30c0 " + sf.path + " \u306e\u30d5\u30a1\u30a4\u30eb\u30d1\u30b9\u3092\u30ad\u30e5\u30fc\u306b\u8ffd\u52a0\u3057\u307e\u3059\u3002");
										getFileList(sf.path, null, true);
									}
									continue;
								}
								if (sf.path.toLowerCase().endsWith(".jpeg")
										|| sf.path.toLowerCase().endsWith(".jpg") 
										|| sf.path.toLowerCase().endsWith(".png")
										|| sf.path.toLowerCase().endsWith(".gif")) {
									
									Log.i(tag, "download start : " + sf.path);
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									// The whole file is downloaded into memory so that it can be
									// read twice, once for the bounds and once for the decode.
									api.getFile(sf.path, null, baos, null);
									Log.i(tag, "decode start : " + sf.path);
									InputStream is = new ByteArrayInputStream(baos.toByteArray());
									// An image larger than the display is decoded at a reduced
									// size, still no smaller than it is fitted to the display.
									BitmapFactory.Options opts = new BitmapFactory.Options();
									opts.inJustDecodeBounds = true;
									BitmapFactory.decodeStream(is, null, opts);
									// reset on a ByteArrayInputStream goes back to the start of
									// the buffer, so both decode passes read the same bytes.
									is.reset();
									opts.inJustDecodeBounds = false;
									// Integer division gives the larger of the two shrink ratios,
									// rounded down; for a 4000x3000 image on a 1080x1920 display
									// that is max(3, 1) = 3. A result of 0 for small images is
									// treated as 1 by BitmapFactory.
									opts.inSampleSize = Math.max(opts.outWidth / dispWidth, opts.outHeight / dispHeight);
									nextBmp = BitmapFactory.decodeStream(is, null, opts);
									is.close();

						            // A failed decode leaves nextBmp null, so the next queue entry
						            // is tried on the following pass.
						            if(nextBmp == null){
										Log.i(tag, "queuing NG : (" + encount + ") " + sf.path);
									}else{
										Log.i(tag, "queuing OK : (" + encount + ") " + sf.path);
									}
									encount ++;
								} else {
									Log.d(tag, "\u975e\u5bfe\u8c61\u30d5\u30a1\u30a4\u30eb:" + sf.path);
								}
							} else {
								try {
									synchronized (event) {
										event.wait(1000);
									}
								} catch (InterruptedException e) {
								}
							}
						}
						Log.i(tag, "end of queuing thread.");
						// Returning here on pause or stop also leaves the outer retry loop.
						return;
					} catch (Exception e) {
						// A download or listing failure is shown as a toast, and the outer loop
						// then starts over with a fresh API reference.
						e.printStackTrace();
						String mes = "unknown";
						if (e.getMessage() != null) {
							mes = e.getMessage();
						}
						Log.e(tag, mes, e);
						postToast("Image Queuing Thread ERROR: " + mes);
					}
				}
			};
		});
		imgQueuingThread.start();
	}

	/**
	 * Lists dir through the Dropbox metadata call, capped at 10000 entries, and appends each child
	 * to the end of the queue as an SFile. Exceptions from the API reach the caller.
	 */
	private void getFileList(String dir, String hash, boolean isRoot) throws Exception {
		DropboxAPI<AndroidAuthSession> api = PrefsActivity.getAPI();
		DropboxAPI.Entry ent = api.metadata(dir, 10000, null, true, null);
		if (isRoot) {
			this.hash = ent.hash;
		}
		List<DropboxAPI.Entry> list = ent.contents;
		if (list != null) {
			for (DropboxAPI.Entry e : list) {
				SFile sf = new SFile();
				sf.path = e.path;
				sf.is_dir = e.isDir;
				sf.hash = e.hash;
				sf.size = e.size;
				synchronized (queue) {
					queue.add(sf);
				}
			}
		}

	}

	/**
	 * Removes and returns the head of the queue and posts the remaining count to the status line;
	 * returns null when the queue is empty.
	 */
	private SFile queueNext() {
		synchronized (queue) {
			if (queue.size() > 0) {
				try {
					SFile f = queue.get(0);
					queue.remove(0);
					postStatus("\u30ad\u30e5\u30fc\u304b\u3089\u53d6\u308a\u51fa\u3055\u308c\u307e\u3057\u305f\u3002\u30ad\u30e5\u30fc\u5185\u306e\u8981\u7d20\u6570:"+queue.size());
					return f;
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.slide);
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    // The display size is kept in static fields and used for the sample size, the fit scale
	    // and the zoom pivot.
	    dispWidth = display.getWidth();
	    dispHeight = display.getHeight();
		Log.d(tag,"DisplaySize "+dispWidth + "x" + dispHeight);
		Intent i = getIntent();
		dir = i.getStringExtra("ACCESS_DIRECTORY");
		isSubdir = i.getBooleanExtra("ACCESS_SUBDIR",false);
		isBGM = i.getBooleanExtra("ACCESS_BGM",false);
		music = i.getStringExtra("ACCESS_MUSIC");
		
		status = findViewById(R.id.status);

		// Every 10 seconds, starting at once, the root is listed again if the queue is empty, so
		// the slideshow loops over the folder.
		queueObserver = Executors.newSingleThreadScheduledExecutor();
		queueObserver.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					if(queue.size() == 0){
						postStatus("\u30eb\u30fc\u30c8\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u5185\u306e\u30d5\u30a1\u30a4\u30eb\u30d1\u30b9\u3092\u30ad\u30e5\u30fc\u306b\u8ffd\u52a0\u3057\u307e\u3059\u3002");
						getFileList(dir, hash, true);
					}
				} catch (Exception e) {
					// A listing failure shows a dialog whose OK button finishes the activity, and
					// stops any further refills.
					String eot = getString(R.string.err_other);
					String eo = e.getMessage();
					if (eo == null) {
						eo = getString(R.string.err_unknow);
					}
					postFinish(eot,eo);
					queueObserver.shutdown();
				}
			}
		}, 0, 10, TimeUnit.SECONDS);

		imageQueuingThread();

        final TextView loading = findViewById(R.id.loading);
        final ProgressBar prog = findViewById(R.id.progressBar1);
        final ImageView img = findViewById(R.id.img);
		// This thread only creates the display executor and then ends; the executor's ticks run on
		// its own thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					service = Executors.newSingleThreadScheduledExecutor();
					// Every 5 seconds the pending image is promoted. The UI update is posted only
					// when currentBmp differs from the image last shown, so a tick with nothing
					// new leaves the running zoom alone.
					service.scheduleAtFixedRate(new Runnable() {
						@Override
						public void run() {
							Log.i(tag, "nextBmp:" + (nextBmp != null ? "\u6709" : "null") + ", currentBmp:" + (currentBmp != null ? "\u6709" : "null"));
							if (nextBmp != null) {
								currentBmp = nextBmp;
								nextBmp = null;
							}
							if (currentBmp != null && latestBmp != currentBmp) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										try {
											// The loading text and spinner are hidden once, when
											// the first image appears.
											if(progress){
												loading.setVisibility(TextView.INVISIBLE);
												prog.setVisibility(ProgressBar.INVISIBLE);
												progress = false;
											}
											Log.i(tag, "setImageBitmap start : " + count);
											// Resets the matrix so the previous image's zoom does
											// not carry over into the fit transform built by
											// imageAdjustment.
											mat.setScale(1,1);
											img.setImageMatrix(mat);
											imageAdjustment(currentBmp);
											img.setImageBitmap(currentBmp);
											img.setImageMatrix(mat);
											sx = sy = 1.0001f;
											zoomTicks = 0;

											// The old zoom timer is stopped before a new one
											// starts, so only one drives the matrix.
											if(zoomer != null){
												zoomer.shutdown();
											}
											zoomer = Executors.newSingleThreadScheduledExecutor();
											// Every zoomingInterval ms the next zoom step runs on
											// the UI thread; the growth rate drops at ticks 200,
											// 400 and 600, that is after 10, 20 and 30 seconds.
											zoomer.scheduleAtFixedRate(new Runnable() {
												@Override
												public void run() {
													handler.post(new Runnable() {
														@Override
														public void run() {
															zoomTicks ++;
															if(zoomTicks == 200){
																sx = sy = 1.00007f;
																Log.d(tag,"\u6bd4\u7387\u5909\u66f41.0007f");
															}else if(zoomTicks == 400){
																sx = sy = 1.00004f;
																Log.d(tag,"\u6bd4\u7387\u5909\u66f41.0003f");
															}else if(zoomTicks == 600){
																sx = sy = 1.00001f;
																Log.d(tag,"\u6bd4\u7387\u5909\u66f41.0001f");
															}
															
															// Scales about the screen centre so the image grows
															// evenly; 1.0001 per tick compounds to about 1.02
															// after 200 ticks.
															mat.postScale(sx,sy,dispWidth/2,dispHeight/2);
															img.setImageMatrix(mat);
														}
													});
												}
											}, 0, zoomingInterval, TimeUnit.MILLISECONDS);
										
											// Recording the shown bitmap keeps the next tick from
											// restarting the zoom on the same image.
											latestBmp = currentBmp;
											Log.i(tag, "setImageBitmap end : " + count);
											count++;
										} catch (Exception e) {
										}
									}
								});
							}

						}
					}, 0, 5, TimeUnit.SECONDS);
				} catch (Exception e) {
					postToast("View Thread ERROR: " + e.getMessage());
				}
			}
		});
		t.start();

		if (isBGM && (mp == null || !mp.isPlaying()) ){
             
            try {
        		mp = new MediaPlayer();
        		mp.setLooping(true);
                // music comes from the ACCESS_MUSIC extra and is used directly as the data source.
                mp.setDataSource(music);
                mp.prepare();
                mp.start();
			} catch (Exception e) {
				e.printStackTrace();
				// A player that was never prepared can't be stopped in onStop.
				mp.release();
				mp = null;
			}
        }
		
	}

	/**
	 * Fits bmp wholly on screen, keeping its aspect ratio, and centres it along the axis with
	 * spare room. The translation is set in image units and then scaled from the origin, so it
	 * ends up multiplied by sc. Example: a 1000x500 image on an 800x1280 display gives sc = 0.8
	 * and a 400-pixel height, so yspace = 880 and ny = 440 / 0.8 = 550, which becomes 440 on
	 * screen.
	 */
	private void imageAdjustment(Bitmap bmp){

		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Log.d(tag,"ImageSize "+w + "x" + h);

		float nx = 0;
		float ny = 0;
		float sc;
		// Cross-multiplying compares aspect ratios without division; it is true when the image is
		// relatively wider than the display, so its width limits the scale.
		if(dispHeight * w > dispWidth * h){
			sc = (float)dispWidth / w;
			if(h * sc < dispHeight){
				float yspace = dispHeight - h * sc; 
				ny = ( yspace / 2 ) / sc; 
			}
		}else{
			sc = (float)dispHeight / h;
			if(w * sc < dispWidth){
				float xspace = dispWidth - w * sc; 
				nx = ( xspace / 2 ) / sc; 
			}
		}
		// The caller overwrites sx and sy with the zoom factor right after this returns.
		sx = sy = sc;
		if(nx + ny != 0){
			Log.d(tag,"centering "+nx + "x" + ny);
			mat.setTranslate(nx,ny);
		}				
		Log.d(tag,"NewScale "+sc);
		mat.postScale(sc,sc,0,0);
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows a dialog on the UI thread whose OK button finishes the activity; nothing is shown when
	 * title is null.
	 */
	private void postFinish(final String title,final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(title != null){
		        	new AlertDialog.Builder(SsdbActivity.this)
		        	.setTitle(title)
		        	.setMessage(msg)
		        	.setPositiveButton("OK", new DialogInterface.OnClickListener(){
		        		@Override
		        		public void onClick(DialogInterface dialog, int which) {
		        			finish();
		        		}
		        	}).show();
		        }
			}
		});
	}

	private void postToast(final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showToast(msg);
			}
		});
	}


	/**
	 * Can be called from any thread; the text update runs on the UI thread through handler.
	 */
	private void postStatus(final String mes) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				status.setText(mes);
			}
		});
	}

	static int count = 0;
	/**
	 * Created during construction on the main thread, so the runnables posted to it run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	private ScheduledExecutorService service = null;
	private ScheduledExecutorService queueObserver = null;
	private ScheduledExecutorService zoomer = null;
	private TextView status = null;
	boolean access = false;
	boolean progress = true;
	private Bitmap latestBmp = null;
	private MediaPlayer mp = null; 
	private String music = null; 
	/**
	 * Zoom factor applied on each step; imageAdjustment also sets it briefly to the fit scale.
	 */
	float sx = 0.5f;
	float sy = 0.5f;
	Matrix mat = new Matrix();
	private boolean isSubdir = false;
	private boolean isBGM = false;

	int zoomTicks = 0;
	/**
	 * Milliseconds between zoom steps.
	 */
	private static int zoomingInterval = 50; 

	/**
	 * One queued Dropbox entry; the queuing thread reads only path and is_dir.
	 */
	class SFile {
		public String path;
		public String hash;
		public boolean is_dir;
		public String size;
	}

	public static int dispWidth;
	public static int dispHeight;

	/**
	 * Returns the exception's printed stack trace as a string.
	 */
	public static String getStackTrace(Exception e) {
		StringWriter s_writer = new StringWriter();
		PrintWriter p_writer = new PrintWriter(s_writer);
		e.printStackTrace(p_writer);
		p_writer.flush();
		return s_writer.toString();
	}
}
