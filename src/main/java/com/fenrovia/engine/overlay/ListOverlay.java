/*
 * A mutable list of polylines; callers change it through the live list that getOverlayItems gives.
 */
package com.fenrovia.engine.overlay;

import java.util.ArrayList;
import java.util.List;

public class ListOverlay
{
    private final List<Polyline> overlayItems = new ArrayList<>();

    public List<Polyline> getOverlayItems()
    {
        return overlayItems;
    }
}
