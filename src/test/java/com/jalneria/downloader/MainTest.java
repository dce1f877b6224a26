/*
 * Robolectric tests of MainActivity, opened through Outils.Principal for a freshly registered
 * account. They cover the catalogue built from the server's three packs, the prompt shown when the
 * install_non_market_apps setting is 0, and logout removing the stored session.
 */
package com.jalneria.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalneria.downloader.classe.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends Outils {

	@Test
	public void CatalogueAvecLogosNomsEtDescriptions() {
		MainActivity activite = Principal(Compte("catalogue@exemple.fr", "motdepasse")).get();
		LinearLayout pub = activite.findViewById(R.id.pub);
		// With three packs, six children and Pack Outils at index 2 are consistent with two views
		// per pack.
		assertEquals(6, pub.getChildCount());
		LinearLayout pack = (LinearLayout) pub.getChildAt(2);
		assertEquals("Pack Outils", ((TextView) pack.getChildAt(1)).getText().toString());
		ImageView icone = (ImageView) pack.getChildAt(0);
		assertNotNull(((BitmapDrawable) icone.getDrawable()).getBitmap());
		TextView nomprenom = activite.findViewById(R.id.nomprenom);
		// Compte registers the account with the first name Prenom, which the header shows in a
		// non-default typeface.
		assertEquals("Prenom", nomprenom.getText().toString());
		assertNotEquals(Typeface.DEFAULT, nomprenom.getTypeface());

		icone.performClick();
		AlertDialog alerte = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pack Outils", shadowOf(alerte).getTitle().toString());
		// The server's description holds HTML tags (<b>Deux outils</b> du quotidien.), and the
		// alert shows it as plain text.
		assertEquals("Deux outils du quotidien.", shadowOf(alerte).getMessage().toString());
	}

	@Test
	public void InvitationAInstallerSelonLeReglage() {
		// When the setting is 0, the activity asks the user to change settings, and the positive
		// button opens the security settings.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "install_non_market_apps", 0);
		MainActivity activite = Principal(Compte("reglage@exemple.fr", "motdepasse")).get();
		AlertDialog alerte = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Changer vous parametres", shadowOf(alerte).getTitle().toString());
		alerte.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activite).getNextStartedActivity().getAction());

		ShadowAlertDialog.reset();
		// When the setting is 1, no such prompt appears and the latest alert is the progress
		// dialog.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "install_non_market_apps", 1);
		Principal(Compte("reglage@exemple.fr", "motdepasse"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void DeconnexionOublieLaSession() {
		User user = Compte("sortie@exemple.fr", "motdepasse");
		SharedPreferences session = RuntimeEnvironment.getApplication().getSharedPreferences("phonied", Context.MODE_PRIVATE);
		session.edit().putString("session", user.getToken()).commit();
		MainActivity activite = Principal(user).get();
		activite.findViewById(R.id.deconnexion).performClick();
		// Logout shows Déconnexion, removes session from phonied and finishes the activity.
		assertEquals("Déconnexion", ShadowToast.getTextOfLatestToast());
		assertNull(session.getString("session", null));
		assertTrue(activite.isFinishing());

		// The server already deleted this token at the first logout, so a second logout reports
		// Erreur Déconnexion.
		Principal(user).get().findViewById(R.id.deconnexion).performClick();
		assertEquals("Erreur Déconnexion", ShadowToast.getTextOfLatestToast());

		// With no stored session left, the welcome activity shows its dialog with the login
		// button.
		Robolectric.buildActivity(ActivityManagerAccueil.class).setup();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.authentif).isShown());
	}
}
