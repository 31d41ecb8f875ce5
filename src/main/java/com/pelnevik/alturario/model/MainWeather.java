/*
 * Mutable holder for temperature, humidity and pressure readings as doubles.
 */
package com.pelnevik.alturario.model;

public class MainWeather {
	public double temp;
	public double humidity;
	public double pressure;
}
