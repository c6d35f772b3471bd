/*
 * Runs the home screen: a play/stop button and the list of stored menus, both driving
 * StreamingService through a MediaBrowserCompat connection. onCreate reads the Config from the
 * launching intent, colours the bars and loads the visible menus off the main thread. The browser
 * connects in onStart; onConnected installs a controller on the activity, which every later
 * playback call looks up, and may start the stream once. Starting always sends config.str with
 * prepareFromUri and then play, and the button label follows the session's state through a
 * controller callback.
 */
package br.com.cymeto.radio.wtcgoiania.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.cymeto.radio.wtcgoiania.R;
import br.com.cymeto.radio.wtcgoiania.database.Database;
import br.com.cymeto.radio.wtcgoiania.database.entities.Cmenu;
import br.com.cymeto.radio.wtcgoiania.database.entities.Config;
import br.com.cymeto.radio.wtcgoiania.database.tasks.CmenuTask;
import br.com.cymeto.radio.wtcgoiania.enums.Method;
import br.com.cymeto.radio.wtcgoiania.interfaces.CallbackTask;
import br.com.cymeto.radio.wtcgoiania.services.StreamingService;
import br.com.cymeto.radio.wtcgoiania.util.Util;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the play/stop control of the radio and the stored visible menus.
 */
public class HomeActivity extends AppCompatActivity {

    private Config config;
    /**
     * Holds only the visible menus, in the same order as the names handed to the list adapter, so
     * a clicked row's position indexes it directly.
     */
    private final List<Cmenu> menus = new ArrayList<>();
    private Button buttonPlay;
    private MediaBrowserCompat mMediaBrowser;
    /**
     * Set on the first automatic start, so reconnecting after onStop and onStart does not start
     * the stream again for this activity instance.
     */
    private boolean autoPlayDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The launching intent must carry a Config under "config": it is dereferenced right away
        // for the bar colours.
        config = (Config) getIntent().getSerializableExtra("config");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.setBackgroundColor(Util.getColor(config.ccornav));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Util.getColor(config.ccornav));

        buttonPlay = findViewById(R.id.button_play);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the session's state, not on the label; before the controller is
                // connected, isPlaying is false and prepareAndPlay returns, so a tap does nothing.
                if (isPlaying()) {
                    MediaControllerCompat.getMediaController(HomeActivity.this)
                            .getTransportControls().stop();
                } else {
                    prepareAndPlay();
                }
            }
        });

        final ListView listMenus = findViewById(R.id.list_menus);
        listMenus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMenu(menus.get(position));
            }
        });
        // The task runs the GET_ALL query off the main thread and hands its List<Cmenu>, in id
        // order, to onResult on the main thread; this is the only place rows enter menus.
        new CmenuTask(Database.getAppDatabase(getApplicationContext())).setCallback(new CallbackTask() {
            @Override
            public void onResult(Object object) {
                List<String> names = new ArrayList<>();
                for (Cmenu cmenu : (List<Cmenu>) object) {
                    if (cmenu.mvisible) {
                        menus.add(cmenu);
                        names.add(cmenu.mname);
                    }
                }
                listMenus.setAdapter(new ArrayAdapter<>(HomeActivity.this,
                        android.R.layout.simple_list_item_1, names));
            }
        }).execute(Method.GET_ALL);

        mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, StreamingService.class), mConnectionCallback, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        mMediaBrowser.connect();
    }

    @Override
    public void onStop() {
        // The controller is null when onConnected never installed one, for example when the screen
        // stops before the connection completes or building the controller failed.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            // Unregistered before disconnecting, so the old controller no longer updates the
            // button; onConnected registers on a new one next time.
            controller.unregisterCallback(mControllerCallback);
        }
        mMediaBrowser.disconnect();
        super.onStop();
    }

    private void openMenu(Cmenu cmenu) {
        // Dispatches on mtype: "weblink" opens murl with whatever app handles ACTION_VIEW, "radio"
        // starts the stream unless it is playing, "applink" and "news" open their screen with the
        // menu and config, and any other type does nothing.
        if (cmenu.mtype.equals("weblink")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cmenu.murl)));
        } else if (cmenu.mtype.equals("radio")) {
            if (!isPlaying()) {
                prepareAndPlay();
            }
        } else if (cmenu.mtype.equals("applink") || cmenu.mtype.equals("news")) {
            Intent intent = new Intent(this, cmenu.mtype.equals("news")
                    ? NewsActivity.class : AppLinkActivity.class);
            intent.putExtra("cmenu", cmenu);
            intent.putExtra("config", config);
            // back returns here
            intent.putExtra("default_behavior", true);
            startActivity(intent);
        }
    }

    private boolean isPlaying() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        // Buffering or connecting count as not playing, so a tap during either prepares the stream
        // again from the start.
        return controller != null
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    private void prepareAndPlay() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller == null) {
            return;
        }
        // prepareFromUri must come first: the service creates its player there, and a play with no
        // player is ignored. If preparation has not finished when play arrives, the session
        // reports BUFFERING and then PLAYING once it does.
        controller.getTransportControls().prepareFromUri(Uri.parse(config.str), null);
        controller.getTransportControls().play();
    }

    private void showState(PlaybackStateCompat state) {
        boolean playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
        buttonPlay.setText(playing ? R.string.stop : R.string.play);
    }

    private final MediaControllerCompat.Callback mControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    showState(state);
                }
            };

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    MediaControllerCompat controller;
                    try {
                        // The session token is only valid after connection; if building the
                        // controller fails, none is installed and the button keeps the text it
                        // had.
                        controller = new MediaControllerCompat(HomeActivity.this,
                                mMediaBrowser.getSessionToken());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Installing it makes getMediaController(this) return it, which isPlaying,
                    // prepareAndPlay and onStop depend on.
                    MediaControllerCompat.setMediaController(HomeActivity.this, controller);
                    controller.registerCallback(mControllerCallback);
                    // The callback fires only on later changes, so the current state is shown now.
                    showState(controller.getPlaybackState());
                    // Starts automatically at most once per activity instance, and not when the
                    // session already plays.
                    if (config.cplayonstart && !autoPlayDone) {
                        autoPlayDone = true;
                        if (!isPlaying()) {
                            prepareAndPlay();
                        }
                    }
                }
            };
}
