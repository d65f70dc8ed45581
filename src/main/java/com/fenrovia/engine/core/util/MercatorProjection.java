/*
 * Converts degrees to world pixels and back at a given zoom. Both directions use the same map
 * size, so a round trip returns the input up to floating-point rounding.
 */
package com.fenrovia.engine.core.util;

/**
 * Spherical Mercator on 256-pixel tiles: pixel coordinates of the whole map at a zoom level, with y
 * growing southwards.
 */
public final class MercatorProjection
{
    private MercatorProjection()
    {
    }

    private static double mapSize(int zoomLevel)
    {
        // Shifted as a long: 256 << 22 is 1,073,741,824, and as an int the shift would overflow
        // from zoom 23 upwards.
        return 256L << zoomLevel;
    }

    public static double longitudeToPixelX(double longitude, int zoomLevel)
    {
        return (longitude + 180) / 360 * mapSize(zoomLevel);
    }

    public static double latitudeToPixelY(double latitude, int zoomLevel)
    {
        double sinLatitude = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * mapSize(zoomLevel);
    }

    public static double pixelXToLongitude(double pixelX, int zoomLevel)
    {
        return pixelX / mapSize(zoomLevel) * 360 - 180;
    }

    public static double pixelYToLatitude(double pixelY, int zoomLevel)
    {
        double y = 0.5 - pixelY / mapSize(zoomLevel);
        return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
    }
}
