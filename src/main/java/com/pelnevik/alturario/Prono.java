/*
 * Holder for one city's forecast: date, time window and tide entries, with the constructor keeping
 * the given array reference.
 */
package com.pelnevik.alturario;

public class Prono {
    public String city;
    public String date;
    public String horaDesde;
    public String horaHasta;
    public Marea[] mareas;

    Prono(String c, String d, String hd, String hh, Marea[] m ) {
        city = c;
        date = d;
        horaDesde = hd;
        horaHasta = hh;
        mareas = m;
    }
}
