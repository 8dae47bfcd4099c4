/*
 * Gathers application-wide constants: service endpoints for several back ends, the base path for
 * map icon images, local folder and log file names, the connection-error code, two separator
 * characters and network timeouts.
 */
package com.sms.kontrol;

public final class configData {





	//****************IMPORTANTE: constantes***********************
	public static final String URL_WEBSERVICE = "https://203.0.113.10/KontrolWS/Service.asmx";
	public static final String URL_WEBSERVICERESKOTROL = "https://203.0.113.10/KontrolWSRest";

	public static final String URL_WEBSERVICERESBLUE = "https://203.0.113.10/KONTROLWSJSON";

	public static final String URL_WEBSERVICE_BLUE = "https://203.0.113.10/fleetws/Service.asmx";
	public static final String URL_WEBSERVICE_AMERICANSECURITY = "https://www.tracking.example/TrackWS/service.asmx";
	public static final String URL_WEBSERVICE_AMERICANSECURITYRES = "https://www.tracking.example/TrackWSREST";
	public static final String URL_WEBSERVICE_RESUMENDIA = "https://203.0.113.10/KontrolWSApp/Service.asmx";
	
	public static final String URL_IMAGENES = "https://203.0.113.10/Fleets/imagenes/mapIcons/";
    public static final String NameFolderSMS="/SMS/Recursos/Imagenes/";
    public static final String NAME_LOG="mkontrol_log.txt";
    /**
     * ConectionWSRes returns this instead of a result when the host cannot be resolved, so callers
     * compare the returned string against it.
     */
    public static final String ERROR_CONEXION="-400";

	/**
	 * Each separator is a single character written as a Unicode escape.
	 */
	public static final String SEPARADOR_YEN ="\u00A5";
	public static final String SEPARADOR_SOL ="\u00A4";



    
    /**
     * Timeouts are in milliseconds; for example 3*60*1000 = 180000, and all of them fit easily in
     * an int.
     */
    public static final int TIMEOUT_3_MINUTOS =  3*60*1000;
    public static final int TIMEOUT_5_MINUTOS =  5*60*1000;
    public static final int TIMEOUT_2_MINUTOS =  2*60*1000;
    public static final int TIMEOUT_1_MINUTOS =  1*60*1000;
    public static final int TIMEOUT_20_SEGUNDOS =  1000*20;


}
