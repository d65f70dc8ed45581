package com.fenrovia.engine.overlay;

import com.fenrovia.engine.core.model.GeoPoint;

import java.util.List;

public class PolygonalChain
{
    /**
     * Points are in GeoPoint's latitude-first order.
     */
    final List<GeoPoint> geoPoints;

    /**
     * Keeps the list as given, null included.
     */
    public PolygonalChain(List<GeoPoint> geoPoints)
    {
        this.geoPoints = geoPoints;
    }
}
