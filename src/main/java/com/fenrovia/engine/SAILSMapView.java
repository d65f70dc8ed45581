/*
 * Holds the view state for a building from a SAILS: mode bits, the browsed floor name, the zoom
 * target, the overlay list and the marker manager, and a PathRoutingManager built with this view.
 * The browsed floor is only a name, compared with the located floor's name.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.view.View;

import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.util.ArrayList;
import java.util.List;

/**
 * The map view of the building. The floor-map renderer (tiles, overlays and markers on screen) is
 * not rebuilt here: the view keeps what it would draw, its overlays, markers, browsed floor and
 * zoom, and hands out the routing manager.
 */
public class SAILSMapView extends View
{
    public static final int LOCATION_CENTER_LOCK = 1;
    public static final int FOLLOW_PHONE_HEADING = 2;

    final SAILS sails;
    private final PathRoutingManager routingManager;
    private final List<ListOverlay> overlays = new ArrayList<>();
    private final MarkerManager markerManager = new MarkerManager();
    private int mode = 0;
    private String browseFloorName = null;
    private float zoom = 0;

    public SAILSMapView(Context context, SAILS sails)
    {
        super(context);
        // A static shared by the whole process, so the last view created sets the density for all
        // of them.
        ScreenDensity.density = context.getResources().getDisplayMetrics().density;
        this.sails = sails;
        routingManager = new PathRoutingManager(this);
    }

    public PathRoutingManager getRoutingManager()
    {
        return routingManager;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public boolean isCenterLock()
    {
        // Modes combine as bits: 3 means centre lock and following the phone heading.
        return (mode & LOCATION_CENTER_LOCK) != 0;
    }

    public List<ListOverlay> getOverlays()
    {
        return overlays;
    }

    public MarkerManager getMarkerManager()
    {
        return markerManager;
    }

    public void loadFloorMap(String floorName)
    {
        browseFloorName = floorName;
    }

    public String getCurrentBrowseFloorName()
    {
        return browseFloorName;
    }

    public void loadCurrentLocationFloorMap()
    {
        loadFloorMap(sails.getFloor());
    }

    public boolean isInLocationFloor()
    {
        // False while another floor is browsed, and false without a fix, since getFloor gives null
        // then.
        return browseFloorName != null && browseFloorName.equals(sails.getFloor());
    }

    public void setAnimationToZoom(float zoom)
    {
        this.zoom = zoom;
    }

    public void redraw()
    {
        // postInvalidate may be called from any thread; the redraw runs later on the UI thread.
        postInvalidate();
    }
}
