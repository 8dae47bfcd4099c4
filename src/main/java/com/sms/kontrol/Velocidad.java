/*
 * Holds one vehicle's speeding record as plain strings: plate, maximum speed and its time, latest
 * speed and its time, driver and phone. The constructor fills every field, and each getter/setter
 * pair reads or replaces one field with no parsing or checks, so numbers and times stay in
 * whatever text form the caller supplies.
 */
package com.sms.kontrol;

public class Velocidad {

    /**
     * Fields are package-private, so classes in com.sms.kontrol can read and write them directly
     * as well as through the accessors.
     */
    String plate;
    String velocidadmax;
    String horamax;
    String velocidadult;
    String horault;
    String Motorista;
    String telefono;

    /**
     * Parameters follow field order; since all seven are String, swapping the two speed or the two
     * time arguments still compiles.
     */
    public Velocidad(String plate, String velocidadmax, String horamax, String velocidadult, String horault, String motorista, String telefono) {
        this.plate = plate;
        this.velocidadmax = velocidadmax;
        this.horamax = horamax;
        this.velocidadult = velocidadult;
        this.horault = horault;
        Motorista = motorista;
        this.telefono = telefono;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getVelocidadMax() {
        return velocidadmax;
    }

    public void setVelocidadMax(String velocidadmax) {
        this.velocidadmax = velocidadmax;
    }

    public String getHoraMax() {
        return horamax;
    }

    public void setHoraMax(String horamax) {
        this.horamax = horamax;
    }

    public String getVelocidadUlt() {
        return velocidadult;
    }

    public void setVelocidadUlt(String velocidadult) {
        this.velocidadult = velocidadult;
    }

    public String getHoraUlt() {
        return horault;
    }

    public void setHoraUlt(String horault) {
        this.horault = horault;
    }

    public String getMotorista() {
        return Motorista;
    }

    public void setMotorista(String motorista) {
        Motorista = motorista;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }
}
