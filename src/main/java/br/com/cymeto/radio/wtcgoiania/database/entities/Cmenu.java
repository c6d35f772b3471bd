/*
 * Room row of the cmenu table and Serializable intent extra for one menu; HomeActivity reads
 * mtype, murl, mname and mvisible, and passes the whole object to the screen it opens.
 */
package br.com.cymeto.radio.wtcgoiania.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A menu of the remote config: what it opens (mtype, murl) and its optional toolbar action
 * (mvname, mvicon, mvurl, mvtype).
 */
@Entity(tableName = "cmenu")
public class Cmenu implements Serializable {

    /**
     * Left 0 by the constructor, so Room assigns it on insert; CmenuDao lists rows by it.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    /**
     * HomeActivity acts on "weblink", "radio", "applink" and "news"; other values open nothing.
     */
    public String mtype;
    public String micon;
    public String mname;
    public String murl;
    public String mdesc;
    public double mtam;
    public int mfeatured;
    public String mcor;
    public int mastop;
    public String mviewcolor;
    /**
     * False keeps the row stored but out of HomeActivity's list.
     */
    public boolean mvisible;
    public String mvname;
    public String mvicon;
    public String mvurl;
    public String mvtype;

    public Cmenu(String mtype, String micon, String mname, String murl, String mdesc, double mtam,
                 int mfeatured, String mcor, int mastop, String mviewcolor, boolean mvisible,
                 String mvname, String mvicon, String mvurl, String mvtype) {
        this.mtype = mtype;
        this.micon = micon;
        this.mname = mname;
        this.murl = murl;
        this.mdesc = mdesc;
        this.mtam = mtam;
        this.mfeatured = mfeatured;
        this.mcor = mcor;
        this.mastop = mastop;
        this.mviewcolor = mviewcolor;
        this.mvisible = mvisible;
        this.mvname = mvname;
        this.mvicon = mvicon;
        this.mvurl = mvurl;
        this.mvtype = mvtype;
    }
}
