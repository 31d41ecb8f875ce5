/*
 * Bundles three WindData records, all set by the constructor and left public.
 */
package com.pelnevik.alturario.model;

public class WindResponse {
	public WindResponse(WindData ave, WindData lp, WindData norden) {
		this.ave = ave;
		this.lp = lp;
		this.norden = norden;
	}		
	public WindData ave;
	public WindData lp;
	public WindData norden;
}
