/*
 * Checks the launcher path. The splash screen started from the package's launch intent must finish
 * and start ArtFun, whose toolbar buttons and drawing view must then exist. A touch must also cut
 * a long splash wait short. The wait runs off the main thread, so the tests sleep in real time and
 * then idle the main looper to run what was posted.
 */
package com.miritor.groovyscratchdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest
{
	@Test
	public void launcherOpensSplashThenArtFunWithToolbarAndCanvas() throws Exception
	{
		List<Throwable> uncaught = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on the waiting thread would not fail the test by themselves. Collecting them
		// through the default handler makes any crash during the wait fail the assertion below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.miritor.groovyscratchdraw");
		Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		Thread.sleep(1000);
		// The previous handler is restored before asserting, so a failure here does not leave the
		// collector installed.
		Thread.setDefaultUncaughtExceptionHandler(crash);
		assertTrue(uncaught.toString(), uncaught.isEmpty());
		// Runs what the splash posted to the main thread, which finishes it and starts ArtFun.
		ShadowLooper.idleMainLooper();
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ArtFun.class.getName(), next.getComponent().getClassName());

		ArtFun art = Robolectric.buildActivity(ArtFun.class, next).setup().get();
		for (int id : new int[]{R.id.thickness, R.id.eraser, R.id.star, R.id.share, R.id.save, R.id.gear})
			assertNotNull(art.findViewById(id));
		// A positive width shows that the drawing view was laid out.
		assertTrue(art.findViewById(R.id.img_manip).getWidth() > 0);
	}

	@Test
	public void touchEndsTheSplashWaitEarly() throws Exception
	{
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class);
		SplashScreen splash = controller.get();
		// The field is set between building and setup(), so the wait starts at 60 seconds, and
		// after half a second the splash must still be open.
		splash._splashTime = 60000;
		controller.setup();
		Thread.sleep(500);
		assertFalse(splash.isFinishing());
		// The touch ends the wait early; half a second later, the finish and the start of ArtFun
		// have been posted.
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertTrue(splash.isFinishing());
		assertEquals(ArtFun.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
