/*
 * Checks the building model: loading a building from JSON, finding regions and the building by
 * name or by point, routing across floors with a cache, and matching a located position onto a
 * route. sample() gives each test a freshly loaded building after resetting routing's static
 * settings, because those statics outlive a single test. load() builds a one-waypoint building
 * whose link, region index and region floor can each be made invalid, to test what loadBuilding
 * refuses.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenrovia.engine.SAILS.GeoNode;
import com.fenrovia.engine.SAILS.RoutingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SAILSTest
{
    // Points of the sample building's first floor: on the corridor, half a metre off it.
    static final double CORRIDOR_LON = 121.5001774;
    /**
     * Both test classes use this point as a first-floor position on the corridor.
     */
    static final double CORRIDOR_LAT = 25.0401242;

    /**
     * The sample building, with routing's shared settings at their defaults.
     */
    static SAILS sample()
    {
        // The statics are reset before loading, so the new building is routed with default
        // settings.
        PathRoutingManager.routeMode = PathRoutingManager.NORMAL_ROUTING;
        PathFinder.avoidCross = false;
        PathFinder.highCostMode = true;
        LocatorParams.floorSwitchThreshold = LocatorParams.defaultFloorSwitchThreshold;
        SAILS sails = new SAILS(RuntimeEnvironment.getApplication());
        assertTrue(sails.loadBuilding(SAILSTest.class.getResourceAsStream("/building.json")));
        return sails;
    }

    private static boolean load(SAILS sails, String links, String region, String floor)
    {
        // The region index, the link list and the region's floor are put into the JSON as given,
        // so a bad value makes exactly one reference dangle.
        String building = String.format("{\"name\": \"Hall\", \"outline\": [[0, 0], [1, 0], [1, 1]],"
                + " \"floors\": [{\"name\": \"1F\", \"number\": 1, \"desc\": \"First floor\","
                + " \"waypoints\": [{\"lon\": 0.5, \"lat\": 0.2, \"region\": %s, \"links\": [%s]}]}],"
                + " \"regions\": [{\"name\": \"Hall shop\", \"floor\": \"%s\", \"type\": \"shop\", \"polygon\": [[0, 0], [1, 0], [1, 1]]}]}",
                region, links, floor);
        return sails.loadBuilding(new ByteArrayInputStream(building.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void loadsTheBuildingFileAndRefusesBrokenOnes()
    {
        SAILS sails = sample();
        LocationRegion cafe = sails.findRegionByName("Cafe");
        assertEquals("1F", cafe.getFloorName());
        assertEquals(1, cafe.getFloorNumber());
        assertTrue(cafe.isInRegion(121.5001432, 25.0400411));
        assertFalse(cafe.isInRegion(CORRIDOR_LON, CORRIDOR_LAT));
        assertEquals("Demo Hall", sails.getInBuildingName(CORRIDOR_LON, CORRIDOR_LAT));
        // Two points in the same building return the same name object, not just an equal string.
        assertSame(sails.getInBuildingName(CORRIDOR_LON, CORRIDOR_LAT), sails.getInBuildingName(121.5002099, 25.0400609));
        assertNull(sails.getInBuildingName(121.5008052, 25.0410418));
        assertNull(sails.findRegionByName("Nowhere"));

        // Truncated JSON is rejected rather than partly loaded.
        assertFalse(sails.loadBuilding(new ByteArrayInputStream("{\"name\": ".getBytes(StandardCharsets.UTF_8))));
        assertFalse("a link to no waypoint", load(sails, "1", "0", "1F"));
        assertFalse("a waypoint in no region", load(sails, "0", "1", "1F"));
        assertFalse("a region on no floor", load(sails, "0", "0", "9F"));
        assertNotNull("the loaded building stays", sails.findRegionByName("Cafe"));
        assertTrue(load(sails, "0", "0", "1F"));
        // A successful load replaces every region, so the old cafe is gone.
        assertNull(sails.findRegionByName("Cafe"));
    }

    @Test
    public void routesBetweenRegionsAreMeasuredAndCached()
    {
        SAILS sails = sample();
        LocationRegion cafe = sails.findRegionByName("Cafe");
        LocationRegion bookstore = sails.findRegionByName("Bookstore");
        RoutingInfo info = sails.route3D(cafe, bookstore);
        assertTrue(info.success);
        assertEquals(66, info.getDistance());
        // Cafe, the corridor and the elevator's first-floor stop.
        assertEquals(33, info.currentFloorDistance);
        // A route that starts at a region has the same list as its path and its full path.
        assertSame(info.getPathNodes(), info.fullPathNodes);
        // The route is cached per pair of regions until clearRouteCache is called.
        assertSame(info, sails.route3D(cafe, bookstore));
        sails.clearRouteCache();
        assertNotSame(info, sails.route3D(cafe, bookstore));
        // From a region to itself: its one waypoint.
        RoutingInfo here = sails.route3D(cafe, cafe);
        assertTrue(here.success);
        assertEquals(1, here.getPathNodes().size());
        assertEquals(0, here.getDistance());

        // The escalator only goes up.
        PathRoutingManager.routeMode = PathRoutingManager.ESCALATOR_ONLY;
        RoutingInfo failed = sails.route3D(bookstore, cafe);
        assertFalse(failed.success);
        assertTrue(failed.getPathNodes().isEmpty());
        // A failed route reports its current-floor distance as Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, failed.currentFloorDistance);
    }

    @Test
    public void theLocationIsMatchedOntoThePathOnItsFloor()
    {
        SAILS sails = sample();
        LocationRegion bookstore = sails.findRegionByName("Bookstore");
        // route3D with only a target starts from the located position, and none is set yet.
        assertFalse("no fix, no route", sails.route3D(bookstore).success);
        List<GeoNode> saved = sails.route3D(sails.findRegionByName("Cafe"), bookstore).getPathNodes();

        LocatingEngine.fix(sails, CORRIDOR_LON, CORRIDOR_LAT, "1F");
        RoutingInfo info = sails.route3DwithSavedRoutedPath(saved, bookstore);
        assertEquals(0.5, info.offset, 0.05);
        GeoNode point = info.getPathNodes().get(0);
        assertEquals(121.5001783, point.longitude, 1e-7);
        assertEquals(25.0401198, point.latitude, 1e-7);
        assertEquals("1F", point.floorname);
        // The matched point replaces the path's first two nodes; after it, the path goes on with
        // saved's nodes from index 2.
        assertEquals(saved.subList(2, saved.size()), info.getPathNodes().subList(1, info.getPathNodes().size()));
        assertEquals(20, info.currentFloorDistance);
        // 53 m remain from the matched point, against 66 m for the whole saved path.
        assertEquals(53, info.getDistance());
        assertSame(saved, info.fullPathNodes);

        // Without a saved path, a new route from the nearest node, matched the same way.
        RoutingInfo fresh = sails.route3DwithSavedRoutedPath(null, bookstore);
        assertEquals(0.5, fresh.offset, 0.05);
        assertEquals(53, fresh.getDistance());

        // Matched onto the current path, which starts further on; the saved one stays the full path.
        RoutingInfo current = sails.route3DwithSavedRoutedPath(saved, saved.subList(2, saved.size()), bookstore);
        // The current path starts at saved node 2, which lies about 10 m from the position, so the
        // offset grows to 10.
        assertEquals(10, current.offset, 0.1);
        assertSame(saved.get(3), current.getPathNodes().get(1));
        assertSame(saved, current.fullPathNodes);

        // The path has no segment on the second floor.
        LocatingEngine.fix(sails, CORRIDOR_LON, CORRIDOR_LAT, "2F");
        RoutingInfo elsewhere = sails.route3DwithSavedRoutedPath(saved, bookstore);
        // No path segment lies on the position's floor, so the offset is Double.MAX_VALUE and the
        // saved path comes back unchanged.
        assertEquals(Double.MAX_VALUE, elsewhere.offset, 0);
        assertSame(saved, elsewhere.getPathNodes());
    }
}
