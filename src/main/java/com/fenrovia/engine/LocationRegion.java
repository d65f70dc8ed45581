package com.fenrovia.engine;

/**
 * A region of a floor: a shop, a transfer (stair, escalator, elevator) or another area, with its
 * polygon of [longitude, latitude] corners.
 */
public class LocationRegion
{
    /**
     * The region's index in the building's list of regions.
     */
    int self;
    String type;
    String subtype;
    /**
     * For a transfer: the regions on other floors, by self, that it leads to.
     */
    int[] goToList = new int[0];
    String name;
    String floorName;
    int floorNumber;
    double[][] polygon;

    public String getName()
    {
        return name;
    }

    public String getFloorName()
    {
        return floorName;
    }

    public int getFloorNumber()
    {
        return floorNumber;
    }

    /**
     * Even-odd test on [longitude, latitude] corners. A region without a polygon contains no
     * point.
     */
    public boolean isInRegion(double longitude, double latitude)
    {
        if (polygon == null)
        {
            return false;
        }
        // Counts the polygon's edges that a ray going east from the point crosses.
        boolean inside = false;
        // j trails i by one and starts at the last corner, so the closing edge from last to first
        // corner is counted too.
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++)
        {
            // Only edges that straddle the point's latitude pass the first test, so the division
            // never meets two equal latitudes.
            if ((polygon[i][1] > latitude) != (polygon[j][1] > latitude)
                    && longitude < polygon[i][0] + (latitude - polygon[i][1]) * (polygon[j][0] - polygon[i][0]) / (polygon[j][1] - polygon[i][1]))
            {
                inside = !inside;
            }
        }
        return inside;
    }
}
