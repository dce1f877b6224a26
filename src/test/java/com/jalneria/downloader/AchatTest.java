/*
 * Robolectric tests of buying packs by card code and of the list of owned apps, run against the
 * local server that Outils starts. External storage points at /sdcard, where a download must leave
 * spect.apk and finish.txt, and both files are deleted after each test. Each step acts on a
 * dialog, then waits with Attendre or Rejoindre for the app's background work to post its result,
 * and then checks a toast, the next started activity or the latest dialog.
 */
package com.jalneria.downloader;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalneria.downloader.classe.User;
import com.jalneria.downloader.json.JSONobject;

import java.io.File;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AchatTest extends Outils {
	/**
	 * Telecharge requires both files after a download, and after a restart both must be gone.
	 */
	static final File APK = new File("/sdcard/spect.apk"), FINISH = new File("/sdcard/finish.txt");

	@Before
	public void Stockage() {
		// This must run before each test so that the app's external-storage path resolves under
		// /sdcard, where APK and FINISH point.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
	}

	@After
	public void Nettoyer() {
		// Deleting after each test stops a leftover download from passing the next test's length
		// and existence checks.
		APK.delete();
		FINISH.delete();
	}

	/**
	 * Format errors show at once in erreurcarte; other outcomes arrive later as toasts, so callers
	 * wait for them with Attendre.
	 */
	static void Acheter(Dialog carte, String code) {
		((EditText) carte.findViewById(R.id.numcarte)).setText(code);
		carte.findViewById(R.id.acheter).performClick();
	}

	static void Telecharge(MainActivity activite, String paquet) throws InterruptedException {
		// The check waits for the success toast, then expects a VIEW intent with the APK MIME
		// type, which hands the file to the installer.
		Attendre(() -> "Succès de téléchargement".equals(ShadowToast.getTextOfLatestToast()));
		Intent installation = shadowOf(activite).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installation.getAction());
		assertEquals("application/vnd.android.package-archive", installation.getType());
		// A length equal to the server's file for that package (for pack 1,
		// stubs/store/apks/com.example.puzzle.apk) shows the whole file was written.
		assertEquals(new File("stubs/store/apks/" + paquet + ".apk").length(), APK.length());
		assertTrue(FINISH.exists());
	}

	static ListView MesApplications(MainActivity activite) {
		// Rejoindre joins the plain thread the click starts, so the list dialog is built before it
		// is read.
		Rejoindre(() -> activite.findViewById(R.id.appmes).performClick());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog().findViewById(R.id.listapp);
	}

	@Test
	public void AchatParCarte() throws Exception {
		// Principal opens MainActivity for a newly registered account, so it owns no pack yet.
		MainActivity activite = Principal(Compte("achat@exemple.fr", "motdepasse")).get();
		activite.findViewById(R.id.startBtn).performClick();
		// The start button first requests storage permission; the card dialog is then the latest
		// dialog.
		assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activite).getLastRequestedPermission().requestedPermissions[0]);
		Dialog carte = ShadowDialog.getLatestDialog();
		// The error text is read right after the click with no wait, so the app must reject the
		// format of ABC synchronously.
		Acheter(carte, "ABC");
		assertEquals("le numéro de la carte est invalide ou incorrect",
				((TextView) carte.findViewById(R.id.erreurcarte)).getText().toString());

		// CARTE00001 was never paid, so the server finds no pack for it and answers ok false,
		// which the app shows as the Erreur code toast.
		Acheter(carte, "CARTE00001");
		Attendre(() -> "Erreur code".equals(ShadowToast.getTextOfLatestToast()));

		// Paying this card for pack 1, which holds only Puzzle, makes the purchase return one
		// download URL, so the app downloads Puzzle.
		store.PayerCarte("CARTE00002", 1);
		Acheter(carte, "CARTE00002");
		Telecharge(activite, "com.example.puzzle");
		// After a successful purchase and download, the card dialog has closed.
		assertFalse(carte.isShowing());

		// Pack 2 holds Lampe and Notes; added to Puzzle from pack 1, the account owns three apps,
		// which the list shown after Succès d'achat must count.
		store.PayerCarte("CARTE00003", 2);
		activite.findViewById(R.id.startBtn).performClick();
		Acheter(ShadowDialog.getLatestDialog(), "CARTE00003");
		Attendre(() -> "Succès d'achat".equals(ShadowToast.getTextOfLatestToast()));
		Attendre(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listapp) != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listapp)).getAdapter().getCount());

		// With the server stopped the request fails, and the app shows the same Erreur code toast;
		// DemarrerStore then restarts the server so that the class teardown can stop it.
		store.Arreter();
		activite.findViewById(R.id.startBtn).performClick();
		Acheter(ShadowDialog.getLatestDialog(), "CARTE00005");
		Attendre(() -> "Erreur code".equals(ShadowToast.getTextOfLatestToast()));
		DemarrerStore();
	}

	@Test
	public void MesApplicationsTelechargerEtRetourDeLInstallation() throws InterruptedException {
		User user = Compte("mesapps@exemple.fr", "motdepasse");
		ActivityController<MainActivity> controleur = Principal(user);
		MainActivity activite = controleur.get();
		// A new account has bought nothing, so the list is empty.
		assertEquals(0, MesApplications(activite).getAdapter().getCount());
		ShadowDialog.getLatestDialog().findViewById(R.id.quitlistapp).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		store.PayerCarte("CARTE00004", 2);
		JSONobject achat = new JSONobject();
		// Buying pack 2 through the app's request code skips the card dialog, so nothing is
		// downloaded at this step.
		achat.JSONConnexionDowload("http://store.example/api/v1/purchases", user.getToken(), "test", activite.genereType("CARTE00004"));
		PackageInfo lampe = new PackageInfo();
		lampe.packageName = "com.example.lampe";
		// Marking Lampe installed in the shadow package manager makes row 0 read installée, while
		// row 1, Notes, stays not installed.
		shadowOf(activite.getPackageManager()).installPackage(lampe);

		ListView liste = MesApplications(activite);
		assertEquals(2, liste.getAdapter().getCount());
		View ligne = liste.getAdapter().getView(0, null, liste);
		// Rows follow the pack's order, Lampe then Notes, and the name carries two leading spaces.
		assertEquals("  Lampe", ((TextView) ligne.findViewById(R.id.nomapp)).getText().toString());
		assertEquals("installée", ((TextView) ligne.findViewById(R.id.install)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) ligne.findViewById(R.id.iconeimg)).getDrawable()).getBitmap());
		assertEquals("n'est pas installée", ((TextView) liste.getAdapter().getView(1, null, liste).findViewById(R.id.install)).getText().toString());

		// Position 1 is Notes; clicking it first asks whether to download.
		liste.performItemClick(null, 1, 1);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Voulez vous télécharger cette application", shadowOf(question).getMessage().toString());
		// Declining with the negative button leaves the list dialog shown.
		Rejoindre(() -> question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.listapp).isShown());

		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listapp)).performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting downloads Notes and launches the installer intent.
		Telecharge(activite, "com.example.notes");

		// Stopping and restarting, as when coming back from the installer, must delete both
		// download files and show the list again with its two rows.
		controleur.pause().stop();
		Rejoindre(controleur::restart);
		assertFalse(FINISH.exists());
		assertFalse(APK.exists());
		assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listapp)).getAdapter().getCount());

		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listapp)).performItemClick(null, 1, 1);
		// A directory at the APK path makes writing the download fail, which the app reports as
		// Erreur de téléchargement.
		APK.mkdir();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Attendre(() -> "Erreur de téléchargement".equals(ShadowToast.getTextOfLatestToast()));
		// Removing the directory and buying pack 1 with a new card checks that downloading works
		// again after the failure.
		APK.delete();
		store.PayerCarte("CARTE00006", 1);
		activite.findViewById(R.id.startBtn).performClick();
		Acheter(ShadowDialog.getLatestDialog(), "CARTE00006");
		Telecharge(activite, "com.example.puzzle");
	}
}
