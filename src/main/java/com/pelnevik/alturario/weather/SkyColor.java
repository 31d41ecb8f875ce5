/*
 * Maps an hour to a lightness from 0 to 1 over a WheatherDay's span. LightnessByHour uses the
 * cosine form.
 */
package com.pelnevik.alturario.weather;

import com.pelnevik.alturario.model.WheatherDay;

public class SkyColor {
	public WheatherDay day;
	
	public SkyColor(WheatherDay day) {
		this.day = day;		
	}
	
	public double LightnessByHour(double hour) {
		return colorCosine(hour);
	}
	
	public double colorLinear(double hour) {
		double diff = day.end-day.init;
		// Linear tent: with a span of 6.5 to 19.5, hour 9.75 gives m = 0.5 and midday gives 1.
		// Hours outside the span give values below 0.
		double m = (hour-day.init)/diff * 2 ;
		
		if (m >1) m= 2-m;		
		
		return m;
	}
	
	/**
	 * Like colorLinear along a cosine: 0 at init, 1 at midday, 0 again at end.
	 */
	public double colorCosine(double hour) {
		double diff = day.end-day.init;
		// One full cosine period covers the span, so hours outside it repeat the curve instead of
		// staying at 0.
		double m = (hour-day.init)/diff*2*Math.PI ;
		
		m = (1-Math.cos(m))/2;		
		
		return m;
	}
}
