/*
 * Shows a waiting screen and at once starts the slideshow, passing on only the ACCESS_DIRECTORY
 * extra, so the subfolder and music options keep their defaults.
 */
package com.hi.ssdb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WaitingActivity extends Activity {
	private String dir = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.waiting);

		Intent i = getIntent();
		dir = i.getStringExtra("ACCESS_DIRECTORY");
		
		Intent slide = new Intent(this, SsdbActivity.class);
		slide.putExtra("ACCESS_DIRECTORY", dir);
		startActivity(slide);
	}
}
