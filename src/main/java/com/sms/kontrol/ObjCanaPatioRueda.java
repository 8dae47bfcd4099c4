/*
 * Holds five values of one row, fixed at construction and read through getters. Only indice is an
 * int, and it is handed out as its decimal text.
 */
package com.sms.kontrol;

public class ObjCanaPatioRueda {
    private int indice;
    private String cantidadVehiculo;
    private String tonelada;
    private String zonaOrigen;
    private String zonaid;

    /**
     * The values are kept unchecked, so a null passes straight through to its getter.
     */
    public ObjCanaPatioRueda(int indice, String cantidadVehiculo, String tonelada, String zonaOrigen, String zonaid) {
        this.indice = indice;
        this.cantidadVehiculo = cantidadVehiculo;
        this.tonelada = tonelada;
        this.zonaOrigen = zonaOrigen;
        this.zonaid = zonaid;
    }

    /**
     * Built on each call, e.g. indice 3 gives "3".
     */
    public String GetIndice() {
        return String.valueOf(indice);
    }

    public String GetCantidadVehiculo() {
        return cantidadVehiculo;
    }

    public String GetTonelada() {
        return tonelada;
    }

    public String GetZonaOrigen() {
        return zonaOrigen;
    }

    public String GetZonaid() {
        return zonaid;
    }
}
