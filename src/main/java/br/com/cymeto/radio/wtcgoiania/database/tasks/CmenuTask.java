package br.com.cymeto.radio.wtcgoiania.database.tasks;

import br.com.cymeto.radio.wtcgoiania.database.Database;
import br.com.cymeto.radio.wtcgoiania.database.entities.Cmenu;
import br.com.cymeto.radio.wtcgoiania.enums.Method;

/**
 * A Method on the stored menus off the main thread: GET_ALL gives the list, DELETE removes
 * them all, INSERT takes the Cmenu as second parameter.
 */
public class CmenuTask extends DatabaseTask {

    public CmenuTask(Database database) {
        super(database);
    }

    @Override
    protected Object doInBackground(Object... params) {
        switch ((Method) params[0]) {
            case GET_ALL:
                return database.cmenuDao().getAll();
            case INSERT:
                database.cmenuDao().insert((Cmenu) params[1]);
                break;
            case DELETE:
                database.cmenuDao().deleteAll();
                break;
            default:
                break;
        }
        return null;
    }
}
