package com.pelnevik.alturario.Event;

import com.pelnevik.alturario.model.WindResponse;

/**
 * Posted by Ok.postWindCommand with the parsed wind of the local source.
 */
public class WindResponseEvent {
    /**
     * Passed on from parseJsonWind without a null check.
     */
    public final WindResponse windResponse;

    public WindResponseEvent(WindResponse windResponse) {
        this.windResponse = windResponse;
    }
}
