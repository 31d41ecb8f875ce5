/*
 * Holds wind speed and deg as two plain public doubles.
 */
package com.pelnevik.alturario.model;

public class WindWeather {
	public double speed;
	public double deg;
}
