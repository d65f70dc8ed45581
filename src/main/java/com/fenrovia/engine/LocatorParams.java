package com.fenrovia.engine;

/**
 * Settings of the positioning engine that routing changes while the user rides an elevator.
 */
class LocatorParams
{
    static final int defaultFloorSwitchThreshold = 3;
    /**
     * Static and mutable, so a change is shared by the whole process. It starts at the default.
     */
    static int floorSwitchThreshold = defaultFloorSwitchThreshold;
}
