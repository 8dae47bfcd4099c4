/*
 * Holds one trip as seven strings: the ingenio, the hacienda name, the mileage, and the four
 * departure and arrival times between the two, each with a getter and a setter.
 */
package com.sms.kontrol;

public class DetViajes{

	String ingenio;
	String nombreHacienda;
	/**
	 * The mileage is kept as text, not as a number, so it is stored without any parsing or
	 * checking.
	 */
	String kilometraje;
	String HoraSalidaIngenio;
	String HorallegadaHacienda;
	String HoraSalidaHacienda;
	String HoraLlegadaIngenio;
	
	
	
	/**
	 * The arguments are stored in order with no checks, so null values are kept as given.
	 */
	public DetViajes(String ingenio, String nombreHacienda, String kilometraje,
			String horaSalidaIngenio, String horallegadaHacienda,
			String horaSalidaHacienda, String horaLlegadaIngenio) {
		super();
		this.ingenio = ingenio;
		this.nombreHacienda = nombreHacienda;
		this.kilometraje = kilometraje;
		HoraSalidaIngenio = horaSalidaIngenio;
		HorallegadaHacienda = horallegadaHacienda;
		HoraSalidaHacienda = horaSalidaHacienda;
		HoraLlegadaIngenio = horaLlegadaIngenio;
	}
	public String getIngenio() {
		return ingenio;
	}
	public void setIngenio(String ingenio) {
		this.ingenio = ingenio;
	}
	public String getNombreHacienda() {
		return nombreHacienda;
	}
	public void setNombreHacienda(String nombreHacienda) {
		this.nombreHacienda = nombreHacienda;
	}
	public String getKilometraje() {
		return kilometraje;
	}
	public void setKilometraje(String kilometraje) {
		this.kilometraje = kilometraje;
	}
	public String getHoraSalidaIngenio() {
		return HoraSalidaIngenio;
	}
	public void setHoraSalidaIngenio(String horaSalidaIngenio) {
		HoraSalidaIngenio = horaSalidaIngenio;
	}
	public String getHorallegadaHacienda() {
		return HorallegadaHacienda;
	}
	public void setHorallegadaHacienda(String horallegadaHacienda) {
		HorallegadaHacienda = horallegadaHacienda;
	}
	public String getHoraSalidaHacienda() {
		return HoraSalidaHacienda;
	}
	public void setHoraSalidaHacienda(String horaSalidaHacienda) {
		HoraSalidaHacienda = horaSalidaHacienda;
	}
	public String getHoraLlegadaIngenio() {
		return HoraLlegadaIngenio;
	}
	public void setHoraLlegadaIngenio(String horaLlegadaIngenio) {
		HoraLlegadaIngenio = horaLlegadaIngenio;
	}



}
