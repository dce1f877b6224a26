/*
 * Robolectric test of the welcome screen: building ActivityManagerAccueil shows a dialog with
 * login and sign-up buttons, the about button opens an alert, and the quit button finishes the
 * activity.
 */
package com.jalneria.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccueilTest {

	@Test
	public void SansSessionAccueilAProposEtQuitter() {
		ActivityManagerAccueil activite = Robolectric.buildActivity(ActivityManagerAccueil.class).setup().get();
		Dialog accueil = ShadowDialog.getLatestDialog();
		assertTrue(accueil.isShowing());
		assertTrue(accueil.findViewById(R.id.authentif).isShown());
		assertTrue(accueil.findViewById(R.id.insc).isShown());

		accueil.findViewById(R.id.apropos).performClick();
		// The about alert is checked by its title only.
		assertEquals("Sample Studio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		accueil.findViewById(R.id.quitteraccueil).performClick();
		// Idling the main looper runs whatever the quit click posted before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activite.isFinishing());
	}
}
