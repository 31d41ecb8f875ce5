/*
 * Groups coordinates, sun times, wind and main readings under one response object, and turns the
 * epoch-second sunrise and sunset values in sys into either HH:mm text or decimal hours. Both
 * conversions multiply seconds by 1000 for Date and use the device's default time zone, so the
 * timezone field plays no part in them. sys must be set before any sunrise or sunset getter is
 * called.
 */
package com.pelnevik.alturario.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OpenWeatherResponse {
	public Coords coord;
	public SysWeather sys;
	public WindWeather wind;
	public MainWeather main;

	public int dt;
	public int id;
	public int timezone;

	public String name;
	
	public String getHHmmSunset() {
		return getHHmm(sys.sunset);		
	}
	public String getHHmmSunrise() {
		return getHHmm(sys.sunrise);
	}
	
	public double getDecSunrise() {
		return getDec(sys.sunrise);
	}
	
	public double getDecSunset() {
		return getDec(sys.sunset);
	}
	
	/**
	 * Only hour and minute are read, so seconds are dropped: a time of 07:45 gives 7.75.
	 */
	public double getDec(long secs) {
	    Date d = new Date((secs )*1000);
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(d);
	    return hour2dec(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
	}
	
	public static double getHour() {
		Calendar c = Calendar.getInstance(); 
		return hour2dec(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
	}

	String getHHmm(long seconds) {
	    Date d = new Date(seconds*1000);
	    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	    return sdf.format(d);		
	}
	
	String getDateTime(long seconds) {
	    Date d = new Date(seconds*1000);
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	    return sdf.format(d);		
	}
	
	/**
	 * Dividing by 60.0 keeps the fraction, so 19 and 30 yield 19.5.
	 */
	public static double hour2dec(int hour, int minutes) {
		return hour + minutes / 60.0d;
	}	
}
