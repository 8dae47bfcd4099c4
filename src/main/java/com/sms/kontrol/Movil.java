package com.sms.kontrol;

/**
 * A selected vehicle: id and display name. Sorted by name, the order in which the selection is
 * listed from the database (order by nombre).
 */
public class Movil implements Comparable<Movil> {
    private String id;
    private String nombre;

    public Movil(String id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    @Override
    public int compareTo(Movil otro) {
        return nombre.compareTo(otro.nombre);
    }
}
