/*
 * A floor of a loaded building: its place in the floor list, its number, name and description, and
 * its own waypoint graph, which the building loader fills.
 */
package com.fenrovia.engine;

class Floor
{
    /**
     * The floor's place in the building's list of floors.
     */
    final int index;
    final int floorNumber;
    final String floorName;
    final String floorDesc;
    final WaypointGraph graph = new WaypointGraph();

    Floor(int index, int floorNumber, String floorName, String floorDesc)
    {
        this.index = index;
        this.floorNumber = floorNumber;
        this.floorName = floorName;
        this.floorDesc = floorDesc;
    }
}
