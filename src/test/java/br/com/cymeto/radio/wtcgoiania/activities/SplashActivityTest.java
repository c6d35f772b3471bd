/*
 * Drives the launch flow through SplashActivity. After its delay the splash fetches the served
 * config, stores the config and menus, and opens HomeActivity, WebViewActivity or a retry dialog,
 * depending on the response, the stored data and connectivity. start launches the app's launcher
 * intent and advances shadow time by the splash delay, and nextScreen then waits for whatever
 * activity the splash starts. Tests set conditions beforehand by serving altered or empty data,
 * storing configs, or clearing the active network.
 */
package br.com.cymeto.radio.wtcgoiania.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import br.com.cymeto.radio.wtcgoiania.AndroidHost;
import br.com.cymeto.radio.wtcgoiania.AppTestBase;
import br.com.cymeto.radio.wtcgoiania.R;
import br.com.cymeto.radio.wtcgoiania.database.entities.Cmenu;
import br.com.cymeto.radio.wtcgoiania.database.entities.Config;
import br.com.cymeto.radio.wtcgoiania.database.tasks.CmenuTask;
import br.com.cymeto.radio.wtcgoiania.database.tasks.ConfigTask;
import br.com.cymeto.radio.wtcgoiania.enums.Method;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SplashActivityTest extends AppTestBase {

    /** Starts the app as the launcher does and lets the splash's 1.5 s pass. */
    private Activity start() throws Exception {
        // Uses the package's launch intent, so the launcher activity named in the manifest is what
        // starts.
        Activity splash = AndroidHost.launch(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return splash;
    }

    private static Intent nextScreen(Activity splash) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so the first non-null read is kept in the
        // array.
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    private List<Config> storedConfigs() throws Exception {
        return (List<Config>) run(new ConfigTask(database), Method.GET_ALL);
    }

    @Test
    public void onlineStartStoresConfigAndMenusAndOpensHome() throws Exception {
        Activity splash = start();
        Intent home = nextScreen(splash);

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        Config config = (Config) home.getSerializableExtra("config");
        assertEquals(server.getUrl() + "stream.mp3", config.str);
        // These values come from the served sample conf.json, not from the config helper.
        assertEquals("rgba(255,255,0,1)", config.chamburgermenu);
        assertTrue(splash.isFinishing());
        // The app is expected to subscribe to a messaging topic named after its package.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics()
                .contains(app.getPackageName()));
        waitUntil(() -> {
            try {
                // Menus are stored in the background after home opens, so the test polls for the
                // sample's five.
                return ((List<Cmenu>) run(new CmenuTask(database), Method.GET_ALL)).size() == 5;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(config.str, ((Config) run(new ConfigTask(database), Method.GET)).str);
    }

    @Test
    public void videoHomeOpensWebViewActivity() throws Exception {
        // Only cpghome changes, to video, and that sends the splash to WebViewActivity instead of
        // home.
        serveSampleWith("conf.json",
                sample("conf.json").replace("\"cpghome\": \"\"", "\"cpghome\": \"video\""));
        Intent next = nextScreen(start());
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void twoStoredConfigsRotateWithTheNewestFirst() throws Exception {
        // With two configs stored, the test expects that after a fetch the new config, with an
        // empty cpghome, comes first and old1 second. old2 is gone and the count stays at two.
        run(new ConfigTask(database), Method.INSERT, config("old1", false));
        run(new ConfigTask(database), Method.INSERT, config("old2", false));
        nextScreen(start());
        waitUntil(() -> {
            try {
                List<Config> configs = storedConfigs();
                return configs.get(0).cpghome.isEmpty() && configs.get(1).cpghome.equals("old1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(2, storedConfigs().size());
    }

    @Test
    public void serverErrorOpensTheStoredConfigsScreen() throws Exception {
        run(new ConfigTask(database), Method.INSERT, config("video", false));
        // An empty folder serves no files, so the fetch fails.
        serve(folder.newFolder());
        Intent next = nextScreen(start());
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The stored config, with cpghome video and title Avisos, decides the screen and is passed
        // on to it.
        assertEquals("Avisos", ((Config) next.getSerializableExtra("config")).cpntitle);
    }

    @Test
    public void serverErrorWithNothingStoredShowsRetry() throws Exception {
        serve(folder.newFolder());
        Activity splash = start();
        assertTrue(retryDialog().isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void responseWithoutMenusShowsRetry() throws Exception {
        // A config with a stream but no menus counts as a failure.
        serveSampleWith("conf.json", "{\"str\": \"radio.mp3\"}");
        Activity splash = start();
        assertTrue(retryDialog().isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void leavingBeforeTheDelayShowsNothingAfterwards() throws Exception {
        // With no active network, the splash is headed for the retry dialog when it is destroyed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        int shown = ShadowDialog.getShownDialogs().size();
        splash.pause().stop().destroy();
        // Letting the splash delay pass after destroy must show no new dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void offlineShowsRetryWhoseButtonFetchesOnceConnected() throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Kept so the test can restore connectivity later.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        Activity splash = start();
        Dialog retry = retryDialog();
        View button = retry.findViewById(R.id.button_try_again);

        // Still offline, so the click leaves the dialog up.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(retry.isShowing());

        shadowOf(manager).setActiveNetworkInfo(network);
        // With the network back, the same button leads on to home.
        button.performClick();
        assertEquals(HomeActivity.class.getName(),
                nextScreen(splash).getComponent().getClassName());
    }
}
