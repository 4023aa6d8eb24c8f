// Stand-in for the AMap search SDK's GeocodeSearch; the code only declares a field of this type.
package com.amap.api.services.geocoder;

public class GeocodeSearch {
}
