package com.pelnevik.alturario;

import java.util.Hashtable;
import java.util.List;

/**
 * One wind source: where to get a session (urlGet), where to post (urlPost) with which form
 * params, the views its result is shown in, and the runnable that polls it again. cookiesHeader
 * and headers are sent with the post when set.
 */
public abstract class WindCommand {
    public String urlGet;
    public String urlPost;
    public String params;
    public WindInfoView infoView;
    public WindInfoView infoView2;
    public Runnable runnable;
    public List<String> cookiesHeader;
    /**
     * Hashtable rejects null keys and values.
     */
    public Hashtable<String, String> headers;

    /**
     * Package-private, so only classes in this package can subclass. cookiesHeader and headers
     * start null, meaning nothing extra is sent.
     */
    WindCommand(String urlGet, String urlPost, String params, WindInfoView infoView) {
        this.urlGet = urlGet;
        this.urlPost = urlPost;
        this.params = params;
        this.infoView = infoView;
    }

    /**
     * Turns the source's answer into display fields; the meaning of each slot is the subclass's.
     */
    public abstract String[] parseJson(String json);
}
