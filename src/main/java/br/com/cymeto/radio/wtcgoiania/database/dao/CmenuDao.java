/*
 * Room queries on the cmenu table: all rows in id order, single inserts, and deletion of every
 * row.
 */
package br.com.cymeto.radio.wtcgoiania.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import br.com.cymeto.radio.wtcgoiania.database.entities.Cmenu;

import java.util.List;

@Dao
public interface CmenuDao {

    @Query("SELECT * FROM cmenu ORDER BY id")
    List<Cmenu> getAll();

    @Insert
    void insert(Cmenu cmenu);

    @Query("DELETE FROM cmenu")
    void deleteAll();
}
