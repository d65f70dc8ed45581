package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * The waypoints of one floor, each with its one-way links to others on the same floor.
 */
class WaypointGraph
{
    /**
     * Each waypoint's index is its place in this list.
     */
    final List<Waypoint> waypoints = new ArrayList<>();

    static class Waypoint
    {
        /**
         * The waypoint's place in its floor's list.
         */
        final int index;
        /**
         * Mercator pixels at zoom 22, the units of the path costs.
         */
        final double x;
        final double y;
        final LocationRegion region;
        /**
         * One-way: a link from a to b adds no way back.
         */
        final List<Waypoint> links = new ArrayList<>();
        private final double longitude;
        private final double latitude;

        Waypoint(int index, double longitude, double latitude, LocationRegion region)
        {
            this.index = index;
            this.longitude = longitude;
            this.latitude = latitude;
            // x and y are computed once here; longitude and latitude are kept as given for
            // getWorldX and getWorldY.
            this.x = MercatorProjection.longitudeToPixelX(longitude, 22);
            this.y = MercatorProjection.latitudeToPixelY(latitude, 22);
            this.region = region;
        }

        /**
         * Gives the longitude, not a pixel x.
         */
        double getWorldX()
        {
            return longitude;
        }

        double getWorldY()
        {
            return latitude;
        }
    }
}
