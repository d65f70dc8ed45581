package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * The markers that the map would show, one for each marked region.
 */
public class MarkerManager
{
    /**
     * Keyed by region identity. Setting a marker for the same region again replaces the old one.
     */
    final Map<LocationRegion, Drawable> markers = new HashMap<>();

    public void setLocationRegionMarker(LocationRegion region, Drawable marker)
    {
        markers.put(region, marker);
    }

    public void clear()
    {
        markers.clear();
    }
}
