/*
 * Runs the whole app headless instead of testing it. It starts a content server over stubs/data
 * and publishes its URL in the radio.server property. It then binds the streaming service and
 * launches the launcher activity. After that it pumps the main looper until three seconds pass
 * with no new activity start. Each explicit intent is followed by launching its activity. Implicit
 * intents are only reported. The server and the service are torn down only after the last screen
 * has been printed.
 */
package br.com.cymeto.radio.wtcgoiania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.cymeto.radio.wtcgoiania.services.StreamingService;

import contentserver.ContentServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: `mvn test -Dtest=StartApp`. It serves stubs/data on 127.0.0.1, points
 * the app at it and, under Robolectric, does Android's part: it launches the activity that the
 * manifest names as launcher, runs the loopers, creates each activity that the app starts, and
 * prints each screen that it reached once the app rests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.ShadowTransportControls.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/data"), 0);
        // The property is set before the service is bound and before any activity is launched, so
        // code reading it during startup sees this server's address.
        System.setProperty("radio.server", server.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        // The controller is kept so the service can be destroyed after the loop, before the server
        // it streams from is stopped.
        ServiceController<StreamingService> streaming = AndroidHost.bindStreamingService(app);

        Activity screen = AndroidHost.launch(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Quiet window: every popped intent resets quietSince, so the loop ends 3000 ms after the
        // last start. For example, a start at 1200 ms keeps it running until about 4200 ms.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            // Advancing the paused main looper's clock by 100 ms runs delayed posts such as
            // timers. The short real sleep gives background threads time to finish their work
            // between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // One intent is popped per pass, so several starts queued together are handled on
            // consecutive passes.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                continue;
            }
            quietSince = System.currentTimeMillis();
            // Intents without a component, such as a link sent to a browser, cannot be launched
            // here. They still reset the quiet window.
            if (next.getComponent() == null) {
                System.out.println("== opens outside: " + next);
            } else {
                // The screen being left is printed before it is replaced, and the last one is
                // printed after the loop, so each reached screen is printed once.
                print(screen);
                screen = AndroidHost.launch(next);
            }
        }
        print(screen);
        streaming.destroy();
        server.stop();
    }

    private static void print(Activity activity) {
        // An AppCompat screen with a support action bar holds its title there rather than in the
        // activity title.
        CharSequence title = activity instanceof AppCompatActivity
                && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle()
                : activity.getTitle();
        System.out.println("== " + activity.getClass().getSimpleName() + ", title: " + title);
        print(activity.getWindow().getDecorView());
        // getLatestDialog is the most recent dialog overall, not necessarily this activity's, so
        // it is printed only while still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // Hidden or gone views are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("   page " + ((WebView) view).getUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
