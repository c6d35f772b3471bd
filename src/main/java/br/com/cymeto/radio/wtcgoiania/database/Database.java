/*
 * Room database holding the config and cmenu tables, built once per process and shared.
 */
package br.com.cymeto.radio.wtcgoiania.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import br.com.cymeto.radio.wtcgoiania.database.dao.CmenuDao;
import br.com.cymeto.radio.wtcgoiania.database.dao.ConfigDao;
import br.com.cymeto.radio.wtcgoiania.database.entities.Cmenu;
import br.com.cymeto.radio.wtcgoiania.database.entities.Config;

/**
 * The local store of the last configs and their menus.
 */
@androidx.room.Database(entities = {Config.class, Cmenu.class}, version = 1, exportSchema = false)
public abstract class Database extends RoomDatabase {

    private static Database INSTANCE;

    public abstract ConfigDao configDao();

    public abstract CmenuDao cmenuDao();

    // Synchronized so that first calls from different threads build a single instance; the
    // application context keeps the instance from holding on to an activity. Tests clear INSTANCE
    // to get a fresh one.
    public static synchronized Database getAppDatabase(Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), Database.class,
                    "radio-database").build();
        }
        return INSTANCE;
    }
}
