/*
 * Shows a configured web page in a WebView and lets that page drive the app through a JavaScript
 * bridge. The activity takes a Cmenu and Config from the intent, or loads Config from the database
 * first, then builds a URL carrying the Firebase token and loads it behind a loading dialog. The
 * WebViewClient routes each clicked link: links with an __ext__ query parameter are stripped of it
 * and opened externally, .epub links are cached and opened in FolioReader on a background task,
 * other hosts open externally, and same-host links stay in the WebView. Bridge methods control
 * StreamingService playback through the MediaController set once the MediaBrowser, connected in
 * onStart, reports connected, and also handle volume, sharing and closing.
 */
package br.com.cymeto.radio.wtcgoiania.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.cymeto.radio.wtcgoiania.R;
import br.com.cymeto.radio.wtcgoiania.database.Database;
import br.com.cymeto.radio.wtcgoiania.database.entities.Cmenu;
import br.com.cymeto.radio.wtcgoiania.database.entities.Config;
import br.com.cymeto.radio.wtcgoiania.database.tasks.ConfigTask;
import br.com.cymeto.radio.wtcgoiania.enums.Method;
import br.com.cymeto.radio.wtcgoiania.interfaces.CallbackTask;
import br.com.cymeto.radio.wtcgoiania.services.StreamingService;
import br.com.cymeto.radio.wtcgoiania.util.Util;

import com.folioreader.FolioReader;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppLinkActivity extends AppCompatActivity {

    public String   title;
    /**
     * Holds the final page address including the usertoken parameter; shouldOverrideUrlLoading
     * compares clicked links against its host.
     */
    public String   url;
    /**
     * True only when the launching intent carries a default_behavior extra; onBackPressed then
     * finishes normally instead of restarting SplashActivity.
     */
    private boolean defaultBehavior;

    private Config config;
    private Cmenu cmenu;

    private ProgressBar mProgressView;
    private WebView     mWebView;
    /**
     * Background color for the WebView, taken from cmenu.mviewcolor; left null when no Cmenu was
     * passed.
     */
    private String bgWebView;
    private AlertDialog dialogTryAgain;
    private AlertDialog dialogLoading;

    private MenuItem menuItem;

    private Database database;

    private         MediaBrowserCompat mMediaBrowser;
    private AudioManager mAudioManager;

    private String epubUrl;

    /**
     * Static, so it is shared by all instances: starting a new ebook, or stopping any instance,
     * cancels whatever download the last instance started.
     */
    static AsyncTask<String, Void, Void> eBookTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_link);

        database = Database.getAppDatabase(getApplicationContext());

        // Both extras are optional: a missing Cmenu leaves the page chosen by Config, and a
        // missing Config triggers loadConfig.
        cmenu = (Cmenu) getIntent().getSerializableExtra("cmenu");
        config = (Config) getIntent().getSerializableExtra("config");

        // mConnectionCallback is an instance field initializer, so it already exists when this
        // constructor runs in onCreate.
        mMediaBrowser = new MediaBrowserCompat(
                this,
                new ComponentName(this, StreamingService.class),
                mConnectionCallback, null
        );

        if (config != null) {
            Log.d("[AppLinkActivity]", "Config is present, setting view up...");
            setupView();
        } else {
            Log.d("[AppLinkActivity]", "Config is null, loading from database...");
            loadConfig();
        }
    }

    /**
     * Reads Config asynchronously with Method.GET. If the task returns null, the loading dialog
     * closes but setupView never runs, so the screen stays empty.
     */
    private void loadConfig() {
        presentLoading();
        new ConfigTask(database)
                .setCallback(new CallbackTask() {
                    @Override
                    public void onResult(Object object) {
                        dismissLoading();
                        if (object != null) {
                            config = (Config) object;
                            setupView();
                        }
                    }
                })
                .execute(Method.GET);

    }

    /**
     * Picks title and URL in rising priority: fixed defaults, then config.cpntitle/cpnurl, then
     * cmenu.mname/murl if a Cmenu was passed.
     */
    private void setupView() {
        final String regId = FirebaseInstanceId.getInstance().getToken();

        defaultBehavior = false;
        if (config != null) {
            title = config.cpntitle;
            url = config.cpnurl;
        } else {
            title = "Notificações";
            url = "https://www.radio-portal.example";
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("default_behavior")) {
            defaultBehavior = true;
        }

        if (cmenu != null) {
            title = cmenu.mname;
            url = cmenu.murl;
            bgWebView = cmenu.mviewcolor;
        }

        // Adds the token with the right separator, e.g. page becomes page?usertoken=T while
        // page?a=1 becomes page?a=1&usertoken=T.
        if (url.contains("?")) {
            url += "&usertoken=" + regId;
        } else {
            url += "?usertoken=" + regId;
        }

        // The status bar color call exists only on API 21 and above; the app bar below is tinted
        // the same config.ccornav color on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Util.getColor(config.ccornav));
        }

        AppBarLayout appBarLayout =  findViewById(R.id.app_bar);
        appBarLayout.setBackgroundColor(Util.getColor(config.ccornav));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //show back button
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setTitle(title);

        mWebView = findViewById(R.id.web_view_app_link);
        mProgressView = findViewById(R.id.progress_app_link);

        if (bgWebView != null && !bgWebView.isEmpty()) {
            mWebView.setBackgroundColor(Util.getColor(bgWebView));
        }

        // The WebView is configured even when offline, but the page is only requested, and the
        // loading dialog only shown, when a connection is reported.
        initWebView();
        if (Util.isConnectingToInternet(this)) {
            Log.i("APP_LINK", "Loading url: " + url);
            presentLoading();
            mWebView.loadUrl(url);
        }
    }

    /**
     * Builds a new dialog on every call and overwrites dialogLoading, so dismissLoading and the
     * page callbacks only close the most recent one.
     */
    private void presentLoading() {
        dialogLoading = new AlertDialog.Builder(this)
                .setView(R.layout.dialog_loading)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d("LOADING", "CANCELED");
                        dialogLoading.cancel();
                    }
                })
                .create();
        dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogLoading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogLoading.show();
    }

    /**
     * Safe to call before any dialog was built; a null field is simply skipped.
     */
    private void dismissLoading() {
        if (dialogLoading != null) {
            dialogLoading.dismiss();
        }
    }

    /**
     * Installs the fullscreen-capable chrome client, the JavaScript bridge and the link router,
     * then clears cache and history so each open starts fresh.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void initWebView() {
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The same object is exposed under two names, so page scripts may call either
        // Android.playRadio() or App.playRadio().
        mWebView.addJavascriptInterface(this, "Android");
        mWebView.addJavascriptInterface(this, "App");

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Rebuilding the options menu on each page start re-runs onCreateOptionsMenu,
                // which re-adds the custom item and fetches its icon again.
                invalidateOptionsMenu();
            }

            @SuppressLint("StaticFieldLeak")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every branch below returns true, so the WebView never navigates on its own;
                // same-host links are loaded explicitly in the last branch.
                String query = Uri.parse(url).getQuery();
                if (query != null && query.contains("__ext__")) {
                    // Drops each parameter containing __ext__ and rebuilds the query, e.g.
                    // page?a=1&__ext__=1&b=2 becomes page?a=1&b=2; if every parameter contains
                    // __ext__, only page remains.
                    String base = url.split("\\?")[0];
                    String[] params = query.split("&");
                    String newParams = "";
                    for (String param: params) {
                        if (!param.contains("__ext__")) {
                            // The first kept parameter opens the query with ? and later ones join
                            // with &.
                            if (newParams.length() > 0) {
                                newParams += "&" + param;
                            } else {
                                newParams += "?" + param;
                            }
                        }
                    }

                    String newUrl = base + newParams;

                    Log.d("WEBVIEW", "Rewriting url " + url + " -> " + newUrl);
                    // The rewritten link goes to whatever app handles ACTION_VIEW for it, not to
                    // this WebView. This test runs first, so an .epub link with __ext__ also opens
                    // externally.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                    view.getContext().startActivity(intent);
                }
                else if (url.toLowerCase().contains(".epub")) {
                    // Matching is case-insensitive and anywhere in the URL, so a query value
                    // containing .epub also takes this branch.
                    if (eBookTask != null) {
                        eBookTask.cancel(true);
                    }
                    // openEbook does network and file work, so it runs on the AsyncTask worker
                    // thread rather than inside this UI-thread callback.
                    eBookTask = new AsyncTask<String, Void, Void>() {
                        @Override
                        protected Void doInBackground(String... strings) {
                            openEbook(strings[0]);
                            return null;
                        }
                    };
                    eBookTask.execute(url);
                } else if (!TextUtils.equals(Uri.parse(url).getHost(),
                        Uri.parse(AppLinkActivity.this.url).getHost())) {
                    // another site opens outside, so that only the page's own site reaches the bridge
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    mWebView.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Both page finish and page error close the loading dialog, so a failed load does
                // not leave the spinner up.
                invalidateOptionsMenu();
                if (dialogLoading != null)
                    dialogLoading.cancel();
            }

            @Override
            public void onReceivedError( WebView webView, WebResourceRequest request, WebResourceError error ) {
                super.onReceivedError( webView , request, error );

                invalidateOptionsMenu();
                if (dialogLoading != null)
                    dialogLoading.cancel();
            }
        };

        mWebView.setWebViewClient(webViewClient);
        // Passing true also clears cached files on disk, not only memory.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Posted to the main looper because openEbook calls this from the background task and WebView
     * methods must run on the UI thread; the page must define a global onAppLoading function.
     */
    private void notifyJSAppLoading() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i("AppLinkActivity", "calljs: onAppLoading()");
                mWebView.evaluateJavascript("onAppLoading();", null);
            }
        });
    }

    /**
     * Pairs with notifyJSAppLoading; openEbook always calls it afterwards, whether the book opened
     * or failed.
     */
    private void notifyJSAppReady() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i("AppLinkActivity", "calljs: onAppReady()");
                mWebView.evaluateJavascript("onAppReady();", null);
            }
        });
    }

    private String getEbookCacheDir(){
        return getBaseContext().getCacheDir() + "/ebooks";
    }

    /**
     * Deletes cached ebook files whose last access is more than 2880 minutes ago. A missing
     * directory is created and the method returns, since there is nothing to clean.
     */
    private void cleanEbookCache() {
        long now = new Date().getTime();
        File cacheDir = new File(getEbookCacheDir());
        Log.d("AppLinkActivity", "cleaning expired ebook cached files...");

        if (!cacheDir.exists()) {
            Log.d("AppLinkActivity", "creating ebook cache directory: " + cacheDir.getAbsolutePath());
            cacheDir.mkdir();
            return;
        } else {
            File[] cacheFiles = cacheDir.listFiles();
            if (cacheFiles != null) {
                for (File file: cacheFiles) {
                    Log.d("AppLinkActivity", "verifying cache file: " + file.getAbsolutePath());
                    if (!file.isDirectory()) {
                        try {
                            java.nio.file.Path jpath = Paths.get(file.getAbsolutePath());
                            BasicFileAttributes attrs = Files.readAttributes(jpath, BasicFileAttributes.class);
                            long last = attrs.lastAccessTime().toMillis();
                            // Age is truncated to whole minutes, e.g. 3 days and 30 seconds gives
                            // 4320 minutes and is deleted, while exactly 2880 minutes is kept
                            // because the test is strictly greater.
                            long ttlMinutes = (now - last) / (1000 * 60);

                            // deletar arquivo com mais de 48hrs
                            if (ttlMinutes > 2880) {
                                Log.d("AppLinkActivity", "deleting cached ebook file: " + file.getAbsolutePath() + "(ttl: " + ttlMinutes + "m)");
                                file.delete();
                            } else {
                                Log.d("AppLinkActivity", "cached ebook still active: " + file.getAbsolutePath() + "(ttl: " + ttlMinutes + "m)");
                            }
                        } catch (Exception e) {}
                    }
                }
            } else {
                Log.d("AppLinkActivity", "ebook cache directory is empty");
            }
        }
    }

    /**
     * Maps a URL to a stable cache name, so the same link always reuses the same file. The hex
     * form from BigInteger drops leading zeros, so names can be shorter than 32 digits.
     */
    private String getEbookFilePathForUrl(String urlString) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(urlString.getBytes());
        String hash = new BigInteger(1, md.digest()).toString(16);
        return getEbookCacheDir() + "/" + hash + ".epub";
    }

    /**
     * Streams the URL in 1 MiB chunks into a .part file, then renames it to the final name, so
     * openEbook's exists check never treats a half-written download as complete.
     */
    private void downloadEbook(String urlString) throws Exception {
        int bufferSize = 1024 * 1024;
        URL url = new URL(urlString);
        String saveTo = getEbookFilePathForUrl(urlString);
        File part = new File(saveTo + ".part");
        byte[] buffer = new byte[bufferSize];
        int length;
        Log.d("AppLinkActivity", "downloading ebook: " + urlString);

        try (DataInputStream dis = new DataInputStream(url.openStream());
             FileOutputStream fos = new FileOutputStream(part)) {
            // read returns -1 at end of stream, which ends the loop; an exception leaves the .part
            // file and skips the rename.
            while ((length = dis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
        }
        part.renameTo(new File(saveTo));
        Log.d("AppLinkActivity", "ebook download completed and saved to file: " + saveTo);
    }

    /**
     * Runs on the ebook AsyncTask thread. Cleans old cache entries first, downloads only when no
     * cached file exists for this URL, then opens it in FolioReader with a fresh reader
     * configuration.
     */
    private void openEbook(String url) {
        Log.d("AppLinkActivity", "reading ebook: " + url);
        notifyJSAppLoading();
        cleanEbookCache();

        try {
            String saveTo = getEbookFilePathForUrl(url);
            // A file cached within the last 48 hours is reused without any network request.
            if (!new File(saveTo).exists()) {
                downloadEbook(url);
            } else {
                Log.d("AppLinkActivity", "ebook already exists: " + saveTo);
            }

            Log.d("AppLinkActivity", "opening file: " + saveTo);

            com.folioreader.Config config = new com.folioreader.Config();
            config.setThemeColorRes(R.color.highlight_blue);
            config.setAllowedDirection(com.folioreader.Config.AllowedDirection.VERTICAL_AND_HORIZONTAL);

            // setConfig with true makes this Config override any saved reader settings.
            FolioReader folioReader = FolioReader.get();
            folioReader.setConfig(config, true);
            folioReader.openBook(saveTo);
        } catch (Exception e) {
            Log.d("AppLinkActivity", "FAILED: " + e.getMessage());
            e.printStackTrace();
        }

        // Reached after success and after a caught failure, so the page is always told the app is
        // ready again.
        notifyJSAppReady();
    }

    /**
     * Shows an offline dialog whose button reloads url and closes the dialog only when a
     * connection is available; while offline, pressing it does nothing.
     */
    @SuppressLint("InflateParams")
    private void dialogTryAgain() {
        View view = getLayoutInflater().inflate(R.layout.dialog_not_internet_try_again, null, false);

        dialogTryAgain = new AlertDialog.Builder(AppLinkActivity.this)
                .setView(view)
                .setCancelable(true)
                .create();

        view.findViewById(R.id.button_try_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.isConnectingToInternet(AppLinkActivity.this)) {
                    mWebView.loadUrl(url);
                    dialogTryAgain.dismiss();
                }
            }
        });

        dialogTryAgain.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTryAgain.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogTryAgain.show();
    }

    /**
     * Steps back through WebView history first; when there is none, either finishes normally or,
     * by default, relaunches SplashActivity as a fresh task, clearing this one.
     */
    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            if (defaultBehavior) {
                super.onBackPressed();
            } else {
                Intent intent = new Intent(getBaseContext(), SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Adds one custom action, id 1 and order 200, only when a Cmenu with both a name and an icon
     * URL exists; otherwise the menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (cmenu != null && !cmenu.mvname.isEmpty() && !cmenu.mvicon.isEmpty()) {

            menuItem = menu.add(Menu.NONE, 1, 200, cmenu.mvname);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            loadMenuItemIcon();
        }

        return true;
    }

    /**
     * Loads the icon asynchronously; until it arrives, or if it fails, the item shows only its
     * title.
     */
    private void loadMenuItemIcon() {
        Picasso.with(this).load(cmenu.mvicon).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                menuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
    }

    /**
     * Handles only item id 1 and reports every selection as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == 1) {
            final String regId = FirebaseInstanceId.getInstance().getToken();
            String urltmp = cmenu.mvurl;
            // Uses the same usertoken rule as setupView, applied to cmenu.mvurl.
            if (urltmp.contains("?")) {
                urltmp += "&usertoken=" + regId;
            } else {
                urltmp += "?usertoken=" + regId;
            }
            // applink loads inside this WebView when online, weblink and an empty type open
            // externally, radio acts as the back button, and any other type does nothing.
            if (!cmenu.mvtype.isEmpty()) {
                if (cmenu.mvtype.equals("applink")) {
                    if (Util.isConnectingToInternet(this)) {
                        mWebView.loadUrl(urltmp);
                    }
                } else if (cmenu.mvtype.equals("weblink")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urltmp));
                    startActivity(intent);
                } else if (cmenu.mvtype.equals("radio")) {
                    onBackPressed();
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urltmp));
                startActivity(intent);
            }

        }

        return true;
    }

    /**
     * Lazily fetches the system AudioManager once and reuses it for all volume bridge calls.
     */
    private AudioManager getAudioManager() {
        if(mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        return mAudioManager;
    }


    /**
     * Connecting here and disconnecting in onStop ties the media session link to visibility; the
     * controller becomes available only after onConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        mMediaBrowser.connect();
    }

    @Override
    public void onStop() {
        mMediaBrowser.disconnect();
        // Stopping also cancels any running ebook download; cancel(true) interrupts the worker
        // thread.
        if (eBookTask != null) {
            eBookTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * On connection, wraps the service's session token in a MediaControllerCompat and attaches it
     * to this activity, where isPlaying, prepareAndPlay and pauseRadio look it up.
     */
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {

                    MediaSessionCompat.Token token = mMediaBrowser.getSessionToken();

                    MediaControllerCompat mediaController = null;
                    try {
                        mediaController = new MediaControllerCompat(AppLinkActivity.this, token);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    MediaControllerCompat.setMediaController(AppLinkActivity.this, mediaController);

                    MediaControllerCompat.getMediaController(AppLinkActivity.this)
                            .getPlaybackState();
                }
            };

    /**
     * Returns false when no controller is attached yet, e.g. before the MediaBrowser connects.
     */
    private boolean isPlaying() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        return controller != null &&
                controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    /**
     * Prepares the stream from config.str, passing this activity's intent extras along, then
     * starts playback; does nothing when no controller is attached.
     */
    private void prepareAndPlay() {
        if (MediaControllerCompat.getMediaController(this) == null) {
            return;
        }
        MediaControllerCompat.getMediaController(this).getTransportControls()
                .prepareFromUri(Uri.parse(config.str), getIntent().getExtras());
        MediaControllerCompat.getMediaController(this).getTransportControls().play();
    }

    /**
     * Bridge calls arrive off the UI thread, so the check and start are posted to the main looper;
     * calling it while already playing does nothing.
     */
    @JavascriptInterface
    public void playRadio() {
        Log.d("[AppLinkActivity]", "playRadio() called!");

        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isPlaying()) {
                    Log.d("[AppLinkActivity]", "is not playing! starting...");
                    prepareAndPlay();
                } else {
                    Log.d("[AppLinkActivity]", "still playing...");
                }
            }
        });
    }

    /**
     * Sends stop, not pause, to the service; ignored while no controller is attached.
     */
    @JavascriptInterface
    public void pauseRadio() {

        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (MediaControllerCompat.getMediaController(AppLinkActivity.this) != null) {
                    MediaControllerCompat.getMediaController(AppLinkActivity.this).getTransportControls().stop();
                }
            }
        });

    }

    /**
     * Must return a value to the page synchronously, so it posts the check to the main thread and
     * polls every millisecond until that runnable has stored the result.
     */
    @JavascriptInterface
    public boolean isRadioPlaying() {
        Log.d("WebViewActivity", "isRadioPlaying()...");

        final AtomicBoolean jsResult = new AtomicBoolean(false);
        // Despite its name, this flag turns true when the result is ready and ends the polling
        // loop.
        final AtomicBoolean waiting  = new AtomicBoolean(false);
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                jsResult.set(isPlaying());
                waiting.set(true);
            }
        });

        while (!waiting.get()) {
            try {
                Thread.sleep(1);
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        Log.d("WebViewActivity", "isRadioPlaying()...done: " + jsResult.get());
        return jsResult.get();
    }

    /**
     * Takes a 0 to 100 percentage; values outside that range are clamped before scaling.
     */
    @JavascriptInterface
    public void setRadioVolume(final int volume) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int vol = volume;
                if (vol < 0) {
                    vol = 0;
                } else if (vol > 100) {
                    vol = 100;
                }

                int maxStreamVolume        = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Scales to the device's steps with truncation, e.g. 50 on a 15-step stream gives
                // 7.5, stored as 7. Flag 0 changes volume without showing the system volume UI.
                int sanitizedStreamVolume  = (int) (((double) vol / 100) * maxStreamVolume);

                Log.d("[AppLinkActivity]", "Volume: " + volume);
                Log.d("[AppLinkActivity]", "Sanitized Volume: " + sanitizedStreamVolume);

                getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, sanitizedStreamVolume, 0);
            }
        });
    }

    /**
     * Raises volume by vol device steps, not by percent, capped at the stream maximum; zero or
     * negative steps are ignored.
     */
    @JavascriptInterface
    public void incRadioVolume(final int vol) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (vol <= 0) {
                    return;
                }
                int maxVolume = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int newVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC) + vol;

                if (newVolume > maxVolume) {
                    newVolume = maxVolume;
                }

                getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
            }
        });
    }

    /**
     * Lowers volume by vol device steps, floored at 0; zero or negative steps are ignored.
     */
    @JavascriptInterface
    public void decRadioVolume(final int vol) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (vol <= 0) {
                    return;
                }
                int newVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC) - vol;
                if (newVolume < 0) {
                    newVolume = 0;
                }
                getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
            }
        });
    }

    /**
     * Opens the system share chooser with the page-supplied text as plain text.
     */
    @JavascriptInterface
    public void shareText(final String text) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.s_share_app)));
            }
        });
    }

    /**
     * Lets the page close this screen; finish runs on the main thread via the posted runnable.
     */
    @JavascriptInterface
    public void dismiss() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Supports fullscreen content such as HTML5 video by placing the WebView's custom view over
     * the whole decor view and restoring the previous UI state when it is hidden.
     */
    private class MyWebChromeClient extends WebChromeClient {
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        private FrameLayout mFullScreenView;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            Log.e("__D__", "onShowCustomView");
            // A second show request while one custom view is active hides the current one instead
            // of stacking another.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            // Saves system UI flags and requested orientation so onHideCustomView can put them
            // back exactly.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        /**
         * Removes the overlay, restores the saved UI flags and orientation, then tells the WebView
         * the custom view is gone and clears the callback for the next show.
         */
        @Override
        public void onHideCustomView() {
            Log.e("__D__", "onHIDECustomView");
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }
    }
}
