package com.pelnevik.alturario.Event;

import com.pelnevik.alturario.model.Dolar;

/**
 * Posted by Ok.getDolar with the exchange rate read from the server.
 */
public class DolarGetEvent {
    /**
     * Never null here: Ok.getDolar posts only a rate that parsed to a non-null value.
     */
    public final Dolar rate;

    public DolarGetEvent(Dolar rate) {
        this.rate = rate;
    }
}
