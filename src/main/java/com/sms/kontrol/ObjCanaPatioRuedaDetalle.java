/*
 * Holds one detail row fixed at construction and read through getters. The strings are returned as
 * given, and GetIndice returns the int index as text.
 */
package com.sms.kontrol;

public class ObjCanaPatioRuedaDetalle {
    private int indice;
    private String transportista;
    private String placa;
    private String cana;
    private String tipoVehiculo;
    private String codigoHacienda;

    // mobileid is not kept, nothing reads it.
    public ObjCanaPatioRuedaDetalle(int indice, String mobileid, String transportista, String placa, String cana, String tipoVehiculo, String codigoHacienda) {
        // The arguments are stored without null or format checks, so each getter returns exactly
        // what the caller passed.
        this.indice = indice;
        this.transportista = transportista;
        this.placa = placa;
        this.cana = cana;
        this.tipoVehiculo = tipoVehiculo;
        this.codigoHacienda = codigoHacienda;
    }

    /**
     * Built with String.valueOf on each call, e.g. indice 12 gives "12"; a negative value keeps
     * its minus sign.
     */
    public String GetIndice() {
        return String.valueOf(indice);
    }

    public String GetTransportista() {
        return transportista;
    }

    public String GetPlaca() {
        return placa;
    }

    public String GetCana() {
        return cana;
    }

    public String GetTipoVehiculo() {
        return tipoVehiculo;
    }

    public String GetCodigoHacienda() {
        return codigoHacienda;
    }
}
