/*
 * Holds one notification as displayed: vehicle data (plate, speed, GPS time, driver, phone,
 * address), ids, subject, message, seen flag and type, all set through the constructor and read
 * through getters.
 */
package com.sms.kontrol.notificaciones;

import com.sms.library.clsLog;

import java.io.StringWriter;

public class NotificacionClass
{
    String plate=null,velocidad=null,horagps=null,Motorista=null,telefono=null,direccion=null;
    String id=null,subject=null,message=null,tipoNitificacion=null;
    boolean visto;
    String idnotificacion;

    StringWriter errors = new StringWriter();
    clsLog Log = new clsLog();

    /**
     * Takes its twelve values in the order shown, with no checks, so any reference may be null and
     * the null field defaults are always overwritten.
     */
    public NotificacionClass(String plate, String velocidad,String horagps, String motorista, String telefono, String direccion, String id,
    		String subject, String message, boolean visto,String tipoNitificacion, String idnotificacion)
    {
        this.plate = plate;
        this.velocidad = velocidad;
        this.horagps=horagps;
        this.Motorista=motorista;
        this.telefono= telefono;
        this.direccion=direccion;
        this.id = id;
        this.subject=subject;
        this.message=message;
        this.visto = visto;
        this.tipoNitificacion=tipoNitificacion;
        this.idnotificacion=idnotificacion;
    }


    public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDireccion() {
		return direccion;
	}
	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}
	public String getPlate() {
        return plate;
    }
    public void setPlate(String plate) {
        this.plate = plate;
    }
    /**
     * velocidad has no setter here; the constructor is where it is set.
     */
    public String getVelocidad() {
        return velocidad;
    }
    public String getHoraGps() {
        return horagps;
    }
    /**
     * Despite its name, this sets horagps, the value getHoraGps returns.
     */
    public void setHoraMax(String horagps) {
        this.horagps = horagps;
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
    public String getSubject() {
        return subject;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    /**
     * Holds the seen flag exactly as passed to the constructor or setVisto.
     */
    public boolean isVisto() {
        return visto;
    }
    public void setVisto(boolean visto) {
        this.visto = visto;
    }

    /**
     * Returns the notification type string unchanged, with no parsing into a number.
     */
    public String getTipoNitificacion() {
        return tipoNitificacion;
    }

    public void setTipoNitificacion(String tipoNitificacion) {
        this.tipoNitificacion = tipoNitificacion;
    }

    public void setIdnotificacion(String idnotificacion) {
		this.idnotificacion = idnotificacion;
	}
    public String getIdnotificacion() {
		return idnotificacion;
	}





}
