/*
 * Stateless static helpers built around an Android Context: network and Wi-Fi queries, a
 * one-button alert dialog, and checks on an e-mail string and on the screen size. Nothing is
 * shared between calls, so they can be used in any order.
 */
package com.jalneria.downloader.classe;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, and the null check turns that
		// case into false instead of an exception.
		return active != null && active.isConnected();
	}

	public static String GetMac(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		return wInfo.getMacAddress();
	}

	public static void Alert(String title, String message, Context context) {
		final Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// A null listener on OK leaves the button to simply dismiss the dialog.
		alertDialog.setPositiveButton("OK", null);
		alertDialog.create().show();
	}

	public static boolean emailValidator(String email) {
		final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	public static boolean isTablet(Context context) {
		// Masking keeps only the size bits of screenLayout, so both large and xlarge screens
		// compare at or above SCREENLAYOUT_SIZE_LARGE and count as a tablet.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
