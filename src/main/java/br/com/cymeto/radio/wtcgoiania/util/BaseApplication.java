package br.com.cymeto.radio.wtcgoiania.util;

import android.app.Application;

import br.com.cymeto.radio.wtcgoiania.database.entities.Config;

/**
 * The application; it keeps the config that the splash fetched last.
 */
public class BaseApplication extends Application {

    private Config config;

    public void setConfig(Config config) {
        this.config = config;
    }
}
