package com.pelnevik.alturario.Event;

/**
 * Posted by LevelActivity after the level and alarm settings are stored.
 */
public class ConfigChangeEvent {
}
