package com.pelnevik.alturario.Event;

/**
 * Posted by Ok when a notification registration was accepted by the server.
 */
public class PostNotificationEvent {
    /**
     * Ok posts LEVEL after both postNotificationToken and postSetLevelNotification.
     */
    public final NotificationType tipo;

    public PostNotificationEvent(NotificationType tipo) {
        this.tipo = tipo;
    }
}
