/*
 * Tests NewsActivity against the served sample news: the list fills from the server, the title
 * comes from the menu or a default, an item without a title brings the retry dialog, leaving stops
 * Volley's request threads, and back either finishes the screen or restarts at the splash. open
 * stores a config before building the activity, and every test here stores one.
 */
package br.com.cymeto.radio.wtcgoiania.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.cymeto.radio.wtcgoiania.AppTestBase;
import br.com.cymeto.radio.wtcgoiania.R;
import br.com.cymeto.radio.wtcgoiania.database.tasks.ConfigTask;
import br.com.cymeto.radio.wtcgoiania.enums.Method;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NewsActivityTest extends AppTestBase {

    private NewsActivity open(Intent intent) throws Exception {
        run(new ConfigTask(database), Method.INSERT, config("", false));
        return Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheMenusTitleAndTheServersNews() throws Exception {
        NewsActivity news = open(new Intent().putExtra("cmenu", menu("news", "Notícias", "", true)));
        RecyclerView list = news.findViewById(R.id.rv_news);
        // Waits for the asynchronous load. Waiting for at least three and then asserting exactly
        // three also catches extra items.
        waitUntil(() -> list.getAdapter().getItemCount() >= 3);

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Notícias", news.getSupportActionBar().getTitle());
        TextView title = list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.text_news_title);
        assertEquals("Nova programação", title.getText().toString());
    }

    /**
     * Counts live Volley dispatcher threads across the whole JVM. Other tests may leave some
     * behind, so the test compares against a count taken beforehand rather than zero.
     */
    private static long requestThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof NetworkDispatcher && thread.isAlive()).count();
    }

    @Test
    public void leavingStopsTheRequestThreads() throws Exception {
        long before = requestThreads();
        run(new ConfigTask(database), Method.INSERT, config("", false));
        ActivityController<NewsActivity> news = Robolectric.buildActivity(NewsActivity.class).setup();
        RecyclerView list = news.get().findViewById(R.id.rv_news);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        news.pause().stop().destroy();
        // Destroying the activity must bring the count back to its starting value.
        waitUntil(() -> requestThreads() == before);
    }

    @Test
    public void aNewsWithoutTitleBringsTheRetryDialog() throws Exception {
        // The only item lacks an ntitle field.
        serveSampleWith("news.json", "[{\"nid\": \"1\", \"nimg\": \"\", \"nbody\": \"b\"}]");
        NewsActivity news = open(new Intent());
        assertTrue(retryDialog().isShowing());

        // With no cmenu extra the title falls back to Notificações, and the list stays empty.
        assertEquals("Notificações", news.getSupportActionBar().getTitle());
        assertEquals(0, ((RecyclerView) news.findViewById(R.id.rv_news)).getAdapter().getItemCount());
    }

    @Test
    public void backReturnsWithDefaultBehaviorElseRestartsAtTheSplash() throws Exception {
        // default_behavior marks an activity opened from home, and back then just finishes it.
        NewsActivity fromHome = open(new Intent().putExtra("default_behavior", true));
        fromHome.onBackPressed();
        assertTrue(fromHome.isFinishing());

        NewsActivity fromPush = open(new Intent());
        fromPush.onBackPressed();
        Intent splash = shadowOf(fromPush).getNextStartedActivity();
        assertNotNull(splash);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Exactly these two flags, so the splash starts in a new, cleared task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                splash.getFlags());
    }
}
