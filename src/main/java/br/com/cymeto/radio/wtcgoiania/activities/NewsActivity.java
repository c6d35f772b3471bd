/*
 * Shows a list of news items fetched from the server, styled with the stored app config. onCreate
 * shows a loading dialog, then a ConfigTask GET reads the Config. Its callback sets the title and
 * bar colors, dismisses the dialog, adds a null loading row and calls getNews. getNews parses a
 * JSON array into News objects for populateList; on a parse or network failure it removes the
 * loading rows and opens a retry dialog, whose button repeats the placeholder-and-fetch step. Back
 * either follows the normal stack or restarts SplashActivity in a fresh task, depending on the
 * default_behavior extra.
 */
package br.com.cymeto.radio.wtcgoiania.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.cymeto.radio.wtcgoiania.R;
import br.com.cymeto.radio.wtcgoiania.adapters.NewsRVAdapter;
import br.com.cymeto.radio.wtcgoiania.database.Database;
import br.com.cymeto.radio.wtcgoiania.database.entities.Cmenu;
import br.com.cymeto.radio.wtcgoiania.database.entities.Config;
import br.com.cymeto.radio.wtcgoiania.database.tasks.ConfigTask;
import br.com.cymeto.radio.wtcgoiania.enums.Method;
import br.com.cymeto.radio.wtcgoiania.interfaces.CallbackTask;
import br.com.cymeto.radio.wtcgoiania.model.News;
import br.com.cymeto.radio.wtcgoiania.util.Util;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends AppCompatActivity {

    private RecyclerView rvNews;
    private NewsRVAdapter mAdapter;
    private List<Object> mList;
    private AlertDialog dialogLoading;
    private AlertDialog dialogTryAgain;
    private RequestQueue queue;

    /**
     * True when the launching intent carries a default_behavior extra, whatever its value;
     * onBackPressed uses it to choose between normal back navigation and restarting the splash
     * screen.
     */
    private boolean defaultBehavior;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        dialogLoading();

        // The cmenu extra may be absent, in which case it is null and the title falls back to a
        // fixed notifications label once the config loads.
        final Cmenu cmenu = (Cmenu) getIntent().getSerializableExtra("cmenu");
        Bundle extras = getIntent().getExtras();
        defaultBehavior = false;
        // Only the presence of the key is checked, so an extra default_behavior set to false still
        // turns the flag on.
        if (extras != null)
            if (extras.containsKey("default_behavior"))
                defaultBehavior = true;
        Log.d("[***] >>>>>> ", "value: " + defaultBehavior);
        final AppBarLayout appbar = findViewById(R.id.app_bar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        rvNews = findViewById(R.id.rv_news);
        setupRVNews();
        Log.e("DEBUG", "before get config!!");
        // Everything that depends on the Config waits for this callback: the title, the colors,
        // dismissing the loading dialog and the first fetch. So the news request is never started
        // before the config has been read.
        new ConfigTask(Database.getAppDatabase(getApplicationContext())).setCallback(new CallbackTask() {
            @Override
            public void onResult(Object object) {
                Config config = (Config) object;
                if (cmenu == null) {
                    getSupportActionBar().setTitle("Notificações");
                } else {
                    getSupportActionBar().setTitle(cmenu.mname);
                }
                setNavigationBarColor(config);
                appbar.setBackgroundColor(Util.getColor(config.ccornav));
                if (dialogLoading != null) {
                    dialogLoading.dismiss();
                }
                // A null item stands for the loading row; it is added before the request so that
                // populateList or the failure paths have a row to remove.
                mAdapter.addItem(null);
                getNews();
                Log.e("DEBUG", "config loaded!!");
            }
        }).execute(Method.GET);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queue != null) {
            queue.stop();
        }
    }

    @Override
    public void onBackPressed() {
        if (defaultBehavior)
            super.onBackPressed();
        else {
            // Without the extra, back launches SplashActivity with NEW_TASK and CLEAR_TASK, which
            // drops the current task, this screen included, and starts the app again from the
            // splash.
            Intent intent = new Intent(getBaseContext(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void dialogLoading(){
        dialogLoading = new AlertDialog.Builder(this).setView(R.layout.dialog_loading).setCancelable(false).create();
        dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogLoading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogLoading.show();
    }

    /**
     * Despite the name, only the status bar is colored, from config.ccornav, and only on API 21
     * and later; older devices keep their default bar.
     */
    private void setNavigationBarColor(Config config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Util.getColor(config.ccornav));
        }
    }

    private void setupRVNews() {
        mList = new ArrayList<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvNews.setHasFixedSize(true);
        rvNews.setLayoutManager(linearLayoutManager);
        // The adapter is built over mList, which removeProgress later scans by position for null
        // loading rows.
        mAdapter = new NewsRVAdapter(mList, this);
        rvNews.setAdapter(mAdapter);
    }

    /**
     * Removes the loading rows first when the list holds anything, then appends each parsed item.
     * An empty newsList leaves only the removal, so the screen ends with no rows rather than a
     * spinner.
     */
    private void populateList(List<News> newsList) {
        if (mList.size() > 0) {
            removeProgress();
        }
        if (newsList.size() > 0) {
            for (News news : newsList) {
                mAdapter.addItem(news);
            }
        }

    }

    private void getNews() {
        String url = Util.getServerUrl() + "?os=android&appid=APP_ID_PLACEHOLDER&appconf=news&ver=2";
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                try {
                    List<News> newsList = new ArrayList<>();
                    // Every element needs nid, nimg, ntitle and nbody as strings. One missing key
                    // throws JSONException and the whole batch is dropped, not just that item.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        News news = new News(
                                object.getString("nid"),
                                object.getString("nimg"),
                                object.getString("ntitle"),
                                object.getString("nbody")
                        );
                        newsList.add(news);
                    }
                    populateList(newsList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    removeProgress();
                    dialogTryAgain();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure is handled like a malformed response: the loading rows
                // are cleared and the retry dialog is shown.
                removeProgress();
                dialogTryAgain();
            }
        });

        // One request queue serves every fetch, and stops with the screen.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        queue.add(request);
    }

    // null entries in the list are loading placeholders
    private void removeProgress() {
        for (int i = 0; i < mList.size(); i++) {
            Object object = mList.get(i);
            if (object == null) {
                mAdapter.removeItem(i);
            }
        }
    }

    @SuppressLint("InflateParams")
    private void dialogTryAgain() {
        View viewTryAgain =
                getLayoutInflater().inflate(R.layout.dialog_not_internet_try_again, null, false);
        dialogTryAgain =
                new AlertDialog.Builder(this).setView(viewTryAgain).setCancelable(false).create();
        viewTryAgain.findViewById(R.id.button_try_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Without a connection the click does nothing and the dialog stays up, since it cannot
            // be cancelled. With one, the loading row is re-added before refetching, as in the
            // first load from onCreate.
            if(Util.isConnectingToInternet(NewsActivity.this)){
                mAdapter.addItem(null);
                getNews();
                dialogTryAgain.dismiss();
            }
            }
        });
        dialogTryAgain.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTryAgain.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialogTryAgain.show();
    }
}
