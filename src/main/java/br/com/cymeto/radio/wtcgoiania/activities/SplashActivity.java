/*
 * Starts the app: after a short delay on the splash layout it downloads the app configuration and
 * menu entries as one JSON object, stores them locally and opens WebViewActivity or HomeActivity
 * depending on Config.cpghome. getInfoApp builds a Config and a Cmenu list from the response, with
 * defaults for missing fields. saveConfig then reads the stored configs, rotates them so the
 * newest and the previous config are both stored, and chains to saveMenus, which replaces the
 * stored menus and calls openNextScreen. Connection failures lead to a retry dialog that reruns
 * getInfoApp, while server, auth or parse errors fall back to the stored config. A Handler and a
 * Volley queue carry the delayed and network work, and onDestroy clears both.
 */
package br.com.cymeto.radio.wtcgoiania.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.cymeto.radio.wtcgoiania.R;
import br.com.cymeto.radio.wtcgoiania.database.Database;
import br.com.cymeto.radio.wtcgoiania.database.entities.Cmenu;
import br.com.cymeto.radio.wtcgoiania.database.entities.Config;
import br.com.cymeto.radio.wtcgoiania.database.tasks.CmenuTask;
import br.com.cymeto.radio.wtcgoiania.database.tasks.ConfigTask;
import br.com.cymeto.radio.wtcgoiania.enums.Method;
import br.com.cymeto.radio.wtcgoiania.interfaces.CallbackTask;
import br.com.cymeto.radio.wtcgoiania.util.BaseApplication;
import br.com.cymeto.radio.wtcgoiania.util.Util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    private AlertDialog dialogLoading;
    private AlertDialog dialogTryAgain;
    private Database database;
    /**
     * Created on the first getInfoApp call and reused by every retry, so repeated attempts share
     * one set of request threads.
     */
    private RequestQueue queue;
    /**
     * Posts the delayed connectivity check from onPostCreate; clearing it in onDestroy keeps the
     * check from running after the activity is gone.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.hideStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);
        // Subscribes this install to the push topic named after the app's package name, so
        // messages sent to that topic reach it.
        FirebaseMessaging.getInstance().subscribeToTopic(getPackageName());
        // The database handle is taken once here and shared by every ConfigTask and CmenuTask
        // below.
        database = Database.getAppDatabase(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open dialog so none outlives the activity window, and drops the delayed
        // check and the request threads.
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (queue != null) {
            queue.stop();
        }
        if (dialogLoading != null) {
            dialogLoading.dismiss();
        }
        if (dialogTryAgain != null) {
            dialogTryAgain.dismiss();
        }
    }

    private void dialogLoading() {
        dialogLoading = new AlertDialog.Builder(this).setView(R.layout.dialog_loading).setCancelable(false).create();
        dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogLoading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogLoading.show();
    }

    @SuppressLint("InflateParams")
    private void dialogTryAgain() {
        View viewTryAgain =
                getLayoutInflater().
                        inflate(R.layout.dialog_not_internet_try_again, null, false);
        dialogTryAgain =
                new AlertDialog.
                        Builder(this).
                        setView(viewTryAgain).
                        setCancelable(false).
                        create();
        viewTryAgain.findViewById(R.id.button_try_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.isConnectingToInternet(SplashActivity.this)) {
                    // Shows the loading dialog again before refetching, because every failure path
                    // dismissed it. Without a connection the click is ignored and the
                    // non-cancelable dialog stays.
                    dialogLoading();
                    getInfoApp();
                    dialogTryAgain.dismiss();
                }
            }
        });
        dialogTryAgain.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTryAgain.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialogTryAgain.show();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        dialogLoading();
        // Waits 1500 ms with the loading dialog showing, then fetches only if a connection is
        // reported; otherwise it swaps the loading dialog for the retry dialog.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Util.isConnectingToInternet(SplashActivity.this)) {
                    getInfoApp();
                } else {
                    dialogLoading.dismiss();
                    dialogTryAgain();
                }
            }
        }, 1500);
    }

    /**
     * Returns the string under id, or defaultValue when the key is absent or getString throws. The
     * exception is swallowed, so one bad field never aborts the config parse; for example, a
     * response without ccornav yields "rgba(0,0,0,1)".
     */
    private String getResponseString(JSONObject object, String id, String defaultValue) {
        try {
            if (object.has(id)) {
                defaultValue = object.getString(id);
            }
        } catch (Exception ex) {

        }
        return defaultValue;
    }

    /**
     * The two-argument form defaults to an empty string.
     */
    private String getResponseString(JSONObject object, String id) {
        return getResponseString(object, id, "");
    }

    /**
     * Same pattern for numbers, returning a boxed Double; a value that cannot be read as a number
     * falls back to defaultValue instead of throwing.
     */
    private Double getResponseDouble(JSONObject object, String id, Double defaultValue) {
        try {
            if (object.has(id)) {
                defaultValue = object.getDouble(id);
            }
        } catch (Exception ex) {

        }
        return defaultValue;
    }

    private Double getResponseDouble(JSONObject object, String id) {
        return getResponseDouble(object, id, 0.0);
    }

    /**
     * Same pattern for booleans; the two-argument overload defaults to true, not false.
     */
    private boolean getResponseBoolean(JSONObject object, String id, boolean defaultValue) {
        try {
            if (object.has(id)) {
                defaultValue = object.getBoolean(id);
            }
        } catch (Exception ex) {

        }
        return defaultValue;
    }

    private boolean getResponseBoolean(JSONObject object, String id) {
        return getResponseBoolean(object, id, true);
    }

    private void getInfoApp() {
        String url = Util.getServerUrl() + "?os=android&appid=APP_ID_PLACEHOLDER&appconf=conf&ver=2";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        List<Cmenu> cmenus = new ArrayList<>();
                        Config config = null;
                        try {
                            // The getResponse helpers never throw, so building the Config cannot
                            // reach the catch below; only the cmenu parsing can. Missing colors
                            // fall back to fixed rgba strings, and NewsActivity later turns
                            // ccornav into its bar colors.
                            config = new Config(
                                    getResponseString(response, "str"),
                                    getResponseString(response, "clogo"),
                                    getResponseString(response, "chamburgermenu", "rgba(255,255,0,1)"),
                                    getResponseString(response, "ccorvol", "rgba(0,0,255,1)"),
                                    getResponseString(response, "ccormenu", "rgba(0,255,0,1)"),
                                    getResponseString(response, "ccorbg", "rgba(255,0,0,1)"),
                                    getResponseString(response, "cbgimg"),
                                    getResponseString(response, "ccordest", "rgba(0,255,255,1)"),
                                    getResponseString(response, "ccornav", "rgba(0,0,0,1)"),
                                    getResponseString(response, "ccortop", "rgba(0,0,0,1)"),
                                    getResponseString(response, "ccorrds", "rgba(0,0,0,1)"),
                                    getResponseDouble(response, "ctamrds", 9.0),
                                    getResponseString(response, "cplay"),
                                    getResponseString(response, "cstop"),
                                    getResponseString(response, "cvol1"),
                                    getResponseString(response, "cvol2"),
                                    getResponseString(response, "ccontrol"),
                                    getResponseString(response, "cpntitle", "Notificações"),
                                    getResponseString(response, "cpnurl", "https://www.radio-host.example"),
                                    getResponseString(response, "cmbgimage"),
                                    getResponseBoolean(response, "cmbtnvisible", true),
                                    getResponseString(response, "sidemenustyle", "overlay"),
                                    getResponseString(response, "sidemenupos", "left"),
                                    getResponseBoolean(response, "cplayonstart", true),
                                    getResponseString(response, "cbapri", ""),
                                    getResponseString(response, "cbgpush", ""),
                                    getResponseString(response, "cver", ""),
                                    getResponseString(response, "cverlink", ""),
                                    getResponseString(response, "cvertxt", ""),
                                    getResponseString(response, "cpghome", ""),
                                    getResponseString(response, "cmbgvideo", ""),
                                    getResponseString(response, "cpghomelink", "")
                            );
                            // "cmenu" is required. If it is missing, the JSONException shows the
                            // retry dialog and neither config nor menus are saved.
                            JSONArray menu = response.getJSONArray("cmenu");
                            for (int i = 0; i < menu.length(); i++) {
                                JSONObject object = menu.getJSONObject(i);
                                // mastop is optional and defaults to 0. mtype, micon, mname, murl,
                                // mdesc, mtam, mfeatured and mcor are read with plain getters, so
                                // one of them missing in any entry sends the whole response to the
                                // retry dialog.
                                int astop = 0;
                                if (object.has("mastop")) {
                                    astop = object.getInt("mastop");
                                }
                                cmenus.add(new Cmenu(
                                        object.getString("mtype"),
                                        object.getString("micon"),
                                        object.getString("mname"),
                                        object.getString("murl"),
                                        object.getString("mdesc"),
                                        object.getDouble("mtam"),
                                        object.getInt("mfeatured"),
                                        object.getString("mcor"),
                                        astop,
                                        getResponseString(object, "mviewcolor", ""),
                                        getResponseBoolean(object, "mvisible", true),
                                        getResponseString(object, "mvname", ""),
                                        getResponseString(object, "mvicon", ""),
                                        getResponseString(object, "mvurl", ""),
                                        getResponseString(object, "mvtype", "weblink")
                                ));
                            }
                        } catch (JSONException e) {
                            // On a parse failure the method returns before saveConfig, so nothing
                            // is written and the stored data stays as it was.
                            e.printStackTrace();
                            dialogLoading.dismiss();
                            dialogTryAgain();
                            return;
                        }

                        // saveConfig goes on to save the menus and open the next screen. The
                        // parsed config is also handed to BaseApplication, beside the copy written
                        // to the database.
                        saveConfig(config, cmenus);
                        ((BaseApplication) getApplication()).setConfig(config);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The loading dialog is dismissed first, for every error type.
                        dialogLoading.dismiss();
                        // Connectivity errors lead to the retry dialog. Errors where the server
                        // did answer (auth failure, error status or an unparseable body) reuse the
                        // last stored config instead, so the app can still open.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError
                                || error instanceof NetworkError) {
                            dialogTryAgain();
                        } else if (error instanceof AuthFailureError || error instanceof ServerError
                                || error instanceof ParseError) {
                            // fall back to the locally stored config
                            new ConfigTask(database).setCallback(new CallbackTask() {
                                @Override
                                public void onResult(Object object) {
                                    // A null result means no config is stored yet, so the retry
                                    // dialog is the only remaining path.
                                    if (object != null) {
                                        Config config = (Config) object;
                                        Intent intent;
                                        // Same screen choice as openNextScreen: cpghome equal to
                                        // "video" opens WebViewActivity and any other value opens
                                        // HomeActivity. The splash finishes, so back does not
                                        // return to it.
                                        if (config.cpghome.equals("video")) {
                                            intent = new Intent(SplashActivity.this, WebViewActivity.class);
                                        } else {
                                            intent = new Intent(SplashActivity.this, HomeActivity.class);
                                        }
                                        intent.putExtra("config", config);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        dialogTryAgain();
                                    }
                                }
                            }).execute(Method.GET);
                        }
                    }
                });

        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        queue.add(jsObjRequest);
    }

    /**
     * Reached from saveMenus; it dismisses the loading dialog, routes by cpghome and passes the
     * whole Config as the "config" extra.
     */
    private void openNextScreen(Config config) {
        dialogLoading.dismiss();
        Intent intent;
        if (config.cpghome.equals("video")) {
            intent = new Intent(this, WebViewActivity.class);
        } else {
            intent = new Intent(this, HomeActivity.class);
        }
        intent.putExtra("config", config);
        startActivity(intent);
        finish();
    }

    /**
     * Reads every stored Config with GET_ALL and assigns ids so that the new config takes the
     * first row and the config it displaces keeps the second. For example, with stored ids 4 and
     * 9, config gets id 4 and updates row 4, and the old first row gets id 9 and overwrites row 9,
     * which drops the oldest.
     */
    private void saveConfig(final Config config, final List<Cmenu> cmenus) {
        new ConfigTask(database).setCallback(new CallbackTask() {
            @Override
            public void onResult(Object object) {
                if (object != null) {
                    List<Config> configs = (List<Config>) object;
                    // With one stored row, the new config takes it and the stored one is inserted
                    // as the second row.
                    if (configs.size() == 1) {
                        Config oldConfig = configs.get(0);
                        config.id = oldConfig.id;
                        // The displaced config is given id 0 before the INSERT, so it no longer
                        // carries the id that config now uses for its update.
                        oldConfig.id = 0;
                        new ConfigTask(database).execute(Method.UPDATE, config);
                        new ConfigTask(database).execute(Method.INSERT, oldConfig);
                    } else if (configs.size() == 2) {
                        // the new config takes the first row, the previous one moves to the second row
                        Config oldConfig = configs.get(0);
                        Config olderConfig = configs.get(1);
                        config.id = oldConfig.id;
                        oldConfig.id = olderConfig.id;
                        new ConfigTask(database).execute(Method.UPDATE, config);
                        new ConfigTask(database).execute(Method.UPDATE, oldConfig);
                    } else {
                        // With no stored rows, or more than two, the new config is simply
                        // inserted.
                        new ConfigTask(database).execute(Method.INSERT, config);
                    }
                } else {
                    new ConfigTask(database).execute(Method.INSERT, config);
                }
                // saveMenus is called from inside this callback, so menus are saved only after the
                // config writes have been started.
                saveMenus(config, cmenus);
            }
        }).execute(Method.GET_ALL);
    }

    private void saveMenus(final Config config, final List<Cmenu> cmenus) {
        // Clears the stored menus with DELETE, and in that task's callback inserts each new Cmenu
        // with its own task.
        new CmenuTask(database).setCallback(new CallbackTask() {
            @Override
            public void onResult(Object object) {
                for (Cmenu cmenu : cmenus) {
                    new CmenuTask(database).execute(Method.INSERT, cmenu);
                }
            }
        }).execute(Method.DELETE);
        // openNextScreen is called right after the DELETE task is started, not from its callback,
        // so the screen change does not wait for the menu writes.
        openNextScreen(config);
    }
}
