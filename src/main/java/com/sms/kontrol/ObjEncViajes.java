/*
 * Holds four strings of one row, set once in the constructor and returned unchanged. Nothing is
 * parsed, so arithmetic on cantidad or sumaKilometraje needs a parse first.
 */
package com.sms.kontrol;

public class ObjEncViajes {
    private String codigo;
    private String alias;
    private String cantidad;
    private String sumaKilometraje;

    public ObjEncViajes(String codigo, String alias, String cantidad, String sumaKilometraje) {
        this.codigo = codigo;
        this.alias = alias;
        this.cantidad = cantidad;
        this.sumaKilometraje = sumaKilometraje;
    }

    public String GetCodigo() {
        return codigo;
    }

    public String GetAlias() {
        return alias;
    }

    public String GetCantidad() {
        return cantidad;
    }

    public String GetsumaKilometraje() {
        return sumaKilometraje;
    }
}
