/*
 * Runs the app's entry screen. On launch it looks for a saved session token and, when the device
 * is online, checks it through JSONobject against the API's /users/me path. If a user with a token
 * comes back, it opens MainActivity; otherwise it shows a home dialog. The home dialog, login
 * dialog and sign-up dialog replace one another: each cancels itself and calls the builder method
 * of the next, and the shared flag in tells each dismiss listener whether the dismissal is such a
 * hand-off. A successful login saves the token, so the next launch can skip the dialogs.
 */
package com.jalneria.downloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalneria.downloader.classe.User;
import com.jalneria.downloader.classe.Utility;
import com.jalneria.downloader.json.JSONobject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivityManagerAccueil extends Activity {
	/**
	 * Buttons of the home dialog, rebound each time ACCUEIL builds a new dialog.
	 */
	Button dirconn, dirins;
	Context cc;
	/**
	 * Input fields of the login and sign-up dialogs, looked up again on every build, so they
	 * always point at the dialog shown last.
	 */
	EditText login, password, nom, pass, cpass, prenom, telephone, mail;
	/**
	 * Text copied from the fields at click time; the validation chains and the request builders
	 * read these copies.
	 */
	String smail, spassword, snom, spass, scpass, sprenom, stelephone, slogin;

	ImageView quitterauthent, quitterinscrit, quitteraccueil;

	Button connexion, inscription;
	/**
	 * Base API address; the /users/me, /users and /session paths are appended to it.
	 */
	String URL = "http://api.sample.example/api/v1";
	/**
	 * True while a home-dialog button is swapping dialogs: the home dialog's dismiss listener then
	 * skips finish(), and the login or sign-up listener reopens the home dialog when its own
	 * dialog is dismissed with the flag still set.
	 */
	boolean in = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.accueil);
		cc = this;
		// Supprimer la barre de notification
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The "phonied" preferences hold only the session token, written after a successful login
		// in AUTHENTIFICATION.
		SharedPreferences prf = cc.getSharedPreferences("phonied", Context.MODE_PRIVATE);
		String session = prf.getString("session", null);
		if (session == null) {
			ACCUEIL();
		} else {
			if (Utility.isOnline(cc)) {

				User user = null;
				// Any exception from the request or the parsing leaves user null, so the code
				// falls through to the "Verifiez" alert and the home dialog.
				try {
				

					JSONobject jsonObject = new JSONobject();
					jsonObject.JSONConnexion(URL + "/users/me", session,
							Utility.GetMac(cc));
					jsonObject.JSONConverser();
					user = jsonObject.JSONParserSession();

				} catch (Exception e) {
				}

				// A user without a token counts as a rejected session, the same as no user.
				if (user != null && user.getToken() != null) {

					Intent intent = new Intent(cc, MainActivity.class);
					intent.putExtra("Session", user.getToken());
					intent.putExtra("nom", user.getNom());
					intent.putExtra("prenom", user.getPrenom());
					startActivity(intent);
					// Finishing here removes the entry screen, so back from MainActivity does not
					// return to it.
					finish();

				} else {
					ACCUEIL();
					Utility.Alert("Verification", "Verifiez vos informations",
							cc);

				}

			} else {
				ACCUEIL();
				Utility.Alert("Erreur réseaux", "Pas de connexion internet", cc);
			}
		}

	}

	public boolean emailValidator(String email) {
		Pattern pattern;
		Matcher matcher;
		final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(email);
		return matcher.matches();

	}

	public void INSCRIPTION() {
		final Dialog dialog = new Dialog(cc);
		// Not cancelable, so back and outside touches do nothing; only the close image or a
		// successful sign-up closes this dialog.
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_inscription);
		nom = (EditText) dialog.findViewById(R.id.nom);
		prenom = (EditText) dialog.findViewById(R.id.prenom);
		telephone = (EditText) dialog.findViewById(R.id.telephone);
		mail = (EditText) dialog.findViewById(R.id.email);
		pass = (EditText) dialog.findViewById(R.id.pass);
		cpass = (EditText) dialog.findViewById(R.id.cpass);
		inscription = (Button) dialog.findViewById(R.id.inscription);
		inscription.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				snom = nom.getText().toString();

				sprenom = prenom.getText().toString();

				stelephone = telephone.getText().toString();

				smail = mail.getText().toString();

				spass = pass.getText().toString();

				scpass = cpass.getText().toString();

				// Checks stop at the first failing field, so each click shows at most one alert:
				// the empty fields in order, then the e-mail format, then a password of at least
				// eight characters, then an exact match of the confirmation.
				if ((snom.equals(""))) {
					Alert("Champ vide", "Nom est vide");
				} else if ((sprenom.equals(""))) {
					Alert("Champ vide", "Prenom est vide");
				} else if ((stelephone.equals(""))) {
					Alert("Champ vide", "Adresse est vide");
				} else if ((smail.equals(""))) {
					Alert("Champ vide", "E-Mail est vide");
				}

				else if (!emailValidator(smail)) {
					Alert("Erreur mail", "Invalide adresse e-mail ");
				}

				else if ((spass.equals(""))) {
					Alert("Champ vide", "Mot de passe est vide");
				} else if ((spass.length() < 8)) {
					Alert("Erreur mot de passe",
							"le mot de passe doit contenir au moins huit caractères");
				} else if ((scpass.equals(""))) {
					Alert("Champ vide", "Confirmation mot de passe est vide");
				} else if (!scpass.equals(spass)) {
					Alert("Erreur mot de passe",
							"Confirmation mot de passe non identique");
				} else {

					// Uses this class's own isOnline, which reads the active network from
					// ConnectivityManager.
					if (isOnline()) {

						JSONobject jsonObject = new JSONobject();
						// Names map to the form fields as prenom to firstname and nom to lastname.
						jsonObject.JSONConnexionInscrit(genereType(smail, sprenom,
								snom, spass, stelephone), URL + "/users");
						jsonObject.JSONConverser();

						// The boolean from JSONParserInscrit picks the branch; on false the dialog
						// stays open with the typed values intact.
						boolean resultat = jsonObject.JSONParserInscrit();

						if (resultat) {
							in = false;
							dialog.cancel();
							Toast.makeText(ActivityManagerAccueil.this,
									"Succés d'inscription", Toast.LENGTH_LONG)
									.show();
							AUTHENTIFICATION();

						} else {
							Toast.makeText(ActivityManagerAccueil.this,
									"Erreur d'inscription", Toast.LENGTH_LONG)
									.show();
						}

					} else {
						Alert("Erreur réseaux", "Pas de connexion internet");
					}

				}

			}
		});

		quitterinscrit = (ImageView) dialog.findViewById(R.id.quitterinscription);
		quitterinscrit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				in = false;
				dialog.cancel();
				ACCUEIL();
			}
		});

		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (in) {
					in = false;
					ACCUEIL();
				}
			}
		});

		dialog.show();
		
		// Only devices that Utility.isTablet does not report as tablets get the narrowed width,
		// applied after the dialog is shown.
		if (!Utility.isTablet(this)) {
			DialogParams(dialog);
		}


	}

	public void DialogParams(Dialog dialog) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Starts from the dialog's current attributes so that only width and height change.
		lp.copyFrom(dialog.getWindow().getAttributes());

		// Example: a screen 1080 px wide gives a dialog 756 px wide.
		lp.width = (int) (0.70f * width);

		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		dialog.getWindow().setAttributes(lp);

	}

	public void AUTHENTIFICATION() {

		final Dialog dialog = new Dialog(cc);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_authentification);
		login = (EditText) dialog.findViewById(R.id.login);
		password = (EditText) dialog.findViewById(R.id.password);
		connexion = (Button) dialog.findViewById(R.id.connexion);
		// "phonieinfo" keeps the last accepted email and password so the fields can be pre-filled;
		// the stored password is filled only when an email is stored.
		SharedPreferences prf = cc.getSharedPreferences("phonieinfo", Context.MODE_PRIVATE);
		final Editor editor = prf.edit();
		final String emailEnregistre = prf.getString("email", null);
		final String passEnregistre = prf.getString("pass", null);
		if (emailEnregistre != null) {
			login.setText(emailEnregistre);
			password.setText(passEnregistre);

		}
		connexion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				slogin = login.getText().toString();

				spassword = password.getText().toString();

				if ((slogin.equals(""))) {
					Alert("champ vide", "Login est vide");
				} else if ((spassword.equals(""))) {
					Alert("champ vide", "Mot de passe est vide");
				} else if (!emailValidator(slogin)) {
					Alert("Erreur mail", "Adresse e-mail invalide");
				} else if (!Utility.emailValidator(slogin)) {

					Utility.Alert("Erreur mail", "Adresse e-mail invalide", cc);
				} else {
					if (Utility.isOnline(cc)) {
						User user = null;
						try {
					

							JSONobject jsonObject = new JSONobject();
							// The device id sent with the credentials is the MAC string from
							// Utility.GetMac.
							jsonObject.JSONConnexionLogin(URL + "/session",
									genereTypeLogin(
											slogin,
											spassword,
											Utility.GetMac(cc)));
							jsonObject.JSONConverser();
							user = jsonObject.JSONParserSession();

						} catch (Exception e) {
						}

						if (user != null && user.getToken() != null) {
							in = false;
							dialog.cancel();
							if (emailEnregistre != null && emailEnregistre == slogin) {

							} else {
								editor.putString("email", slogin);
								editor.putString("pass", spassword);
								editor.commit();
							}
							Intent intent = new Intent(cc,
									MainActivity.class);
							intent.putExtra("Session", user.getToken());
							intent.putExtra("nom", user.getNom());
							intent.putExtra("prenom", user.getPrenom());
							startActivity(intent);
							// The token is stored under "session" for onCreate to check on the
							// next launch, before this activity finishes.
							SharedPreferences prf = cc.getSharedPreferences(
									"phonied", Context.MODE_PRIVATE);
							Editor ed = prf.edit();
							ed.putString("session", user.getToken());
							ed.commit();
							finish();
						} else {
							Utility.Alert("Verification",
									"Verifiez vos informations", cc);
						}
					} else {
						Utility.Alert("Erreur réseaux", "Pas de connexion internet", cc);
					}
				}
			}
		});

		quitterauthent = (ImageView) dialog.findViewById(R.id.quitterauthentification);
		quitterauthent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				in = false;
				dialog.cancel();
				ACCUEIL();
			}
		});

		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (in) {
					in = false;
					ACCUEIL();
				}
			}
		});
		dialog.show();

		if (!Utility.isTablet(this)) {
			DialogParams(dialog);
		}

	}

		/**
		 * The OK button has no listener, so it only closes the alert; the alert is built on cc so
		 * it appears over the dialog that is open.
		 */
		public void Alert(String title, String message) {
			final Builder alertDialog = new AlertDialog.Builder(cc);

			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setPositiveButton("OK", null);
			alertDialog.create().show();

		}

		@SuppressLint("NewApi")
		public void ACCUEIL() {

			final Dialog dialog = new Dialog(cc);
			dialog.setCancelable(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.activity_accueil);

			ImageView apropos = (ImageView) dialog.findViewById(R.id.apropos);

			SpannableString s = new SpannableString("www.linkhost.example");
			Linkify.addLinks(s, Linkify.ALL);
			// The about alert renders its message from HTML, with web, mail and phone anchors.
			apropos.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					Builder alertDialog = new AlertDialog.Builder(cc);

					alertDialog.setIcon(R.drawable.info_btn_60x60);

					alertDialog.setTitle("Sample Studio");
					alertDialog
							.setMessage(Html
									.fromHtml("Site :"
											+ "<a href='http://www.sample.example'> www.sample.example</a> "
											+ "<br> Contact : <a href='mailto:contact@sample.example'>contact@sample.example</a>"
											+ "<br>Téléphone :<a href='tel:(+000)00 000 001'> (+000) 00 000 001</a>"
											+ "<br><a href='tel:(+000)00 000 002'> (+000) 00 000 002</a>"
											+ "<br>© Sample Studio 2014-2015"));
					alertDialog.setPositiveButton("OK", null);
					AlertDialog alert = alertDialog.create();
					// The message view is fetched only after show(), once the alert's content
					// exists; LinkMovementMethod makes its anchors respond to taps.
					alert.show();
					((TextView) alert.findViewById(android.R.id.message))
							.setMovementMethod(LinkMovementMethod.getInstance());
				}
			});

			dirconn = (Button) dialog.findViewById(R.id.authentif);
			dirconn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					in = true;
					dialog.cancel();
					AUTHENTIFICATION();

				}
			});

			dirins = (Button) dialog.findViewById(R.id.insc);
			dirins.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					in = true;
					dialog.cancel();
					INSCRIPTION();

				}
			});
			
			quitteraccueil = (ImageView) dialog.findViewById(R.id.quitteraccueil);
			quitteraccueil.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The flag is normally false here, so the dismiss listener also calls
					// finish().
					dialog.cancel();
					finish();

				}
			});

			dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// With no hand-off pending, closing the home dialog ends the activity.
					if (!in) {
						finish();
					}
				}
			});

			dialog.show();
		
			if (!Utility.isTablet(this)) {
				DialogParams(dialog);
			}

		}

		
		public String GetMac() {
			WifiManager wifiManager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = wifiManager.getConnectionInfo();
			// The value comes from the Wi-Fi connection info of the application context.
			String macAddress = wInfo.getMacAddress();
			return macAddress;

		}


		public List<NameValuePair> genereType(String email, String firstname,
				String lastname, String password, String tel) {

			// Form pairs in the order email, firstname, lastname, password, tel, sent to the
			// /users path during sign-up.
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("firstname", firstname));
			params.add(new BasicNameValuePair("lastname", lastname));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("tel", tel));

			return params;
		}

		public List<NameValuePair> genereTypeLogin(String email, String password,
				String device) {

			// Pairs for the /session login request; device carries the MAC string the caller
			// passes.
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("device_id", device));
			return params;
		}
		protected boolean isOnline() {
			boolean connec = false;
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo active = cm.getActiveNetworkInfo();

			// With no active network, for example in airplane mode, active is null and the result
			// is false.
			if (active != null && active.isConnected())
				connec = true;
			else
				connec = false;

			return connec;
		}
	}
