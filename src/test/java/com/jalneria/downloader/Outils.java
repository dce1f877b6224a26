package com.jalneria.downloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalneria.downloader.classe.User;
import com.jalneria.downloader.json.JSONobject;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import store.StoreServer;

/** The store stand-in on port 80 for each test class, and the waits that the app's threads need. */
@RunWith(RobolectricTestRunner.class)
public abstract class Outils {
	static StoreServer store;

	@BeforeClass
	public static void DemarrerStore() throws Exception {
		// A new server per class, since ArreterStore stops the one before. Port 80 matches the
		// app's URLs, which carry none.
		store = new StoreServer().Demarrer(80);
	}

	@AfterClass
	public static void ArreterStore() {
		store.Arreter();
	}

	/** Registers through the app's own request code and returns the session token of a login. */
	static User Compte(String email, String motdepasse) {
		ActivityManagerAccueil accueil = new ActivityManagerAccueil();
		JSONobject inscription = new JSONobject();
		inscription.JSONConnexionInscrit(accueil.genereType(email, "Prenom", "Nom", motdepasse, "0600000000"),
				"http://api.sample.example/api/v1/users");
		inscription.JSONConverser();
		JSONobject session = new JSONobject();
		session.JSONConnexionLogin("http://api.sample.example/api/v1/session", accueil.genereTypeLogin(email, motdepasse, "test"));
		session.JSONConverser();
		return session.JSONParserSession();
	}

	/** MainActivity opened with a session, once the thread that its onCreate starts is done. */
	static ActivityController<MainActivity> Principal(User user) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("Session", user.getToken()).putExtra("nom", user.getNom()).putExtra("prenom", user.getPrenom());
		ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class, intent);
		// Create is joined because onCreate starts a thread. Later lifecycle steps and assertions
		// would otherwise race it.
		Rejoindre(controleur::create);
		controleur.start().postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		return controleur;
	}

	/** Runs the action and what it posted, then waits for the plain threads that they started and runs what those posted. */
	static void Rejoindre(Runnable action) {
		// A snapshot of the live threads, so only the threads the action starts are joined.
		Set<Thread> avant = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		action.run();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the default "Thread-N" names of a plain new Thread are joined. AsyncTask and
		// framework threads would hold each join for its full timeout.
		for (Thread fil : Thread.getAllStackTraces().keySet())
			if (!avant.contains(fil) && fil.getName().startsWith("Thread-"))
				try {
					// At most 10 s per thread. A thread still running after that is left, and the
					// test checks whatever state it reached.
					fil.join(10000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
		// This second pass runs what those threads posted back.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as an AsyncTask's result comes back. */
	static void Attendre(BooleanSupplier condition) throws InterruptedException {
		// At most 200 tries of 50 ms, about 10 s, and then the assert fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
