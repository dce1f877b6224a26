/*
 * After login, this Activity loads a catalogue of packs from a REST API and shows them as icon
 * tiles. It also checks whether installing from unknown sources is allowed. Users can redeem a
 * 10-character card code, list their purchased apps, download an APK to external storage and hand
 * it to the system installer, or log out. Every request carries the session token from the
 * launching intent and the Wi-Fi MAC address. Shared fields link the flows: parametre switches the
 * download task between purchase mode and direct-URL mode, and apps makes onRestart reopen the
 * purchased list. The marker file checked in onRestart, and onDestroy, delete the downloaded APK.
 */
package com.jalneria.downloader;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalneria.downloader.adapter.MyAdapter;
import com.jalneria.downloader.classe.Application;
import com.jalneria.downloader.classe.Utility;
import com.jalneria.downloader.json.JSONobject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class MainActivity extends Activity {
	/**
	 * The id passed to showDialog and dismissDialog; onCreateDialog builds the horizontal progress
	 * dialog for it.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	String token,prenom,nom;
	/**
	 * Base for every API path used here: packs, purchases, purchases/me and session.
	 */
	String URL= "http://store.example/api/v1" ;
	/**
	 * Holds one icon per catalogue entry, at the same index as listeApp; a failed fetch adds null,
	 * so the indices stay aligned.
	 */
	ArrayList<Bitmap> imageappub= new ArrayList<Bitmap>();
	private ProgressDialog mProgressDialog;
	LinearLayout[] vignettes ;
	LinearLayout pub ;
	TextView erreur;
	Button quit;
	ListView listApplication;
	ArrayAdapter<Application> adapter;
	private Button mesapp;
	private Button startBtn;
	Context cc;
	/**
	 * When parametre is 0, the download task posts codecarte to the purchase endpoint and reads
	 * the URLs from the reply. When it is 1, the string given is the APK URL itself. Every
	 * single-URL attempt resets it to 0.
	 */
	ArrayList<Application> listeApp; int parametre=0;String codecarte;Dialog alertachat;
	protected ProgressDialog myProgressDialog;
	/**
	 * Filled by the MESAPPLICATION worker or by onRestart; the list click handler reads it by
	 * position.
	 */
	ArrayList<Application> listeAppAcheter=null;
	/**
	 * Created during field initialisation on the main thread, so runnables posted to it run on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set when the user confirms a download from the purchased list; onRestart reloads and reopens
	 * that list, then clears it.
	 */
	private boolean apps=false;
	private static final int PERMISSION_REQUEST_CODE = 50000;
	TextView nomprenom;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		cc =this;
		// Shown before the worker starts; the worker dismisses it once LOADPAGE returns.
		myProgressDialog = ProgressDialog.show(this, "" ,"Chargement", true);

		// Must run after LOADPAGE, which fills listeApp, vignettes and pub; it attaches each tile
		// followed by a 10x10 spacer, then runs the install-source check.
		final Runnable runInUIThread = new Runnable() {
			@Override
			public void run() { 
				ActionBar.LayoutParams params = new ActionBar.LayoutParams(10, 10);
				LinearLayout espace;
				for (int i = 0; i < listeApp.size(); i++) {
					espace = new LinearLayout(cc);
					espace.setLayoutParams(params);
					pub.addView(vignettes[i]);
					pub.addView(espace);
				}
				TESTINSTALL();
			}
		};
		// LOADPAGE makes blocking network calls, so it runs on this thread; view insertion is
		// handed back through mHandler.
		new Thread(){
			@Override
			public void run() {
				LOADPAGE();
				myProgressDialog.dismiss();			
				mHandler.post(runInUIThread);
			}
		}.start();

		// Wired at once, so logout works while the catalogue is still loading.
		quit=(Button)findViewById(R.id.deconnexion);
		quit.setOnClickListener(new OnClickListener (){
			@Override
			public void onClick(View v) {
				DECONNEXION();
			}

		});
	}


	/**
	 * Reads the secure setting install_non_market_apps. Any value other than 1 opens a dialog
	 * whose OK button goes to the security settings. If the setting is missing, the exception is
	 * only logged and no dialog appears. onRestart calls this again, so coming back from settings
	 * re-checks.
	 */
	protected void TESTINSTALL() {
		boolean autorise;
		try {
			autorise = 1 == Settings.Secure.getInt( getContentResolver(), "install_non_market_apps");
			Log.i("bool", ""+autorise);
			if(!autorise)
			{
				AlertDialog .Builder alert = new AlertDialog.Builder(cc);  
				alert.setIcon(R.drawable.downloader);
				alert.setTitle("Changer vous parametres");
				ImageView img = new ImageView(cc);
				img.setBackgroundResource(R.drawable.animation);
				// The frames come from the animation drawable; it is started before the dialog is
				// shown.
				AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
				frameAnimation.start();
				alert.setView(img);    
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
					}});
				alert.create().show();
			}
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the worker thread started in onCreate. The launching intent must carry extras,
	 * because getExtras returns null when there are none.
	 */
	public void LOADPAGE() {
		Bundle extra= getIntent().getExtras();

		token= extra.getString("Session");
		nom=extra.getString("nom");
		prenom=extra.getString("prenom");

		startBtn=(Button)findViewById(R.id.startBtn);
		startBtn.setOnClickListener(new OnClickListener (){

			@Override
			public void onClick(View v) {
				ACHETERS();			
			}

		});

		mesapp=(Button)findViewById(R.id.appmes);
		nomprenom  =(TextView) findViewById(R.id.nomprenom);
		final Typeface myTypeface = Typeface.createFromAsset(getAssets(), "BradBunR.ttf");
		// Text and typeface are posted to the UI thread because this method runs on the worker.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				nomprenom.setTypeface(myTypeface);
				nomprenom.setText(prenom);
			}
		});
		mesapp.setOnClickListener(new OnClickListener (){
			@Override
			public void onClick(View v) {
				MESAPPLICATION();	
			}
		});
		// Fetched synchronously; its size sets the length of the three arrays below.
		listeApp=GetAllApp();
		ImageView icones[]=new ImageView[listeApp.size()];
		vignettes 		=new LinearLayout[listeApp.size()];
		TextView[] tv = new TextView[listeApp.size()];
		pub		=(LinearLayout)findViewById(R.id.pub);
		ActionBar.LayoutParams paramsEspace = new ActionBar.LayoutParams(10, 10);
		ActionBar.LayoutParams paramsVignette = new ActionBar.LayoutParams(100, 100);

		// Every icon is fetched first, one request at a time, before any tile is built.
		for (int i = 0; i < listeApp.size(); i++) {
			imageappub.add(TakeImage(listeApp.get(i).getApp_icone()));
		}

		for (int i = 0; i < listeApp.size(); i++) {
			LinearLayout espace =new LinearLayout(this);
			espace.setLayoutParams(paramsEspace);
			vignettes[i] 	=new LinearLayout(this);
			vignettes[i].setGravity(Gravity.CENTER);
			vignettes[i].setOrientation(LinearLayout.VERTICAL);
			vignettes[i].setLayoutParams(paramsVignette);

			tv[i] =new TextView(this);
			tv[i].setGravity(Gravity.CENTER);
			tv[i].setWidth(100);
			tv[i].setTextColor(Color.parseColor("#582900"));
			tv[i].setText(listeApp.get(i).getApp_Nom() );

			icones[i] = new ImageView(this);	
			icones[i].setImageBitmap(imageappub.get(i));
			// The view id is the index, so the handler finds its app through v.getId(); the third
			// icon has id 2 and shows listeApp.get(2).
			icones[i].setId(i);
			icones[i].setOnClickListener(new OnClickListener (){
				@Override
				public void onClick(View v) {

					Alert(listeApp.get(v.getId()).getApp_Nom(), listeApp.get(v.getId()).getInfo()); 
				}
			});
			vignettes[i].addView(icones[i]);
			vignettes[i].addView(tv[i]);	
		}
	}

	/**
	 * The message is parsed as HTML, so markup in the app info is rendered.
	 */
	public void Alert(String titre, String message) {
		Builder alertadd = new Builder(cc);
		alertadd.setIcon(R.drawable.mini_logo_spectrum);
		alertadd.setTitle(titre);
		alertadd.setMessage(Html.fromHtml(message));
		alertadd.setPositiveButton("OK" , null);
		alertadd.create().show();
	}

	/**
	 * Confirming sets direct-URL mode, starts the download and marks apps, so the list reopens on
	 * restart. Cancelling reopens the purchased list, because the list dialog was closed when the
	 * item was clicked.
	 */
	public void AlertDowload(String titre, String message,final String url ) {
		Builder alertadd = new Builder(this);
		alertadd.setIcon(R.drawable.mini_logo_spectrum);
		alertadd.setTitle(titre);
		alertadd.setMessage(message);
		alertadd.setPositiveButton("telecharger",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				parametre=1;
				startDownload(url);          			
				apps=true;
			}
		});
		alertadd.setNegativeButton("annuler",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				MESAPPLICATION();
			}
		});
		alertadd.create().show();
	}


	private void startDownload( String url ) {
		new     DownloadFileAsync().execute(url);
	}


	/**
	 * Reached through showDialog in onPreExecute. The dialog cannot be cancelled and shows
	 * progress from 0 to 100; it is kept in mProgressDialog for onProgressUpdate.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Telechargement de l'application.." );
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;
		}
	}


	/**
	 * doInBackground returns null on any exception, "ok" after the file is written and the
	 * installer started, "package" when the URL list does not hold exactly one entry, and "erreur"
	 * when it is null.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}


		@SuppressLint("SdCardPath")
		@Override
		protected String doInBackground(String... aurl) {
			int count;
			ArrayList<String> listurl=new ArrayList<String>(); 
			// Lifts the StrictMode thread policy for this worker thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			// In purchase mode the card code is sent as a single "code" pair, with the token and
			// MAC, to the URL given; the reply is parsed into download URLs.
			if(parametre==0){
				JSONobject ct=new JSONobject();
				ct.JSONConnexionDowload(aurl[0], token, GetMac(),genereType(codecarte));
				ct.JSONConverser();
				listurl=ct.JSONParserDowload();
			}
			else
			{
				listurl.add(aurl[0]);
			}
			if(listurl!=null){

				// Only a single URL is downloaded; in purchase mode any other count ends as
				// "package", which onPostExecute reports as a successful purchase.
				if(listurl.size()==1)
				{
					try {
						 
						HttpClient httpclient = new DefaultHttpClient();
						HttpGet httpget = new HttpGet(listurl.get(0));
						// The file server gets the session token and the MAC, as Device-ID, in
						// headers.
						httpget.addHeader("Access-Token",token);
						httpget.addHeader("Device-ID",GetMac());
						HttpResponse responses = httpclient.execute(httpget);

						HttpEntity entity = responses.getEntity();
						InputStream is = entity.getContent();
						// The length can be -1 when the server does not send it, so progress is
						// published only when it is positive. For example, 256000 of 512000 bytes
						// read gives "50".
						long lenghtOfFile= entity.getContentLength();
						Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
						
						
						Log.i("input", ""+is.toString());

						Log.i("file", ""+is.toString());
						// Every download overwrites the same file; the installer intent below
						// points to the same name under the external storage directory.
						OutputStream output = new FileOutputStream("/sdcard/spect.apk");      
						byte data[] = new byte[1024];
						long total = 0;
						while ((count = is.read(data)) != -1) {
							total += count;
							if(lenghtOfFile>0)
								publishProgress(""+(int)((total*100)/lenghtOfFile));
							output.write(data, 0, count);
						}
						
						output.flush();
						output.close();
						is.close();

						Intent intent = new Intent("android.intent.action.VIEW");
						intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/spect.apk")), "application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						// In purchase mode the card dialog is closed once the APK has been handed
						// to the installer.
						if(parametre==0)
						{
							alertachat.cancel();
						}	

					} catch (Exception e) {
						Log.i("erreur", ""+e);
						// Back to purchase mode for the next download, on failure as on success.
						parametre=0;
						return null;
					}
					parametre=0;
					return "ok";
				}else {return "package";}
			}
			return "erreur";
		}
		/**
		 * Each progress string holds a percentage, which is parsed back to set the bar.
		 */
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC",progress[0]);
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));     
		}

		@Override
		protected void onPostExecute(String resultat) {
			// A null result gives an error toast. "ok" creates the marker file, "erreur" reports a
			// code error, and anything else ("package") reports a successful purchase and opens
			// the purchased list.
			if(resultat==null)
				Toast.makeText(MainActivity.this, "Erreur de téléchargement", Toast.LENGTH_LONG).show();
			else if(resultat=="ok")
			{
				try {
					// Creates an empty file at the path in the string resource; onRestart deletes
					// the APK when finish.txt exists in external storage.
					FileOutputStream finish=new FileOutputStream(getString(R.string._sdcard_finish));
					finish.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Toast.makeText(MainActivity.this, "Succès de téléchargement", Toast.LENGTH_LONG).show();}
			else if(resultat=="erreur"){Toast.makeText(MainActivity.this, "Erreur code", Toast.LENGTH_LONG).show();}
			else {Toast.makeText(MainActivity.this, "Succès d'achat", Toast.LENGTH_LONG).show();MESAPPLICATION();}
			// The progress dialog stays up until the outcome toast has been queued.
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
		}
	}



	/**
	 * Returns the package name read from an archive on disk, or null; any exception, including one
	 * raised by a null archive info, is logged and leaves null.
	 */
	public static String getPackageNameForAPK(String sourceDir, Context context) {
		String pkName = null;
		final PackageManager pm = context.getPackageManager();
		try {
			pkName = pm.getPackageArchiveInfo(sourceDir, PackageManager.GET_META_DATA).packageName;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return pkName;
	}
	/**
	 * Asks for storage permission, which answers later, then opens the card dialog. The dialog
	 * cannot be dismissed with Back; only the close icon cancels it.
	 */
	public void ACHETERS() {
		CheckPermission();

		alertachat=new Dialog(this);
		alertachat.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertachat.setContentView(R.layout.activity_carte);
		alertachat.setCancelable(false);

		final EditText numcarte=(EditText)alertachat.findViewById(R.id.numcarte);
		// Letters are upper-cased as they are typed.
		numcarte.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		erreur=(TextView)alertachat.findViewById(R.id.erreurcarte);
		Button acheter=(Button)alertachat.findViewById(R.id.acheter);
		acheter.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				erreur.setText("");
				// Exactly 10 characters are required; a valid code is stored and the purchase runs
				// in whatever mode parametre holds, 0 by default.
				if(numcarte.getText().toString().length()!=10)
				{
					erreur.setText("le numéro de la carte est invalide ou incorrect");
				}
				else
				{
					codecarte=numcarte.getText().toString();
					startDownload(URL+"/purchases");
				}
			}
		});

		ImageView	quittercarte=(ImageView)alertachat.findViewById(R.id.quittercarte);

		quittercarte.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				alertachat.cancel();
			}
		});

		alertachat.show();
		// On phones the dialog width is cut to 70% of the screen.
		if(!Utility.isTablet(this))
			DialogParams(alertachat);
	}

	/**
	 * Returns null on any failure. The buffered entity reads the whole body into memory before
	 * decoding.
	 */
	@SuppressLint("NewApi")
	public Bitmap TakeImage(String urls) {
		try {
			URL url=new URL(urls);
			HttpGet httpRequest = new HttpGet(url.toURI());
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
			InputStream input = b_entity.getContent();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each axis is scaled on its own, so the aspect ratio is not kept. For example, 200x100 to
	 * height 100, width 100 gives scaleWidth 0.5 and scaleHeight 1.0. Height comes before width in
	 * the arguments.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

		int width = bm.getWidth();
		int height = bm.getHeight();

		// CALCULE RATIO FACTEUR DE L'IMAGE
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height; 

		// CREATION d'une matrice POUR LA MANIPULATION
		Matrix matrix = new Matrix();
		// redimensionner Bitmap
		matrix.postScale(scaleWidth, scaleHeight);

		// "recrée" la nouvelle image bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false); 

		return resizedBitmap;
	}
	/**
	 * Asks for the first page of up to 10 packs with description and logo. JSONobject calls go
	 * connect, convert, parse, in that order.
	 */
	public ArrayList<Application> GetAllApp() {
		JSONobject j=new JSONobject();
		j.JSONConnexion(URL+"/packs/?fields=description,logo&page=1&per_page=10", token,GetMac());
		j.JSONConverser();
		return j.JSONParserApplication();
	}

	/**
	 * The Wi-Fi MAC address is sent as the device identifier with every request.
	 */
	public String GetMac(){
		WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		return wifiInf.getMacAddress();
	}

	/**
	 * Runs on the UI thread from the logout button. The preferences are cleared and the Activity
	 * finishes, whatever the server replies.
	 */
	public void DECONNEXION() {
		JSONobject j=new JSONobject();
		j.JSONDeconnexion(URL+"/session", token,GetMac());	
		j.JSONConverser();
		if(j.JSONParserInscrit()){
			Toast.makeText(this, "Déconnexion", Toast.LENGTH_LONG).show();}
		else
		{
			Toast.makeText(cc, "Erreur Déconnexion", Toast.LENGTH_LONG).show();	
		}
		SharedPreferences prefs = cc.getSharedPreferences("phonied", Context.MODE_PRIVATE);
		Editor edit;	
		edit=prefs.edit();
		edit.clear();
		edit.commit();
		finish();
	}

	/**
	 * Builds the form body of a purchase: a single "code" pair.
	 */
	public List<NameValuePair> genereType(String code){
		List<NameValuePair> listes=new ArrayList<NameValuePair>();
		listes.add(new BasicNameValuePair("code",code));
		return listes;
	}

	/**
	 * The worker fetches the purchases and builds the dialog; showing and sizing it are posted to
	 * the UI thread. The loading dialog is dismissed just before that post.
	 */
	public void MESAPPLICATION()
	{

		final Dialog dialog = new Dialog(this);
		myProgressDialog = ProgressDialog.show(this, "" ,"Chargement des applications", true);
		final Runnable runInUIThread = new Runnable() {
			@Override
			public void run() { 
				dialog.show();
				if(!Utility.isTablet(getApplicationContext()))
					DialogParams(dialog);
			}
		};
		new Thread(){
			@Override
			public void run() {
				JSONobject j=new JSONobject();
				j.JSONConnexion(URL+"/purchases/me/?fields=logo", token, GetMac());
				j.JSONConverser();
				listeAppAcheter=j.JSONParserApplicationAcheter(); 
				adapter = new MyAdapter(MainActivity.this,listeAppAcheter );
				dialog.setCancelable(false);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.applications);
				listApplication=(ListView)dialog.findViewById(R.id.listapp);
				ViewGroup.LayoutParams params = listApplication.getLayoutParams();
				// A fixed 400 px height applies only with 4 or more entries; shorter lists keep
				// the layout's height.
				params.height=400;
				if(listeAppAcheter.size()>=4)
					listApplication.setLayoutParams(params);
				listApplication.setAdapter(adapter);
				listApplication.setOnItemClickListener(new OnItemClickListener (){

					@Override
					public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
						// Closes the list and asks for confirmation with that item's download URL.
						AlertDowload("Téléchargement","Voulez vous télécharger cette application", listeAppAcheter.get(position).getDownload_URL());
						dialog.cancel();
					}
				});
				ImageView	  retour=(ImageView)dialog.findViewById(R.id.quitlistapp);
				retour.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				myProgressDialog.dismiss();
				mHandler.post(runInUIThread);
			}
		}.start();
	}
	/**
	 * A runtime request is made only on API 23 and above.
	 */
	public void CheckPermission(){
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.M){
			if (!checkPermission()) {
				requestPermission();} 
		}
	}
	private boolean checkPermission() {
		int result = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
		if (result == PackageManager.PERMISSION_GRANTED){
			return true;
		} else {
			return false;
		} 
	}

	private void requestPermission() {
		// When a rationale is due, only a toast is shown and no request is made, so the user has
		// to grant the permission in settings.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)){
			Toast.makeText(this,"Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
		} else {
			ActivityCompat.requestPermissions(this,new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
		} 
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The result is only logged; nothing else depends on it.
		switch (requestCode) { case PERMISSION_REQUEST_CODE: if (grantResults.length > 0) {
			boolean WriteExternalStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED; 
			if (WriteExternalStorage) { 
				Log.e("value", "Permission Granted, Now you can use local drive ."); 
			} else { 
				Log.e("value", "Permission Denied, You cannot use local drive ."); 
			} } else {
				Log.e("value", "Permission Denied, You cannot use local drive .");
			} break; 
		}
	}

	/**
	 * The dialog keeps its other window attributes; the width becomes 70% of the display width, so
	 * 1080 px gives 756, and the height wraps its content.
	 */
	public void DialogParams(Dialog alerta){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(alerta.getWindow().getAttributes());
		params.width = (int) (width * 0.7f);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		alerta.getWindow().setAttributes(params);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Runs on returning, for example from the installer or from settings. It re-checks install
	 * sources and deletes the APK and marker once the marker exists. After a download from the
	 * purchased list, it reloads purchases and reopens that list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		TESTINSTALL();
		File file=new File(Environment.getExternalStorageDirectory(), "finish.txt");
		if(file.exists()){new File(Environment.getExternalStorageDirectory() + "/spect.apk").delete();file.delete();}
		if(apps)
		{
			JSONobject j=new JSONobject();
			j.JSONConnexion(URL+"/purchases/?fields=image", token, GetMac());
			j.JSONConverser();
			listeAppAcheter=j.JSONParserApplicationAcheter(); 
			apps =false;
			MESAPPLICATION();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the downloaded APK when the Activity is destroyed; whether the delete succeeded
		// is only logged.
		boolean delete= new File(Environment.getExternalStorageDirectory() + "/spect.apk").delete();
		Log.i("delete", ""+delete); 
	}
}
