/*
 * Daylight span in decimal hours: midday is its centre, halfDaylight half its length.
 */
package com.pelnevik.alturario.model;

public class WheatherDay {
	public double init;
	public double end;

	public double midday() {
		return (init+end)/2;
	}
	
	public double halfDaylight() {
		return (end-init)/2;
	}

}
