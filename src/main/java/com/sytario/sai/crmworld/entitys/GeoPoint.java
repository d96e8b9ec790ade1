/*
 * Holds one recorded position: latitude, longitude, timestamp and accuracy, all kept as strings
 * exactly as passed in, set once in the constructor and never changed, with no parsing or
 * validation.
 */
package com.sytario.sai.crmworld.entitys;

public class GeoPoint {

    private String latitud;
    private String longitud;
    private String time;
    private String accuracy;
    public GeoPoint (String latitud, String longitud, String time, String accuracy){
        this.latitud=latitud;
        this.longitud=longitud;
        this.time=time;
        this.accuracy=accuracy;
    }

    public String getLatitud() {
        return latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public String getTime() {
        return time;
    }

    public String getAccuracy() {
        return accuracy;
    }
}
