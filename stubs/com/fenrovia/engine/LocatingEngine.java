package com.fenrovia.engine;

/**
 * Stand-in for the positioning engine. The real one, a device-side program that works out the
 * user's position from beacons and the phone's sensors, is not rebuilt here: this plain stand-in
 * only puts a given fix into the location manager, as the engine does after each reading.
 */
public class LocatingEngine
{
    public static void fix(SAILS sails, double longitude, double latitude, String floorName)
    {
        sails.locationManager.longitude = longitude;
        sails.locationManager.latitude = latitude;
        for (Floor floor : sails.floors)
        {
            if (floor.floorName.equals(floorName))
            {
                sails.locationManager.detectedFloor = floor;
            }
        }
    }
}
