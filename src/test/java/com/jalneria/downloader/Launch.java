package com.jalneria.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import store.StoreServer;

/**
 * The app's start on this host, where Robolectric stands in for the device: with the store
 * stand-in up, launches the activity that the manifest names as launcher and prints what its
 * first screen shows. Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void Demarrer() throws Exception {
		// Port 80, since the app's http URLs name no port.
		StoreServer store = new StoreServer().Demarrer(80);
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			// get(0) throws if the manifest declares no launcher activity.
			ResolveInfo lanceur = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(intent, 0).get(0);
			Activity activite = Robolectric.buildActivity(
					Class.forName(lanceur.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			Dialog ecran = ShadowDialog.getLatestDialog();
			System.out.println("Premier écran de " + activite.getClass().getSimpleName() + " :");
			Afficher(ecran.getWindow().getDecorView(), activite);
		} finally {
			store.Arreter();
		}
	}

	static void Afficher(View vue, Activity activite) {
		// 0x7f in the top byte marks the app's own ids. NO_ID is -1, whose top byte is 0xff, so
		// views with no id or a framework id are skipped, because getResourceEntryName cannot name
		// them.
		if (vue.getId() >>> 24 == 0x7f && vue.isShown())
			System.out.println("  " + vue.getClass().getSimpleName() + " " + activite.getResources().getResourceEntryName(vue.getId())
					+ (vue instanceof TextView ? " : " + ((TextView) vue).getText() : " : " + vue.getContentDescription()));
		// Children of hidden groups are still visited, but isShown keeps them from printing.
		if (vue instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++)
				Afficher(((ViewGroup) vue).getChildAt(i), activite);
	}
}
