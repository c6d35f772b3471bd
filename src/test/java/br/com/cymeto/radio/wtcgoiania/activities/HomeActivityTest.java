/*
 * Tests the home screen. It checks that the menu list shows only visible menus and opens each by
 * its type. It checks that the play button starts and stops the stream and flips its label, and
 * that play-on-start begins playback once the controller connects. A last case checks that the
 * video home screen loads its configured page. home() builds the activity with a config extra
 * whose second argument is the play-on-start flag.
 */
package br.com.cymeto.radio.wtcgoiania.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import br.com.cymeto.radio.wtcgoiania.AppTestBase;
import br.com.cymeto.radio.wtcgoiania.R;
import br.com.cymeto.radio.wtcgoiania.database.entities.Cmenu;
import br.com.cymeto.radio.wtcgoiania.database.entities.Config;
import br.com.cymeto.radio.wtcgoiania.database.tasks.CmenuTask;
import br.com.cymeto.radio.wtcgoiania.enums.Method;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeActivityTest extends AppTestBase {

    private HomeActivity home(boolean playOnStart) {
        Intent intent = new Intent(app, HomeActivity.class)
                .putExtra("config", config("", playOnStart));
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private static int state(HomeActivity home) {
        return MediaControllerCompat.getMediaController(home).getPlaybackState().getState();
    }

    @Test
    public void listsTheVisibleMenusAndOpensEachByItsType() throws Exception {
        // Four menus are stored and the last is not visible, so the list must hold three. Their
        // positions follow insertion order.
        for (Cmenu cmenu : new Cmenu[] {
                menu("applink", "Programação", server.getUrl() + "page.html", true),
                menu("news", "Notícias", "", true),
                menu("weblink", "Site", "https://example.org/", true),
                menu("applink", "Oculto", "", false)}) {
            run(new CmenuTask(database), Method.INSERT, cmenu);
        }
        HomeActivity home = home(false);
        ListView list = home.findViewById(R.id.list_menus);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());

        // performItemClick takes (view, position, id); a null view is enough for the click
        // listener here.
        list.performItemClick(null, 0, 0);
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(AppLinkActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Programação", ((Cmenu) page.getSerializableExtra("cmenu")).mname);
        assertTrue(page.getSerializableExtra("config") instanceof Config);
        // An applink menu opens the page screen with the menu, the config and the default_behavior
        // flag, the extras AppLinkActivityTest's open() mimics.
        assertTrue(page.hasExtra("default_behavior"));

        list.performItemClick(null, 1, 1);
        assertEquals(NewsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        list.performItemClick(null, 2, 2);
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/", web.getDataString());
    }

    @Test
    public void playButtonPlaysAndStopsTheStream() throws Exception {
        HomeActivity home = home(false);
        Button button = home.findViewById(R.id.button_play);
        // The button is clicked only once a media controller is attached.
        waitUntil(() -> MediaControllerCompat.getMediaController(home) != null);

        button.performClick();
        // The playback state changes asynchronously, so the test polls it before checking that the
        // label switched to the stop text.
        waitUntil(() -> state(home) == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(home.getString(R.string.stop), button.getText());

        button.performClick();
        waitUntil(() -> state(home) == PlaybackStateCompat.STATE_STOPPED);
        assertEquals(home.getString(R.string.play), button.getText());
    }

    @Test
    public void playOnStartPlaysOnceConnected() throws Exception {
        HomeActivity home = home(true);
        // The controller may not be attached yet when the activity is set up, so both conditions
        // are polled together.
        waitUntil(() -> MediaControllerCompat.getMediaController(home) != null
                && state(home) == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void videoHomeLoadsItsPage() {
        // The first argument of config sets cpghome; "video" selects the web view home.
        Config config = config("video", false);
        WebViewActivity video = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("config", config)).setup().get();
        WebView webView = video.findViewById(R.id.web_view);
        // The home link is loaded as is, with no user token appended, unlike the page screen.
        assertEquals(config.cpghomelink, shadowOf(webView).getLastLoadedUrl());
    }
}
