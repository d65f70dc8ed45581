package com.fenrovia.engine.overlay;

import android.graphics.Paint;

/**
 * A line that the map would draw with its paint. Drawing is the floor-map renderer's.
 */
public class Polyline
{
    /**
     * Not final, so setPolygonalChain can swap the points while keeping the paint.
     */
    PolygonalChain polygonalChain;
    final Paint paint;

    public Polyline(PolygonalChain polygonalChain, Paint paint)
    {
        this.polygonalChain = polygonalChain;
        this.paint = paint;
    }

    public void setPolygonalChain(PolygonalChain polygonalChain)
    {
        this.polygonalChain = polygonalChain;
    }
}
