/*
 * Plain holder of seven public FechaAltura arrays, with no behavior of its own.
 */
package com.pelnevik.alturario;

public class AlturaSHN {
    public    FechaAltura lp[];
    public    FechaAltura pa[];
    public    FechaAltura ba[];
    public    FechaAltura be[];
    public    FechaAltura no[];
    public    FechaAltura sf[];
    public    FechaAltura norden[]; // para SHN
}
