/*
 * Millisecond timeout values for one, three and five minutes.
 */
package com.sms.kontrol;

public class TimeOut {
    public int TimeOut1Min = 60000;//1 Minuto
    public int TimeOut3Min = 180000;//3 Minutos
    public int TimeOut5Min = 300000;//5 Minutos
}
