/*
 * Holds one row of nine values, all fixed when built; the getters hand them back unchanged. Times
 * and speeds stay the text they were given in, with no unit or format conversion here, and only
 * indice is an int.
 */
package com.sms.kontrol;

public class ObjTiempoMaquina {
    private int indice;
    private String placa;
    private String tiempoMovimiento;
    private String tiempoEncendido;
    private String tiempoDetenido;
    private String velocidadMaxima;
    private String velocidadMinima;
    private String velocidadPromedio;
    private String fecha;

    // tiempoMovimiento is the server's tiempoRecorrido and tiempoEncendido its ralenti; mobileid is
    // not kept, nothing reads it.
    public ObjTiempoMaquina(int indice, String mobileid, String placa, String tiempoMovimiento, String tiempoEncendido, String tiempoDetenido, String velocidadMaxima, String velocidadMinima, String velocidadPromedio, String fecha) {
        // Every parameter after indice is a String, so a call that swaps two of them, e.g.
        // tiempoDetenido and velocidadMaxima, still compiles. Only the argument's position decides
        // which getter returns the value.
        this.indice = indice;
        this.placa = placa;
        this.tiempoMovimiento = tiempoMovimiento;
        this.tiempoEncendido = tiempoEncendido;
        this.tiempoDetenido = tiempoDetenido;
        this.velocidadMaxima = velocidadMaxima;
        this.velocidadMinima = velocidadMinima;
        this.velocidadPromedio = velocidadPromedio;
        this.fecha = fecha;
    }

    /**
     * Converted on each call, e.g. indice 7 gives "7".
     */
    public String GetIndice() {
        return String.valueOf(indice);
    }

    public String GetPlaca() {
        return placa;
    }

    public String GetTiempoMovimiento() {
        return tiempoMovimiento;
    }

    public String GetTiempoEncendido() {
        return tiempoEncendido;
    }

    public String GetTiempoDetenido() {
        return tiempoDetenido;
    }

    public String GetVelocidadMaxima() {
        return velocidadMaxima;
    }

    public String GetVelocidadMinima() {
        return velocidadMinima;
    }

    public String GetVelocidadPromedio() {
        return velocidadPromedio;
    }

    public String GetFecha() {
        return fecha;
    }
}
