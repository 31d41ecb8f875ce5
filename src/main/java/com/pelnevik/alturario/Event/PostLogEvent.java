package com.pelnevik.alturario.Event;

/**
 * Posted once the purchase log has been sent.
 */
public class PostLogEvent {
}
