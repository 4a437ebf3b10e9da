package com.chinamobile.icontacts.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: opens the app from its launcher as a phone does, follows the intro that a first
 * start shows, and for each screen writes target/screen-N.png and prints the text it shows
 * (README: how to start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private int mScreens;

	@Test
	public void start() throws Exception {
		Activity main = Phone.launch().get();
		ShadowActivity shadow = shadowOf(main);
		ShadowActivity.IntentForResult intro = shadow.getNextStartedActivityForResult();
		if (intro != null) {
			Activity leader = Robolectric.buildActivity(IContactLeader.class, intro.intent).setup().get();
			show(leader);
			leader.finish();
			shadow.receiveResult(intro.intent, shadowOf(leader).getResultCode(), null);
		}
		show(main);
		assertTrue(intro != null && intro.intent.getComponent().getClassName().equals(IContactLeader.class.getName()));
		assertTrue(main.findViewById(R.id.tabs).isShown());
	}

	private void show(Activity activity) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		String file = "target/screen-" + (++mScreens) + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ") ==\n" + Phone.textOf(screen));
	}
}
