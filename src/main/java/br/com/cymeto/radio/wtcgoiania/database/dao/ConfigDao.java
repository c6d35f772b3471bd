/*
 * Room queries on the config table; getFirst gives the row with the lowest id, or null when the
 * table is empty, and update matches the row by id.
 */
package br.com.cymeto.radio.wtcgoiania.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import br.com.cymeto.radio.wtcgoiania.database.entities.Config;

import java.util.List;

@Dao
public interface ConfigDao {

    @Query("SELECT * FROM config ORDER BY id LIMIT 1")
    Config getFirst();

    @Query("SELECT * FROM config ORDER BY id")
    List<Config> getAll();

    @Insert
    void insert(Config config);

    @Update
    void update(Config config);
}
