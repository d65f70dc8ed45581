package com.fenrovia.engine;

/**
 * The location shared between the positioning engine, which puts its fixes here, and routing, which
 * gives it the floor-change status and the path's bearing.
 */
public class SAILSLocationManager
{
    public enum SwitchFloorStatus
    {
        NO_FLOOR_CHANGE,
        ON_STAIR_UP,
        ON_STAIR_DOWN,
        ON_ESCALATOR_UP,
        ON_ESCALATOR_DOWN,
        ON_ELEVATOR_UP,
        ON_ELEVATOR_DOWN
    }

    /**
     * Stays NO_FLOOR_CHANGE until routing sets another status.
     */
    SwitchFloorStatus switchFloorStatus = SwitchFloorStatus.NO_FLOOR_CHANGE;
    /**
     * Starts at Float.MAX_VALUE, outside any bearing in degrees, until routing sets one.
     */
    float pathBearing = Float.MAX_VALUE;
    /**
     * Null until the first fix.
     */
    Floor detectedFloor = null;
    double longitude;
    double latitude;
}
