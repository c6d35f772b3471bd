/*
 * Room row of the config table and Serializable intent extra, carrying the remote settings from
 * screen to screen. Its fields are public and set once through the constructor, and Room maps each
 * field to a column of the same name.
 */
package br.com.cymeto.radio.wtcgoiania.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * The remote config: stream address, colours and the settings of the screens.
 */
@Entity(tableName = "config")
public class Config implements Serializable {

    /**
     * Left 0 by the constructor, so Room assigns a new key on insert; update finds the row by this
     * value.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    /**
     * The stream address; HomeActivity sends it to the service with prepareFromUri.
     */
    public String str;
    public String clogo;
    public String chamburgermenu;
    public String ccorvol;
    public String ccormenu;
    public String ccorbg;
    public String cbgimg;
    public String ccordest;
    /**
     * Parsed by Util.getColor, so it must be "rgba(...)" or "#rrggbb"; it colours the home app bar
     * and status bar.
     */
    public String ccornav;
    public String ccortop;
    public String ccorrds;
    /**
     * Boxed, so it may be null, unlike the primitive fields.
     */
    public Double ctamrds;
    public String cplay;
    public String cstop;
    public String cvol1;
    public String cvol2;
    public String ccontrol;
    public String cpntitle;
    public String cpnurl;
    public String cmbgimage;
    public boolean cmbtnvisible;
    public String sidemenustyle;
    public String sidemenupos;
    /**
     * When true, HomeActivity starts the stream once its session connects.
     */
    public boolean cplayonstart;
    public String cbapri;
    public String cbgpush;
    public String cver;
    public String cverlink;
    public String cvertxt;
    public String cpghome;
    public String cmbgvideo;
    /**
     * The page WebViewActivity loads.
     */
    public String cpghomelink;

    /**
     * Takes all fields in declaration order except id; most are Strings, so two swapped arguments
     * still compile, and callers such as the test helper must keep the order.
     */
    public Config(String str, String clogo, String chamburgermenu, String ccorvol, String ccormenu,
                  String ccorbg, String cbgimg, String ccordest, String ccornav, String ccortop,
                  String ccorrds, Double ctamrds, String cplay, String cstop, String cvol1,
                  String cvol2, String ccontrol, String cpntitle, String cpnurl, String cmbgimage,
                  boolean cmbtnvisible, String sidemenustyle, String sidemenupos,
                  boolean cplayonstart, String cbapri, String cbgpush, String cver,
                  String cverlink, String cvertxt, String cpghome, String cmbgvideo,
                  String cpghomelink) {
        this.str = str;
        this.clogo = clogo;
        this.chamburgermenu = chamburgermenu;
        this.ccorvol = ccorvol;
        this.ccormenu = ccormenu;
        this.ccorbg = ccorbg;
        this.cbgimg = cbgimg;
        this.ccordest = ccordest;
        this.ccornav = ccornav;
        this.ccortop = ccortop;
        this.ccorrds = ccorrds;
        this.ctamrds = ctamrds;
        this.cplay = cplay;
        this.cstop = cstop;
        this.cvol1 = cvol1;
        this.cvol2 = cvol2;
        this.ccontrol = ccontrol;
        this.cpntitle = cpntitle;
        this.cpnurl = cpnurl;
        this.cmbgimage = cmbgimage;
        this.cmbtnvisible = cmbtnvisible;
        this.sidemenustyle = sidemenustyle;
        this.sidemenupos = sidemenupos;
        this.cplayonstart = cplayonstart;
        this.cbapri = cbapri;
        this.cbgpush = cbgpush;
        this.cver = cver;
        this.cverlink = cverlink;
        this.cvertxt = cvertxt;
        this.cpghome = cpghome;
        this.cmbgvideo = cmbgvideo;
        this.cpghomelink = cpghomelink;
    }
}
