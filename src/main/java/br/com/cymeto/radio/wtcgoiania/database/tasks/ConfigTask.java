package br.com.cymeto.radio.wtcgoiania.database.tasks;

import br.com.cymeto.radio.wtcgoiania.database.Database;
import br.com.cymeto.radio.wtcgoiania.database.entities.Config;
import br.com.cymeto.radio.wtcgoiania.enums.Method;

/**
 * A Method on the stored configs off the main thread: GET gives the first row or null,
 * GET_ALL the list; INSERT and UPDATE take the Config as second parameter.
 */
public class ConfigTask extends DatabaseTask {

    public ConfigTask(Database database) {
        super(database);
    }

    @Override
    protected Object doInBackground(Object... params) {
        switch ((Method) params[0]) {
            case GET:
                return database.configDao().getFirst();
            case GET_ALL:
                return database.configDao().getAll();
            case INSERT:
                database.configDao().insert((Config) params[1]);
                break;
            case UPDATE:
                database.configDao().update((Config) params[1]);
                break;
            default:
                break;
        }
        return null;
    }
}
