/*
 * Holds a rate value with an integer timestamp, both public.
 */
package com.pelnevik.alturario.model;

public class Dolar {
	public double Rate;
	public int Timestamp;
}
