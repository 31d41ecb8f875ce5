package com.pelnevik.alturario;

/**
 * Stations that can be bought as premium. Value() is the station's bit in the mask stored under
 * MainActivity.STATION_PREF_KEY; Null has no bit.
 */
public enum Estacion {
    Dique(1),
    Tigre(2),
    SanIsidro(4),
    Null(0);

    private final int value;

    Estacion(int value) {
        this.value = value;
    }

    public int Value() {
        return value;
    }

    /**
     * True when premium on this station also covers the other one, by the same cumulative rule as
     * MainActivity.setPremium: SanIsidro covers Tigre and Dique, Tigre covers Dique, Dique only
     * itself, Null nothing.
     */
    public boolean includes(Estacion estacion) {
        if (estacion == null) return false;
        int mask = 0;
        // There is no break until Dique, so each case also adds the cases below it. SanIsidro
        // gathers 4|2|1 = 7, Tigre 2|1 = 3 and Dique 1. Null stays 0.
        switch (this) {
            case SanIsidro:
                mask |= SanIsidro.Value();
            case Tigre:
                mask |= Tigre.Value();
            case Dique:
                mask |= Dique.Value();
                break;
            default:
                break;
        }
        // Null's value is 0, so Null is never included, not even in itself.
        return (mask & estacion.Value()) != 0;
    }
}
