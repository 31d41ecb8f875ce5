/*
 * Holds sunrise and sunset as epoch seconds, plus an id and country.
 */
package com.pelnevik.alturario.model;

public class SysWeather {
	public long sunrise;
	public long sunset;
	public int id;
	public String country;
}
