/*
 * Talks to a JSON web service in three steps that share state on one instance. A request method
 * (GET, POST or DELETE) stores the response body stream in isr. JSONConverser then reads that
 * stream into the string result, and one JSONParser* method turns result into users, applications,
 * URLs or flags. The calls must come in that order on the same object, and each response can be
 * converted once because the stream is closed after reading. Errors are logged, not thrown, so
 * failures show up only as default or empty return values.
 */
package com.jalneria.downloader.json;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.jalneria.downloader.classe.Application;
import com.jalneria.downloader.classe.User;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class JSONobject {
    JSONObject json;
    InputStream isr;
    String result;





    /**
     * Sends params as a form-encoded POST with no auth headers. The StrictMode relaxation is
     * applied only above GINGERBREAD; permitAll lets the request run on the calling thread,
     * including the main thread.
     */
    public void JSONConnexionInscrit(List<NameValuePair> parametres, String url) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        try {

            HttpPost httppost = new HttpPost(url);


            BasicHttpParams httpParameters = new BasicHttpParams();
            // Both the connect timeout and the socket read timeout are 5000 ms.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            httppost.setEntity(new UrlEncodedFormEntity(parametres));


            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            // The stream is left open for JSONConverser. If the request throws, isr keeps whatever
            // an earlier call stored, or stays null.
            isr = entity.getContent();
        } catch (Exception e) {
            Log.e("log tag", "erreur connexion" + e.toString());
        }
    }


    /**
     * GET that authenticates through the Access-Token and Device-ID headers; the body is left in
     * isr as in the other request methods.
     */
    public void JSONConnexion(String url, String token, String device) {


        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            HttpGet httpget = new HttpGet(url);

            httpget.addHeader("Access-Token", token);
            httpget.addHeader("Device-ID", device);

            BasicHttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            isr = entity.getContent();

        } catch (Exception e) {
            Log.e("log tag", "erreur connexion Login " + e.toString());
        }
    }

    /**
     * Login POST with form params and no auth headers. StrictMode is relaxed here on every SDK
     * level, unlike JSONConnexionInscrit.
     */
    public void JSONConnexionLogin(String url, List<NameValuePair> params) {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            HttpPost httppost = new HttpPost(url);

            BasicHttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            httppost.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            isr = entity.getContent();
            Log.i("tag",""+isr.toString());

        } catch (Exception e) {
            Log.e("log tag", "erreur connexion" + e.toString());
        }
    }

    /**
     * DELETE carrying the same Access-Token and Device-ID headers as JSONConnexion.
     */
    public void JSONDeconnexion(String url, String token, String device) {


        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            HttpDelete httpdelete = new HttpDelete(url);

            httpdelete.addHeader("Access-Token", token);
            httpdelete.addHeader("Device-ID", device);

            BasicHttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            HttpResponse response = httpclient.execute(httpdelete);
            HttpEntity entity = response.getEntity();
            isr = entity.getContent();

        } catch (Exception e) {
            Log.e("log tag", "erreur Deconnexion " + e.toString());
        }
    }//JSONDeconnexion


    /**
     * POST that combines the auth headers with form-encoded params.
     */
    public void JSONConnexionDowload(String url, String token, String device, List<NameValuePair> params) {


        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(url);
            httppost.addHeader("Access-Token", token);
            httppost.addHeader("Device-ID", device);
            httppost.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            isr = entity.getContent();

        } catch (Exception e) {
            Log.e("log tag", "erreur Deconnexion " + e.toString());
        }
    }

    public void JSONConverser() {

        try {
            // Decodes the body as ISO-8859-1. readLine strips line endings and the lines are
            // joined with nothing between them, so a body of "[1,\n2]" becomes "[1,2]". If isr is
            // null or already read, the exception is logged and result keeps its previous value.
            BufferedReader reader = new BufferedReader(new InputStreamReader(isr, "iso-8859-1"), 8);
            StringBuilder builder = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            // Closing here means a new request must run before the next JSONConverser call.
            isr.close();
            result = builder.toString();
            Log.i("", result);
        } catch (Exception e) {
            Log.e("log tag", "erreur conversion" + e.toString());
        }

        Log.i("log", "" + result);
    }


    /**
     * Expects result to be a top-level JSON array. It adds one default User per element without
     * copying any field from it, so only the count of elements carries through.
     */
    public ArrayList<User> JSONParserUser() {
        ArrayList<User> list = new ArrayList<User>();
        User user;
        try {
            JSONArray jArray = new JSONArray(result);
            for (int i = 0; i < jArray.length(); i++) {
                json = jArray.getJSONObject(i);
                user = new User();
                list.add(user);
            }
        } catch (Exception e) {
            Log.e("log tag", "erreur parsing data User" + e.toString());
        }
        return list;
    }


    /**
     * Expects {"ok": boolean, "result": [...]}. The log line below calls getJSONArray("result")
     * before ok is checked, so a missing or non-array result ends in the catch with an empty list.
     * Each element supplies id, name, logo.url and description.
     */
    public ArrayList<Application> JSONParserApplication() {
        ArrayList<Application> list = new ArrayList<Application>();
        Application applic;
        try {

            JSONObject object = new JSONObject(result);
            boolean ok = object.getBoolean("ok");
            Log.i("OK app",""+ok);
            Log.i("result",""+object.getJSONArray("result").toString());
            if (ok){
                // getString on an array value returns its JSON text, which is parsed again here
                // into a new array.
                JSONArray jArray = new JSONArray(object.getString("result"));
                Log.i("length",""+jArray.length());
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject appJson = jArray.getJSONObject(i);
                    applic = new Application(appJson.getInt("id"), appJson.getString("name"),
                            appJson.getJSONObject("logo").getString("url"), appJson.getString("description"));

                    Log.i("id",""+appJson.getInt("id"));
                    Log.i("name",""+appJson.getString("name"));
                    Log.i("app_URL",""+appJson.getJSONObject("logo").getString("url"));
                    list.add(applic);
                }
            }
        } catch (Exception e) {
            Log.e("log tag", "erreur parsing data Application "+e.toString());
        }
        return list;
    }

    /**
     * Returns the int "result" of the first element of a top-level array, or -1 if result is not
     * an array, is empty, or lacks that key.
     */
    public int JSONParser() {
        int ok = -1;
        try {
            JSONArray jArray = new JSONArray(result);
            json = jArray.getJSONObject(0);
            ok = json.getInt("result");

        } catch (Exception e) {
            Log.e("log tag", "erreur parsing data " + e.toString());
        }
        return ok;
    }

    /**
     * ok is read as a string, so a JSON boolean true also matches "true". Only the first element
     * of the result array is used, for token, lastname and firstname. On any failure a default
     * User is returned.
     */
    public User JSONParserSession() {
        User user = new User();

        try {
            json = new JSONObject(result);
            JSONArray jArray;

            String ok = json.getString("ok");
            Log.i("ok", "" + ok);
            if ("true".equals(ok)) {
                jArray = json.getJSONArray("result");
                user.setToken(jArray.getJSONObject(0).getString("token"));
                user.setNom(jArray.getJSONObject(0).getString("lastname"));
                user.setPrenom(jArray.getJSONObject(0).getString("firstname"));
                String token = "";
                Log.i("token", "" + token);
            }
        } catch (Exception e) {
            Log.e("log tag", "erreur parsing data Session " + e.toString());
        }

        return user;
    }

    /**
     * Returns false when result cannot be parsed or has no boolean ok.
     */
    public Boolean JSONParserInscrit() {
        boolean ok =false;
        try {
            json = new JSONObject(result);
            ok = json.getBoolean("ok");




        } catch (Exception e) {
            Log.e("log tag", "erreur parsing data Session " + e.toString());
        }

        return ok;
    }


    /**
     * Returns the "url" of every element of result when ok is true, which can be an empty list. It
     * returns null when ok is false or parsing fails, so callers must tell null apart from empty.
     */
    public ArrayList<String> JSONParserDowload() {
        ArrayList<String> listurl = new ArrayList<String>();

        try {
            json = new JSONObject(result);
            boolean ok = json.getBoolean("ok");
            Log.i("",""+json.toString());
            JSONArray jArray;

            if (ok) {
                jArray = json.getJSONArray("result");
                for(int i=0;i<jArray.length();i++)
                {
                    listurl.add(jArray.getJSONObject(i).getString("url"));
                }
            }
            else
                listurl=null;
        } catch (Exception e) {
            Log.e("log tag", "erreur parsing data Download " + e.toString());
            listurl = null;
        }

        return listurl;
    }




    /**
     * Flattens nested arrays: result is a list of objects, each with an "apps" array. For example,
     * result [{apps:[a,b]},{apps:[c]}] yields [a,b,c]. Each app needs id, name, logo.url,
     * download_url and package_name. If one app lacks a field, parsing stops and the list keeps
     * only the apps added before it.
     */
    public ArrayList<Application> JSONParserApplicationAcheter() {
        ArrayList<Application> list = new ArrayList<Application>();
        Application applic;
        try {
            Log.i("",""+result);
            JSONObject object = new JSONObject(result);
            boolean ok = object.getBoolean("ok");
            Log.i("OK app",""+ok);
            Log.i("result",""+object.getJSONArray("result").toString());


            if (ok){
                Log.i("",""+result);
                JSONArray jArray = new JSONArray(object.getString("result"));
                Log.i("length",""+jArray.length());
                JSONArray app ;
                for (int i = 0; i < jArray.length(); i++) {
                    app= jArray.getJSONObject(i).getJSONArray("apps");
                    for (int j=0;j<app.length();j++)
                    {
                        Log.i("length apps",""+app.length());
                        JSONObject appJson = app.getJSONObject(j);
                        applic = new Application(appJson.getInt("id"), appJson.getString("name"),
                                appJson.getJSONObject("logo").getString("url"), "",appJson.getString("download_url"),appJson.getString("package_name"));
                        list.add(applic);
                    }
                }
            }
        } catch (Exception e) {
            // Passes e.getCause() as the logged throwable, which may be null; the message still
            // includes e.
            Log.e("log tag", "erreur parsing data Application " + e.toString(),e.getCause());
        }
        return list;
    }
}
