/*
 * Holds one spot's wind readings as text, plus an array of Wind history.
 */
package com.pelnevik.alturario.model;

import com.pelnevik.alturario.chart.Wind;

public class WindData {
	public String spotname;
	public String fecha;
	public String avg;
	public String max;
	public String dir;
	public Wind[] histo;
}
