/*
 * Robolectric tests of sign-up, login and the saved session on the welcome dialog, run against the
 * local server that Outils starts. Ouvrir clears the phonied preferences and builds a new
 * ActivityManagerAccueil each time, so each step starts from a freshly shown welcome dialog; the
 * other helpers fill in fields and read the latest alert. Results are checked through toasts,
 * alert messages, the intent started for MainActivity, the stored session, and direct HTTP calls
 * to the server.
 */
package com.jalneria.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.jalneria.downloader.classe.User;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CompteTest extends Outils {

	static Dialog Ouvrir(int bouton) {
		// Clearing phonied removes any saved session, which SessionEnregistreeOuvreLePrincipal
		// shows would otherwise send the activity straight to MainActivity.
		RuntimeEnvironment.getApplication().getSharedPreferences("phonied", Context.MODE_PRIVATE).edit().clear().commit();
		Robolectric.buildActivity(ActivityManagerAccueil.class).setup();
		ShadowDialog.getLatestDialog().findViewById(bouton).performClick();
		// Idling runs what the button click posted before the newly opened dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The dialogs still shown, once what was posted has run. */
	static List<Dialog> Ouverts() {
		shadowOf(Looper.getMainLooper()).idle();
		// getShownDialogs also returns dialogs that were dismissed since the last reset, hence the
		// isShowing filter.
		return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
	}

	static void Saisir(Dialog dialogue, int champ, String texte) {
		((EditText) dialogue.findViewById(champ)).setText(texte);
	}

	static String Alerte() {
		// Form and login errors appear as the message of the most recent AlertDialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * The first name and phone are fixed, so only the name, email and the two passwords vary
	 * between cases.
	 */
	static void Inscription(String nom, String email, String pass, String cpass) {
		Dialog inscription = Ouvrir(R.id.insc);
		Saisir(inscription, R.id.nom, nom);
		Saisir(inscription, R.id.prenom, "Élise");
		Saisir(inscription, R.id.telephone, "0612345678");
		Saisir(inscription, R.id.email, email);
		Saisir(inscription, R.id.pass, pass);
		Saisir(inscription, R.id.cpass, cpass);
		inscription.findViewById(R.id.inscription).performClick();
	}

	static Dialog Connexion(Dialog connexion, String email, String pass) {
		Saisir(connexion, R.id.login, email);
		Saisir(connexion, R.id.password, pass);
		connexion.findViewById(R.id.connexion).performClick();
		return connexion;
	}

	@Test
	public void InscriptionPuisConnexion() throws Exception {
		Inscription("Martin", "elise@exemple.fr", "motdepasse", "motdepasse");
		// The toast is read as soon as the click returns, so the test expects the sign-up result
		// without any wait.
		assertEquals("Succés d'inscription", ShadowToast.getTextOfLatestToast());
		List<Dialog> ouverts = Ouverts();
		// After sign-up exactly one dialog is still showing, and it is the one used to log in.
		assertEquals(1, ouverts.size());
		Connexion(ouverts.get(0), "elise@exemple.fr", "motdepasse");
		// A successful login starts MainActivity with the account's last and first names as
		// extras.
		Intent principal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Martin", principal.getStringExtra("nom"));
		assertEquals("Élise", principal.getStringExtra("prenom"));
		// Asking the server directly, with the app's own form builder, confirms the stored account
		// holds Élise Martin.
		HttpPost session = new HttpPost("http://api.sample.example/api/v1/session");
		session.setEntity(new UrlEncodedFormEntity(new ActivityManagerAccueil().genereTypeLogin("elise@exemple.fr", "motdepasse", "test")));
		JSONObject compte = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(session).getEntity()))
				.getJSONArray("result").getJSONObject(0);
		assertEquals("Élise", compte.getString("firstname"));
		assertEquals("Martin", compte.getString("lastname"));

		// Signing up the same email again is refused by the server (ok false), which gives Erreur
		// d'inscription.
		Inscription("Martin", "elise@exemple.fr", "motdepasse", "motdepasse");
		assertEquals("Erreur d'inscription", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void InscriptionVerifieLeFormulaire() {
		// Each case breaks one rule and the alert names it, in this order: empty name, email
		// without a dotted ending, short password, different confirmation.
		Inscription("", "jean@exemple.fr", "motdepasse", "motdepasse");
		assertEquals("Nom est vide", Alerte());
		Inscription("Martin", "jean@exemple", "motdepasse", "motdepasse");
		assertEquals("Invalide adresse e-mail ", Alerte());
		Inscription("Martin", "jean@exemple.fr", "court", "court");
		// court has five characters, fewer than the eight required.
		assertEquals("le mot de passe doit contenir au moins huit caractères", Alerte());
		Inscription("Martin", "jean@exemple.fr", "motdepasse", "motdepasses");
		assertEquals("Confirmation mot de passe non identique", Alerte());
		// No toast at all shows that none of the four forms produced a sign-up result.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void ConnexionGardeLaSessionEtLesIdentifiants() {
		Compte("paul@exemple.fr", "motdepasse");
		Connexion(Ouvrir(R.id.authentif), "paul@exemple.fr", "motdepasse");
		Intent principal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The token passed as Session must equal the one saved under session in phonied.
		assertEquals(MainActivity.class.getName(), principal.getComponent().getClassName());
		assertEquals(principal.getStringExtra("Session"),
				RuntimeEnvironment.getApplication().getSharedPreferences("phonied", Context.MODE_PRIVATE).getString("session", null));

		// Reopening the login dialog finds the last email and password already filled in.
		Dialog connexion = Ouvrir(R.id.authentif);
		assertEquals("paul@exemple.fr", ((EditText) connexion.findViewById(R.id.login)).getText().toString());
		assertEquals("motdepasse", ((EditText) connexion.findViewById(R.id.password)).getText().toString());
		connexion.findViewById(R.id.quitterauthentification).performClick();
		// Quitting the login dialog leaves exactly one showing dialog with the authentif button,
		// which is the welcome dialog.
		assertEquals(1, Ouverts().stream().filter(dialogue -> dialogue.findViewById(R.id.authentif) != null).count());
	}

	@Test
	public void ConnexionRefuseeOuHorsLigne() {
		Compte("luc@exemple.fr", "motdepasse");
		// With a wrong password the server answers ok false; the alert asks to check the details
		// and no activity starts.
		Dialog connexion = Connexion(Ouvrir(R.id.authentif), "luc@exemple.fr", "mauvaispasse");
		assertEquals("Verifiez vos informations", Alerte());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Clearing the active network makes Utility.isOnline false, and the same click then gives
		// the offline alert.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		connexion.findViewById(R.id.connexion).performClick();
		assertEquals("Pas de connexion internet", Alerte());
	}

	@Test
	public void SessionEnregistreeOuvreLePrincipal() {
		User user = Compte("lea@exemple.fr", "motdepasse");
		// A saved token the server knows makes the welcome activity start MainActivity with it and
		// finish.
		RuntimeEnvironment.getApplication().getSharedPreferences("phonied", Context.MODE_PRIVATE).edit().putString("session", user.getToken()).commit();
		ActivityManagerAccueil activite = Robolectric.buildActivity(ActivityManagerAccueil.class).setup().get();
		assertEquals(user.getToken(), shadowOf(activite).getNextStartedActivity().getStringExtra("Session"));
		assertTrue(activite.isFinishing());

		// A token the server does not know falls back to the login dialog with the
		// check-your-details alert.
		RuntimeEnvironment.getApplication().getSharedPreferences("phonied", Context.MODE_PRIVATE).edit().putString("session", "oubliee").commit();
		Robolectric.buildActivity(ActivityManagerAccueil.class).setup();
		assertEquals("Verifiez vos informations", Alerte());
		assertTrue(Ouverts().stream().anyMatch(dialogue -> dialogue.findViewById(R.id.authentif) != null));

		// Resetting the dialogs lets Alerte and Ouverts see only what the next launch shows.
		ShadowDialog.reset();
		// When offline with the same unknown token, the activity shows the offline alert and still
		// shows the login dialog.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(ActivityManagerAccueil.class).setup();
		assertEquals("Pas de connexion internet", Alerte());
		assertTrue(Ouverts().stream().anyMatch(dialogue -> dialogue.findViewById(R.id.authentif) != null));
	}
}
