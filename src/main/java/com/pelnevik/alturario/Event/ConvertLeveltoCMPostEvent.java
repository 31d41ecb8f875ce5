package com.pelnevik.alturario.Event;

/**
 * Asks DiqueStationFragment (a sticky subscriber) to convert the stored alarm arrow positions
 * (screen Y, in pixels) to centimetres once its river view can convert, and to post them with the
 * notification token. dif is the level offset in cm.
 */
public class ConvertLeveltoCMPostEvent {
    public final String token;
    /**
     * These are Y positions in screen pixels, not cm; the subscriber converts them with its river
     * view.
     */
    public final float levely;
    public final float lowlevely;
    public final int dif;

    public ConvertLeveltoCMPostEvent(String token, float levely, float lowlevely, int dif) {
        this.token = token;
        this.levely = levely;
        this.lowlevely = lowlevely;
        this.dif = dif;
    }
}
