/*
 * Sets up a shared fixture for app tests under Robolectric, and each test gets a fresh database, a
 * bound StreamingService and a ContentServer whose URL is published in the radio.server system
 * property. Subclasses can swap what is served with serve or serveSampleWith, and each call stops
 * the previous server first, so only one server runs at a time. waitUntil and run step the main
 * looper, so that posted work and task callbacks run before a test checks them. config and menu
 * build entities whose URLs point at the current server.
 */
package br.com.cymeto.radio.wtcgoiania;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;

import br.com.cymeto.radio.wtcgoiania.database.Database;
import br.com.cymeto.radio.wtcgoiania.database.entities.Cmenu;
import br.com.cymeto.radio.wtcgoiania.database.entities.Config;
import br.com.cymeto.radio.wtcgoiania.services.StreamingService;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test: a new database, StreamingService bound, and the content server on loopback with the sample data, the app
 * pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = AndroidHost.ShadowTransportControls.class)
public abstract class AppTestBase {

    /**
     * JUnit deletes these folders after each test, so copies made by serveSampleWith or by
     * subclasses never outlive it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected Database database;
    protected ContentServer server;
    /** Bound as Android binds it; held so that its binder stays alive. */
    protected ServiceController<StreamingService> streaming;

    @Before
    public void setUpApp() throws IOException {
        // Nulls the static INSTANCE before getAppDatabase runs, so no data from an earlier test's
        // database carries into this one.
        ReflectionHelpers.setStaticField(Database.class, "INSTANCE", null);
        app = RuntimeEnvironment.getApplication();
        database = Database.getAppDatabase(app);
        streaming = AndroidHost.bindStreamingService(app);
        // The server must exist before any test runs, because tearDownApp calls server.stop
        // without a null check.
        serve(new File("stubs/data"));
    }

    @After
    public void tearDownApp() {
        server.stop();
        streaming.destroy();
    }

    /**
     * Stops the running server if there is one, then starts a new one on dataDir and repoints
     * radio.server at its URL, so later requests from the app reach the new data.
     */
    protected void serve(File dataDir) throws IOException {
        if (server != null) {
            server.stop();
        }
        server = new ContentServer(dataDir, 0);
        System.setProperty("radio.server", server.getUrl());
    }

    /** Serves the sample data with one file of it replaced. */
    protected void serveSampleWith(String name, String text) throws IOException {
        File dir = folder.newFolder();
        // Copies every sample file and then writes the named one over its copy, so the replacement
        // wins whatever order listFiles returns. A name not in the sample is simply added.
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
        serve(dir);
    }

    protected static String sample(String name) throws IOException {
        return new String(Files.readAllBytes(new File("stubs/data", name).toPath()), "UTF-8");
    }

    /** Runs the main looper, its clock, and the app's threads until done. */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Each round idles ten milliseconds of shadow time so that delayed posts fire, then checks
        // the condition, then sleeps ten real milliseconds so background threads can move on. The
        // condition is only checked after an idle, so even a condition that is already true costs
        // one round.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws AssertionError, which ends the loop once ten seconds have passed.
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the retry dialog that the screens show, and gives it. */
    protected static Dialog retryDialog() throws InterruptedException {
        // The button is checked as well, so a different dialog shown last does not end the wait.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_try_again) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Runs a database task of the app and gives its result. */
    protected static Object run(AsyncTask<Object, Void, Object> task, Object... params)
            throws Exception {
        // get blocks for up to ten seconds for doInBackground's value. Idling the main looper
        // afterwards delivers onPostExecute, so any callback has run before the result is
        // returned.
        Object result = task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * The positional values must follow the Config constructor's order. Tests rely on the stream
     * URL, the title Avisos and the two page.html URLs built from the current server.
     */
    protected Config config(String cpghome, boolean playOnStart) {
        String url = server.getUrl();
        return new Config(url + "stream.mp3", "", "", "", "", "#FFFFFF", "", "",
                "rgba(0,87,155,1)", "", "", 9.0, "", "", "", "", "", "Avisos", url + "page.html",
                "", true, "", "", playOnStart, "", "", "", "", "", cpghome, "",
                url + "page.html?home");
    }

    /**
     * Only type, name, URL and visibility vary, and the remaining fields are fixed.
     */
    protected static Cmenu menu(String mtype, String mname, String murl, boolean visible) {
        return new Cmenu(mtype, "", mname, murl, "", 1.0, 0, "#00579B", 0, "", visible, "", "",
                "", "weblink");
    }
}
