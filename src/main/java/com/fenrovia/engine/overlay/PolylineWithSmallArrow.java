/*
 * Extends Polyline with arrow spacing and colour; the three-argument constructor makes the arrows
 * white. Both values are fixed at construction, while the chain can still be replaced.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * A line with small direction arrows along it, every arrowSpacing pixels.
 */
public class PolylineWithSmallArrow extends Polyline
{
    final int arrowSpacing;
    final int arrowColor;

    public PolylineWithSmallArrow(PolygonalChain polygonalChain, Paint paint, int arrowSpacing)
    {
        this(polygonalChain, paint, arrowSpacing, Color.WHITE);
    }

    public PolylineWithSmallArrow(PolygonalChain polygonalChain, Paint paint, int arrowSpacing, int arrowColor)
    {
        super(polygonalChain, paint);
        this.arrowSpacing = arrowSpacing;
        this.arrowColor = arrowColor;
    }
}
