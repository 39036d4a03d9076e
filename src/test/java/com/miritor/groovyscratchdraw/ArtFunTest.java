/*
 * Exercises the ArtFun drawing screen under Robolectric with native graphics. Each test builds the
 * activity, finds its ImageManipulation view and draws one frame, then feeds touches and button
 * clicks and checks pixels, dialogs, saved files, toasts and started intents. The drawn image
 * starts as a black cover over a background bitmap: strokes reveal the background and the eraser
 * paints the cover back. Revealed spots are compared with the background's top-left pixel, and
 * covered spots with opaque black.
 */
package com.miritor.groovyscratchdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtFunTest
{
	ArtFun art;
	ImageManipulation view;

	@Before
	public void start()
	{
		art = Robolectric.buildActivity(ArtFun.class).setup().get();
		view = (ImageManipulation) art.findViewById(R.id.img_manip);
		// The tests read pixels from the image the view draws, so one frame is drawn before any
		// touch.
		frame();
	}

	/** Robolectric renders no frames, so the test draws the view as the screen would. */
	void frame()
	{
		// The target bitmap is thrown away; the call is made only for its effect on the view.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	void touch(int action, float x, float y)
	{
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void stroke(float x1, float y1, float x2, float y2)
	{
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		// Ten evenly spaced moves follow the DOWN event. For example, from (20,100) to (200,100)
		// they land at x = 38, 56, …, 200, so the whole path is touched.
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	int pixel(int x, int y)
	{
		return view.getDrawnImage().getPixel(x, y);
	}

	int background()
	{
		return view.backgroundImage.getPixel(0, 0);
	}

	Bitmap shown(ImageView image)
	{
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	Bitmap drawable(int id)
	{
		return BitmapFactory.decodeResource(art.getResources(), id);
	}

	static void assertNear(int expected, int actual)
	{
		// Each colour channel may differ by up to 11, which leaves room for JPEG rounding in saved
		// images; alpha is not compared.
		assertTrue(Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual),
				Math.abs(Color.red(expected) - Color.red(actual)) < 12
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 12
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
	}

	@Test
	public void strokeScratchesTheCoverAlongItsPathAndATapScratchesADot()
	{
		// Before any touch, the cover is opaque black.
		assertEquals(Color.BLACK, pixel(100, 100));
		stroke(20, 100, 200, 100);
		touch(MotionEvent.ACTION_DOWN, 250, 250);
		touch(MotionEvent.ACTION_UP, 250, 250);

		assertEquals(background(), pixel(100, 100));
		assertEquals(background(), pixel(250, 250));
		// Points 100 px from the stroke line and 50 px below the tap stay covered, which bounds
		// the brush size.
		assertEquals(Color.BLACK, pixel(100, 200));
		assertEquals(Color.BLACK, pixel(250, 300));
	}

	@Test
	public void redrawThreadEndsWhenTheScreenIsDestroyed() throws Exception
	{
		// This second activity is built and destroyed at once. Its redraw thread must stop within
		// a second, while the thread of the activity from start() keeps running.
		ArtFun rotated = Robolectric.buildActivity(ArtFun.class).setup().destroy().get();
		rotated.gameThread.join(1000);
		assertFalse(rotated.gameThread.isAlive());
		assertTrue(art.gameThread.isAlive());
	}

	@Test
	public void thicknessButtonCyclesThePencilsAndTheStrokeWidthFollows()
	{
		// The first click moves from pencil3 to pencil4, and later clicks wrap from pencil5 back
		// to pencil1, so six states show the cycle closing. Each radius is the brush radius
		// expected for that pencil, and the measured width should be about twice it.
		int[] pencils = {R.drawable.pencil3, R.drawable.pencil4, R.drawable.pencil5, R.drawable.pencil1, R.drawable.pencil2, R.drawable.pencil3};
		int[] radius = {15, 20, 25, 5, 10, 15};
		for (int i = 0; i < pencils.length; i++)
		{
			if (i > 0)
				art.thicknessImg.performClick();
			assertTrue(shown(art.thicknessImg).sameAs(drawable(pencils[i])));
			// Strokes are spaced 52 px apart, from x = 30 to x = 290, so with radii of at most 25
			// no stroke reaches its neighbour during the width scan at y = 200.
			int x = 30 + 52 * i;
			stroke(x, 40, x, 300);
			Bitmap drawn = view.getDrawnImage();
			int left = x, right = x;
			// Walks outward from the stroke centre to the last non-black pixel on each side. For
			// radius 15, right − left + 1 must fall between 28 and 32.
			while (drawn.getPixel(left - 1, 200) != Color.BLACK)
				left--;
			while (drawn.getPixel(right + 1, 200) != Color.BLACK)
				right++;
			int width = right - left + 1;
			assertTrue("width " + width + " for radius " + radius[i], Math.abs(width - 2 * radius[i]) <= 2);
		}
	}

	@Test
	public void eraserTogglesAndCoversScratchedAreasAgain()
	{
		stroke(20, 100, 200, 100);
		// With the eraser on, the same stroke paints the cover back over the scratched path.
		art.eraserImg.performClick();
		assertTrue(shown(art.eraserImg).sameAs(drawable(R.drawable.eraser_on)));
		stroke(20, 100, 200, 100);
		assertEquals(Color.BLACK, pixel(100, 100));

		art.eraserImg.performClick();
		// A second click turns the eraser off, and scratching reveals the background again.
		assertTrue(shown(art.eraserImg).sameAs(drawable(R.drawable.eraser)));
		stroke(20, 100, 200, 100);
		assertEquals(background(), pixel(100, 100));
	}

	AlertDialog openStarDialog()
	{
		art.starImg.performClick();
		// The click's work is posted to the main looper, so the looper is idled before the dialog
		// is expected to show.
		ShadowLooper.idleMainLooper();
		assertTrue(art.starDialog.isShowing());
		return art.starDialog;
	}

	@Test
	public void starDialogRestartsRandomisesAndChoosesBackgrounds()
	{
		stroke(20, 100, 200, 100);
		// Item 0 covers the scratched stroke again.
		shadowOf(openStarDialog()).clickOnItem(0);
		assertEquals(Color.BLACK, pixel(100, 100));

		Bitmap before = view.backgroundImage;
		stroke(20, 100, 200, 100);
		shadowOf(openStarDialog()).clickOnItem(1);
		// Item 1 replaces the background bitmap object and also restores the cover.
		assertNotSame(before, view.backgroundImage);
		assertEquals(Color.BLACK, pixel(100, 100));

		AlertDialog star = openStarDialog();
		shadowOf(star).clickOnItem(2);
		// Item 2 keeps the dialog open with a grid of thumbnails. Child 41 is the 42nd thumbnail;
		// it selects bgimg_42 and closes the dialog.
		assertTrue(star.isShowing());
		ViewGroup thumbnails = (ViewGroup) ((ViewGroup) shadowOf(star).getView()).getChildAt(0);
		thumbnails.getChildAt(41).performClick();
		assertFalse(star.isShowing());
		// A frame is drawn after the choice and before the stroke, so the stroke reveals the newly
		// chosen background.
		frame();
		stroke(20, 100, 200, 100);
		assertEquals(drawable(R.drawable.bgimg_42).getPixel(0, 0), pixel(100, 100));
		assertEquals(Color.BLACK, pixel(100, 200));
	}

	File[] saved(File dir)
	{
		// listFiles returns null when the directory does not exist, which the cancel check relies
		// on.
		return dir.listFiles((d, name) -> name.startsWith("Scratch_Draw_") && name.endsWith(".jpg"));
	}

	void answerSave(int button)
	{
		art.saveImg.performClick();
		// The save prompt is the latest dialog shown, and its title confirms it is the right one.
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save", shadowOf(save).getTitle());
		save.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void saveWritesTheDrawingToTheCardOrAppMemoryAndCancelWritesNothing() throws Exception
	{
		File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
		stroke(20, 100, 200, 100);
		// While storage is mounted, saving targets the Pictures folder; cancelling first must
		// leave no matching file there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		answerSave(AlertDialog.BUTTON_NEGATIVE);
		assertNull(saved(pictures));

		answerSave(AlertDialog.BUTTON_POSITIVE);
		File[] files = saved(pictures);
		assertEquals(1, files.length);
		assertEquals("Image saved to " + files[0].getPath(), ShadowToast.getTextOfLatestToast());
		byte[] jpeg = Files.readAllBytes(files[0].toPath());
		Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// Decoding the saved JPEG checks that it has the view's width and shows both the scratched
		// area and the covered area.
		assertEquals(view.getWidth(), image.getWidth());
		assertNear(background(), image.getPixel(100, 100));
		assertNear(Color.BLACK, image.getPixel(100, 200));

		// With the card removed, the image goes to the app's files directory instead, with a
		// different toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		answerSave(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, saved(art.getFilesDir()).length);
		assertEquals("Image saved to app memory", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheJpegFromTheCardOrOnlyToasts()
	{
		// Read-only storage and removed storage each give their own toast and start no activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		art.shareImg.performClick();
		assertEquals("Sorry, the SD card is in read only mode", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		art.shareImg.performClick();
		assertEquals("Sorry, cannot send an attachment without sd card", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(art).getNextStartedActivity());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		art.shareImg.performClick();
		// Sharing writes the fixed name Scratch_Draw_Pic.jpg under Pictures and sends it as a file
		// Uri in EXTRA_STREAM.
		File file = new File(Environment.getExternalStorageDirectory(), "Pictures/Scratch_Draw_Pic.jpg");
		assertTrue(file.length() > 0);
		Intent send = shadowOf(art).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void gearOpensTheOptionsMenuWhoseItemsOpenPagesAndTheAboutDialog()
	{
		art.gearImg.performClick();
		ShadowLooper.idleMainLooper();
		// The menu opens in a second window, whose root holds the list of three items.
		String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
		assertEquals(2, windows.length);
		ListView menu = (ListView) ((ViewGroup) WindowManagerGlobal.getInstance().getRootView(windows[1])).getChildAt(0);
		assertEquals(3, menu.getAdapter().getCount());

		// Items 0 and 1 each start an activity for a web page; item 2 opens the about dialog,
		// which its back button closes.
		menu.performItemClick(null, 0, 0);
		assertEquals(Uri.parse("https://market.android.com/developer?pub=AppPublisher"), shadowOf(art).getNextStartedActivity().getData());
		menu.performItemClick(null, 1, 1);
		assertEquals(Uri.parse("http://www.app-publisher.example/?groovyscratchdraw"), shadowOf(art).getNextStartedActivity().getData());

		menu.performItemClick(null, 2, 2);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		about.findViewById(R.id.back_button).performClick();
		assertFalse(about.isShowing());
	}
}
