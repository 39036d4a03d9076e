/*
 * Drives AppRater through real ArtFun launches under Robolectric. The tests rely on its counter
 * and flag persisting in preferences between launches within one test. Each launch returns the
 * rate prompt it showed or null, and answer() clicks one of the prompt's buttons.
 */
package com.miritor.groovyscratchdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest
{
	ArtFun art;

	/** Starts ArtFun as a user does and returns the rate prompt that this launch shows, or null. */
	AlertDialog launch()
	{
		// The recorded dialogs are cleared first, so a non-null result can only come from this
		// launch and not from an earlier one.
		ShadowAlertDialog.reset();
		art = Robolectric.buildActivity(ArtFun.class).setup().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		if (prompt != null)
			assertEquals("Rate Scratch Draw Groovy!", shadowOf(prompt).getTitle());
		return prompt;
	}

	void answer(AlertDialog prompt, int button)
	{
		prompt.getButton(button).performClick();
		// Runs the work the click posted to the main looper before the test checks preferences or
		// started activities.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void promptsOnTheFifthLaunchAndRateOpensTheMarketPageAndAsksNoMore()
	{
		// Launches one to four stay below the threshold, so the fifth call below is the first to
		// prompt.
		for (int i = 1; i < 5; i++)
			assertNull(launch());
		answer(launch(), AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(art).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("https://market.android.com/details?id=com.miritor.groovyscratchdraw"), market.getData());
		// Rate set the stop flag, so none of the next six launches prompts.
		for (int i = 0; i < 6; i++)
			assertNull(launch());
	}

	@Test
	public void laterAsksAgainAfterFiveMoreLaunchesAndNoThanksAsksNoMore()
	{
		for (int i = 1; i < 5; i++)
			launch();
		answer(launch(), AlertDialog.BUTTON_NEUTRAL);
		// Later reset the count to zero, so launches six to nine stay quiet and the tenth prompts
		// again.
		for (int i = 1; i < 5; i++)
			assertNull(launch());
		answer(launch(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(art).getNextStartedActivity());
		for (int i = 0; i < 6; i++)
			assertNull(launch());
	}
}
