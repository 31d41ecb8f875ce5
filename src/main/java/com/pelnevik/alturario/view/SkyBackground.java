/*
 * Builds top-to-bottom gradient backgrounds for a sky view from a time of day given in decimal
 * hours, using a fixed daylight span of 6.5 to 19.5. updateSky picks a blue day gradient whose
 * alpha eases near dawn and dusk, or a night gradient whose grey top peaks about midnight.
 * changeHora instead dims the constructor colour and the sky-bottom colour with a bell curve
 * centred on midday.
 */
package com.pelnevik.alturario.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.widget.FrameLayout;

import com.pelnevik.alturario.model.WheatherDay;

public class SkyBackground {

	int mColor;
	float brightness;
	public static int NIGHT_BOTTON_COLOR = Color.rgb(0,0x21,0x71);
	public static int SKY_TOP_COLOR = Color.rgb(0x12,0x5F,0xAD);
	public static int SKY_BOTTOM_COLOR = Color.rgb(0x6C,0xC9,0xF5);
	WheatherDay wheatherDay;

	public SkyBackground(int color) {
		wheatherDay = new WheatherDay();
		wheatherDay.init=6.5;		
		wheatherDay.end=19.5;		
		this.mColor = color;
		float[] hsv = new float[3]; // hue, saturation, value
		Color.colorToHSV(color, hsv);
		// brightness keeps the HSV value of the constructor colour, which changeHora uses as its
		// peak.
		this.brightness = hsv[2];
	}

	public void gaussinTest() {
		for(double h=6;h<19; h+=0.5) {
			gauss(h, 12.5, 6.5);
		}
	}
	
	/**
	 * Bell curve of width range*0.7: with midday 12.5 and range 6.5, x = 8 gives a ≈ -0.989 and a
	 * result of about 0.38.
	 */
	public double gauss(double x, double midday, double range) {
		double a = (x-midday)/(range * 0.7f);
		return Math.exp(-(a * a ));
	}

	public double gauss4(double x, double midday, double range) {
		double a = (x - midday) / (range );
		return Math.exp(-(a * a * a * a));
	}

	public GradientDrawable changeHora(double hora) {
		float[] hsv = new float[3];
		Color.colorToHSV(mColor, hsv);
		// The range halfDaylight+1 widens the bell so the span edges are dim but not black: hora
		// 6.5 gives a = -6.5/5.25 ≈ -1.24 and a factor of about 0.22.
		hsv[2] = brightness * (float)gauss(hora, wheatherDay.midday(), wheatherDay.halfDaylight()+1);
		int upper_color = Color.HSVToColor(hsv);

		Color.colorToHSV(SKY_BOTTOM_COLOR, hsv);
		hsv[2] = brightness * (float)gauss(hora, wheatherDay.midday(), wheatherDay.halfDaylight()+1);
		int lower_color = Color.HSVToColor(hsv);

		return changeBackgroundL(upper_color, lower_color);
	}

	public void updateSky(FrameLayout cielo, double hora ) {
		
		Log.d("HORAX", "Hora:" + hora);
		
		if (hora >= wheatherDay.init && hora <= wheatherDay.end) {
			cielo.setBackground(changeBackgroundL(SKY_TOP_COLOR, SKY_BOTTOM_COLOR));
			float f;
			// At hora 7, f = exp(-(7 - 6.175)) ≈ 0.44, so alpha is about 0.56. The 0.95 and 1.05
			// factors keep f below 1 at both edges.
			if (hora < wheatherDay.midday()) f = (float)Math.exp(-1*(hora-wheatherDay.init*0.95));
			else f = (float)Math.exp(-1*(-hora+wheatherDay.end*1.05));
			cielo.setAlpha(1f-f);
		} else {
			// Early hours are moved past 24 so the night is one range around its centre of 25,
			// which is midday 13 plus 12. Hora 1 becomes 25 and gives the peak grey, 0.4*255 =
			// 102.
			if (hora <= 12) hora+=24; 
			int gg = (int) ((float)gauss(hora, wheatherDay.midday()+12, wheatherDay.halfDaylight())*0.4f*255.0f);
			int upper_color = Color.rgb( gg, gg, gg);
			cielo.setBackground(changeBackgroundL(upper_color, NIGHT_BOTTON_COLOR));
			cielo.setAlpha(1f);
		}
	}

	void changeBackgroundH(int color, float value) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] = value; // value component
		color = Color.HSVToColor(hsv);

		GradientDrawable gd;
		gd = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {
						color, Color.WHITE,
				});
	}

	/**
	 * The first colour is drawn at the top and the second at the bottom.
	 */
	GradientDrawable changeBackgroundL(int color_top, int color_bottom) {
		return new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {
						color_top, color_bottom
				});
	}

}
