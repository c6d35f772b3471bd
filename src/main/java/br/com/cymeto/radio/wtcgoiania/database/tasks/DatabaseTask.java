package br.com.cymeto.radio.wtcgoiania.database.tasks;

import android.os.AsyncTask;

import br.com.cymeto.radio.wtcgoiania.database.Database;
import br.com.cymeto.radio.wtcgoiania.interfaces.CallbackTask;

/**
 * A Method run on the database off the main thread; its result goes to the callback on the main
 * thread.
 */
public abstract class DatabaseTask extends AsyncTask<Object, Void, Object> {

    protected final Database database;
    private CallbackTask callback;

    DatabaseTask(Database database) {
        this.database = database;
    }

    public DatabaseTask setCallback(CallbackTask callback) {
        this.callback = callback;
        return this;
    }

    @Override
    protected void onPostExecute(Object object) {
        if (callback != null) {
            callback.onResult(object);
        }
    }
}
