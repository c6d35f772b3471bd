/*
 * Plain holder for one news item; NewsRVAdapter shows ntitle and nbody, and loads nimg unless it
 * is empty.
 */
package br.com.cymeto.radio.wtcgoiania.model;

/**
 * One item of the news feed.
 */
public class News {

    public String nid;
    public String nimg;
    public String ntitle;
    public String nbody;

    public News(String nid, String nimg, String ntitle, String nbody) {
        this.nid = nid;
        this.nimg = nimg;
        this.ntitle = ntitle;
        this.nbody = nbody;
    }
}
