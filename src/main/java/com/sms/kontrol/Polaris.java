package com.sms.kontrol;

/**
 * Trips screen opened by the main menu's trips button for companies 210 and 6 (labelled POLARIS).
 */
public class Polaris extends ReporteViajes {}
