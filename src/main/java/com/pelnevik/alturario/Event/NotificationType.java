package com.pelnevik.alturario.Event;

/**
 * Which kind of notification registration reached the server.
 */
public enum NotificationType {
    /**
     * Ok posts this for both the token registration and the level-alarm registration.
     */
    LEVEL,
    ALARM_PRONO
}
