/*
 * Plain public-field holder: latitude, longitude, four integer codes and an accuracy value.
 */
package com.valdalia.client.beans;

public class CellInfo {
    public double latitude;
    public double longitude;
    public int mnc;
    public int mcc;
    public int lac;
    public int cid;
    public int accuracy;
}
