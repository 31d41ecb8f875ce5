/*
 * Plain holder for a longitude and latitude pair as doubles.
 */
package com.pelnevik.alturario.model;

public class Coords {
	public double lon;
	public double lat;
}
