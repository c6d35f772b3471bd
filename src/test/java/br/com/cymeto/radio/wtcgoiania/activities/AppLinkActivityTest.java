/*
 * Tests AppLinkActivity, the web page screen: which URL it loads with usertoken appended, where
 * links open, how epub links are downloaded into the cache and handed to the reader, what the
 * toolbar action does for each menu type, full-screen video, and the calls the page makes into the
 * activity for radio, volume, share and dismiss. Most tests open the screen as home does, through
 * fromHome, and then call the web view's clients directly through Robolectric shadows. After calls
 * that act on the main thread, the tests idle the main looper before checking their effects.
 */
package br.com.cymeto.radio.wtcgoiania.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import br.com.cymeto.radio.wtcgoiania.AppTestBase;
import br.com.cymeto.radio.wtcgoiania.R;
import br.com.cymeto.radio.wtcgoiania.database.entities.Cmenu;
import br.com.cymeto.radio.wtcgoiania.database.tasks.ConfigTask;
import br.com.cymeto.radio.wtcgoiania.enums.Method;

import com.folioreader.FolioReader;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AppLinkActivityTest extends AppTestBase {

    /**
     * Every URL the page loads is expected to end with this token as the usertoken parameter.
     */
    private final String token = FirebaseInstanceId.getInstance().getToken();

    /** As the home opens it: with the config and default_behavior. */
    private Intent fromHome(Cmenu cmenu) {
        // When cmenu is null the extra is left out entirely, so the activity sees no menu at all.
        Intent intent = new Intent().putExtra("config", config("", false))
                .putExtra("default_behavior", true);
        if (cmenu != null) {
            intent.putExtra("cmenu", cmenu);
        }
        return intent;
    }

    private AppLinkActivity open(Cmenu cmenu) {
        return Robolectric.buildActivity(AppLinkActivity.class, fromHome(cmenu)).setup().get();
    }

    /**
     * Builds the cache name the tests expect: the URL's MD5 digest read as an unsigned number in
     * hex, plus .epub, under cacheDir/ebooks. BigInteger drops leading zeros, so a digest whose
     * first byte is 0x0a gives 31 hex digits instead of 32.
     */
    private File cached(String url) throws Exception {
        return new File(app.getCacheDir(), "ebooks/" + new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(url.getBytes())).toString(16) + ".epub");
    }

    private static WebView webView(AppLinkActivity page) {
        return page.findViewById(R.id.web_view_app_link);
    }

    /** The page asks from its own thread, as a web view does. */
    private static boolean isRadioPlaying(AppLinkActivity page) throws Exception {
        // The call runs on a thread of its own while waitUntil keeps idling the main looper, so it
        // can complete even if it needs work done on the main thread.
        FutureTask<Boolean> answer = new FutureTask<>(page::isRadioPlaying);
        new Thread(answer).start();
        waitUntil(answer::isDone);
        return answer.get();
    }

    @Test
    public void menuPageLoadsTheMenusUrlWithTheToken() {
        // The menu URL already has a query, so the token is expected to be joined with an
        // ampersand rather than a question mark.
        AppLinkActivity page = open(menu("applink", "Programação", "https://example.org/p?a=1", true));
        assertEquals("Programação", page.getSupportActionBar().getTitle());
        assertEquals("https://example.org/p?a=1&usertoken=" + token,
                shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void withoutMenuOrConfigThePageIsTheStoredConfigs() throws Exception {
        // Stores a config so that the activity, started with no extras, has something to load.
        run(new ConfigTask(database), Method.INSERT, config("", false));
        AppLinkActivity page = Robolectric.buildActivity(AppLinkActivity.class).setup().get();
        // page.url is only set once the stored config comes back from the background task.
        waitUntil(() -> page.url != null);
        assertEquals("Avisos", page.getSupportActionBar().getTitle());
        assertEquals(server.getUrl() + "page.html?usertoken=" + token,
                shadowOf(webView(page)).getLastLoadedUrl());
        // Once the page load finishes, no loading dialog may still be showing.
        shadowOf(webView(page)).getWebViewClient().onPageFinished(webView(page), page.url);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void backWithNothingStoredRestartsAtTheSplash() throws Exception {
        AppLinkActivity page = Robolectric.buildActivity(AppLinkActivity.class).setup().get();
        // Waits for the lookup on the empty store to settle before pressing back.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        page.onBackPressed();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void extAndOtherSitesLinksOpenOutsideAndTheSitesOwnLinksInside() {
        AppLinkActivity page = open(null);
        WebViewClient client = shadowOf(webView(page)).getWebViewClient();

        // The __ext__ marker sends the link outside as ACTION_VIEW. The marker is stripped
        // together with its ampersand, so x=1&y=2 keep their order.
        client.shouldOverrideUrlLoading(webView(page), "https://example.org/a?x=1&__ext__=1&y=2");
        Intent outside = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/a?x=1&y=2", outside.getDataString());

        // A link to another host also opens outside, even without the marker.
        client.shouldOverrideUrlLoading(webView(page), "https://example.org/b");
        assertEquals("https://example.org/b", shadowOf(page).getNextStartedActivity().getDataString());

        // A link on the served site stays in the web view and starts no activity.
        client.shouldOverrideUrlLoading(webView(page), server.getUrl() + "b.html");
        assertEquals(server.getUrl() + "b.html", shadowOf(webView(page)).getLastLoadedUrl());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void epubLinkLandsInTheCacheUnderItsMd5AndOpensInTheReader() throws Exception {
        File data = folder.newFolder();
        byte[] book = "epub".getBytes("UTF-8");
        Files.write(new File(data, "book.epub").toPath(), book);
        serve(data);
        File cache = new File(app.getCacheDir(), "ebooks");
        cache.mkdirs();
        // A cached book last accessed 49 hours ago. The test expects opening a new book to delete
        // it, so the age cutoff is at most 49 hours.
        File stale = new File(cache, "stale.epub");
        Files.write(stale.toPath(), book);
        Files.setAttribute(stale.toPath(), "lastAccessTime",
                FileTime.fromMillis(System.currentTimeMillis() - 49 * 3600_000L));
        AppLinkActivity page = open(null);
        String url = server.getUrl() + "book.epub";

        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), url);
        File cached = cached(url);
        // Evaluating onAppReady(); marks the end of the download handling. By then the reader must
        // hold the cached path and the file must hold the served bytes.
        waitUntil(() -> "onAppReady();".equals(shadowOf(webView(page)).getLastEvaluatedJavascript()));
        assertEquals(cached.getPath(), FolioReader.get().getOpenedBook());
        assertArrayEquals(book, Files.readAllBytes(cached.toPath()));
        assertFalse(stale.exists());
    }

    @Test
    public void aDownloadCutShortLeavesNoBookInTheCache() throws Exception {
        // A loopback listener with a backlog of one, serving a single connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // announces a 256-byte chunk, sends four bytes of it and hangs up
            new Thread(() -> {
                try (Socket client = listener.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Skips the request headers up to the blank line that ends them.
                    while (!request.readLine().isEmpty()) { }
                    // The socket closes when the try block ends, so the body stops after four of
                    // the promised bytes.
                    client.getOutputStream().write(
                            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\nepub".getBytes());
                } catch (IOException ignored) { }
            }).start();
            AppLinkActivity page = open(null);
            String url = "http://127.0.0.1:" + listener.getLocalPort() + "/book.epub";

            shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), url);
            waitUntil(() -> "onAppReady();".equals(shadowOf(webView(page)).getLastEvaluatedJavascript()));
            // A partial download must not remain in the cache under the URL's MD5 name.
            assertFalse(cached(url).exists());
        }
    }

    @Test
    public void toolbarActionActsByItsType() {
        Cmenu cmenu = menu("applink", "Programação", "https://example.org/p", true);
        cmenu.mvname = "Site";
        cmenu.mvicon = server.getUrl() + "news.png";
        cmenu.mvurl = "https://example.org/v";
        String expected = "https://example.org/v?usertoken=" + token;
        // One menu object is reused, and each type opens a new activity with the changed mvtype.
        for (String type : new String[] {"applink", "weblink", "radio"}) {
            cmenu.mvtype = type;
            AppLinkActivity page = open(cmenu);
            // The toolbar action is expected as item id 1, titled with mvname.
            MenuItem item = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(1);
            assertEquals("Site", item.getTitle());
            page.onOptionsItemSelected(item);
            if (type.equals("applink")) {
                assertEquals(expected, shadowOf(webView(page)).getLastLoadedUrl());
            } else if (type.equals("weblink")) {
                assertEquals(expected, shadowOf(page).getNextStartedActivity().getDataString());
            } else {
                // For the radio type the page finishes itself instead of loading anything.
                assertTrue(page.isFinishing());
            }
        }
    }

    @Test
    public void fullScreenVideoShowsAndHidesOverThePage() {
        AppLinkActivity page = open(null);
        WebChromeClient chrome = shadowOf(webView(page)).getWebChromeClient();
        View video = new View(page);
        // An array, so that the lambda can record that the hide callback ran.
        boolean[] hidden = new boolean[1];

        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // The shown view hangs from the decor view. On hide it is detached and the callback fires.
        assertEquals(page.getWindow().getDecorView(), video.getParent());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
    }

    @Test
    public void radioCallsBeforeTheServiceConnectsAreIgnored() throws Exception {
        // Only create runs, so the service is not yet connected when the radio calls arrive, and
        // both calls must leave the radio stopped.
        AppLinkActivity page = Robolectric.buildActivity(AppLinkActivity.class, fromHome(null))
                .create().get();
        page.playRadio();
        page.pauseRadio();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(isRadioPlaying(page));
    }

    @Test
    public void pageBridgeDrivesTheRadioTheVolumeAndThePage() throws Exception {
        AppLinkActivity page = open(null);
        // A media controller on the page means the service connection is up, and only then can
        // play take effect.
        waitUntil(() -> MediaControllerCompat.getMediaController(page) != null);
        page.playRadio();
        waitUntil(() -> {
            try {
                return isRadioPlaying(page);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        page.pauseRadio();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(isRadioPlaying(page));

        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The value is a percentage of the stream maximum, using integer division, so 50 with a
        // maximum of 15 gives 7. 150 is capped at the maximum.
        page.setRadioVolume(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        page.setRadioVolume(150);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Decreasing by more than the maximum stops at zero, and increasing by 3 then gives 3.
        // These steps are stream units, not percentages.
        page.decRadioVolume(max + 5);
        page.incRadioVolume(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Sharing wraps the text in a chooser intent, and dismiss finishes the page.
        page.shareText("Ouça a rádio");
        page.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Ouça a rádio", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(page.isFinishing());
    }
}
