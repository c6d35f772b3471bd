/*
 * Stands in for the system side of media playback under Robolectric. bindStreamingService creates
 * StreamingService, registers its binder for the media browser intent so an activity's
 * MediaBrowserCompat connects to it, and stores its session in a static field; launch starts an
 * activity from an intent. The shadow routes the controller's transport calls into that stored
 * session's callback, so bindStreamingService must run before any transport call.
 */
package br.com.cymeto.radio.wtcgoiania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import br.com.cymeto.radio.wtcgoiania.services.StreamingService;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part that Robolectric leaves out, for the start and the tests: it binds
 * StreamingService, plays any stream, starts an activity from an intent, and its shadow carries
 * the transport controls to the media session as system_server does.
 */
public final class AndroidHost {

    /**
     * Shared by every ShadowTransportControls call; each bind replaces it.
     */
    private static MediaSessionCompat session;

    /** Keep the returned controller referenced: the binder holds the service weakly. */
    public static ServiceController<StreamingService> bindStreamingService(Application app) {
        // Gives every data source media info, which the shadow player needs before it accepts a
        // source; the arguments are duration and preparation delay in milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 100));
        ServiceController<StreamingService> service =
                Robolectric.buildService(StreamingService.class).create();
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, StreamingService.class));
        // Any bindService with this intent now receives the service's binder directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.get().onBind(intent));
        // Read by field name, so the service's session must stay in a field called mSession.
        session = ReflectionHelpers.getField(service.get(), "mSession");
        return service;
    }

    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The intent needs an explicit component; setup takes the activity through create, start
        // and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Shadows the framework controls that MediaControllerCompat wraps, so HomeActivity's
     * prepareFromUri, play and stop end up here.
     */
    @Implements(MediaController.TransportControls.class)
    public static class ShadowTransportControls {

        @Implementation
        protected void prepareFromUri(Uri uri, Bundle extras) throws Exception {
            call("onPrepareFromUri", uri, extras);
        }

        @Implementation
        protected void play() throws Exception {
            call("onPlay");
        }

        @Implementation
        protected void stop() throws Exception {
            call("onStop");
        }

        private static void call(String name, Object... args) throws Exception {
            Object stub = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
            // The stub's methods take the calling package, pid and uid first, followed by the
            // call's own arguments.
            Object[] all = new Object[args.length + 3];
            all[0] = RuntimeEnvironment.getApplication().getPackageName();
            all[1] = Process.myPid();
            all[2] = Process.myUid();
            System.arraycopy(args, 0, all, 3, args.length);
            for (Method method : stub.getClass().getMethods()) {
                // Every public method with this name and parameter count is invoked; if none
                // matches, the call has no effect.
                if (method.getName().equals(name) && method.getParameterCount() == all.length) {
                    method.invoke(stub, all);
                }
            }
        }
    }
}
