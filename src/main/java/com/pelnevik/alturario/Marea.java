/*
 * Holds one tide entry's name, time and height as strings.
 */
package com.pelnevik.alturario;

public class Marea {
	public String name;
	public String hora;
	public String altura;
	Marea(String n, String h, String a)
	{
		name = n;
		hora = h;
		altura = a;
	}
}
