/*
 * Tests PathFinder's search and cost rules, both on hand-built nodes and through SAILS routes on
 * the sample building. Tests set the static settings routeMode, avoidCross and highCostMode
 * directly; because they are static, their values carry over between tests in the same run.
 * Reachability is read from a node's cost, since findPath gives true even when the end is not
 * reached.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrovia.engine.PathFinder.PathNode;
import com.fenrovia.engine.SAILS.GeoNode;
import com.fenrovia.engine.WaypointGraph.Waypoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PathFinderTest
{
    /**
     * Standalone floors for hand-built nodes; they belong to no building.
     */
    private static final Floor FIRST = new Floor(0, 1, "1F", "First floor");
    private static final Floor SECOND = new Floor(1, 2, "2F", "Second floor");
    private SAILS sails;

    @Before
    public void setUp()
    {
        // A fresh building per test, so each test starts with an empty route cache.
        sails = SAILSTest.sample();
    }

    /**
     * A node the given metres east and north of a corner of the map.
     */
    private static PathNode node(Floor floor, double east, double north, LocationRegion region)
    {
        // 1e-5 degrees of latitude is about 1.1 m; at latitude 25.04 the same step of longitude is
        // about 1.0 m. Every node gets waypoint index 0 and no links; edges are set by each test.
        return new PathNode(new Waypoint(0, 121.5 + east * 1e-5, 25.04 + north * 1e-5, region), floor);
    }

    private static LocationRegion region(String type, String subtype)
    {
        LocationRegion region = new LocationRegion();
        region.type = type;
        region.subtype = subtype;
        return region;
    }

    /**
     * The first transfer region on a path.
     */
    static LocationRegion transfer(List<GeoNode> path)
    {
        // Scans in path order; route3D between two regions returns the uncut path, so every node
        // is present.
        for (GeoNode node : path)
        {
            if (node.BelongsRegion != null && "transfer".equals(node.BelongsRegion.type))
            {
                return node.BelongsRegion;
            }
        }
        return null;
    }

    @Test
    public void theRouteModeChoosesTheTransfer()
    {
        LocationRegion cafe = sails.findRegionByName("Cafe");
        LocationRegion bookstore = sails.findRegionByName("Bookstore");
        // By mode, from 0 to 10; in mode 8 the stairs and the escalator are nearly as long.
        String[] expected = {"elevator", "stair", "escalator", "elevator", "elevator", "elevator",
                "elevator", "escalator", null, "stair", "escalator"};
        for (int mode = 0; mode < expected.length; mode++)
        {
            if (expected[mode] != null)
            {
                PathRoutingManager.routeMode = mode;
                // Without clearing, route3D would return the route cached for the previous mode,
                // since its key holds only the two regions.
                sails.clearRouteCache();
                assertEquals("mode " + mode, expected[mode], transfer(sails.route3D(cafe, bookstore).getPathNodes()).subtype);
            }
        }
    }

    @Test
    public void theRouteModeBlocksTransfersOfOtherSubtypes()
    {
        String[] subtypes = {"stair", "escalator", "elevator", "wheel-elevator", "non-wheel", "through", null};
        // By mode, from 0 to 11: whether each subtype may be entered.
        String[] allowed = {"YYYNYYY", "YNNNYYY", "NYNNYYY", "NNYNYYY", "NYYNYYY", "NNYYNYY",
                "YYYNYYY", "YYYNYYY", "YYYNYYY", "YYYNYYY", "YYYNYYY", "NNNNNYY"};
        for (int mode = 0; mode < allowed.length; mode++)
        {
            PathRoutingManager.routeMode = mode;
            for (int i = 0; i < subtypes.length; i++)
            {
                // Fresh nodes on each pass, so no cost or parent is left over from the previous
                // search.
                PathNode from = node(FIRST, 0, 0, null);
                PathNode to = node(FIRST, 3, 4, region("transfer", subtypes[i]));
                from.edges.add(to);
                assertTrue(PathFinder.findPath(Arrays.asList(from, to), from, to, true));
                // Example: mode 3, "NNYNYYY", lets the search enter an elevator but not a stair or
                // an escalator.
                assertEquals("mode " + mode + ", " + subtypes[i], allowed[mode].charAt(i) == 'Y', to.cost != -1);
            }
        }
    }

    @Test
    public void edgesThroughRegionsArePenalizedUnlessTheyMayBeCrossed()
    {
        String[] types = {null, "cross", "not_cross", "shop"};
        // With avoidCross off, then on: whether an edge from or to a region of each type is penalized.
        String[] penalized = {"NNYY", "NNYN"};
        for (int k = 0; k < penalized.length; k++)
        {
            PathFinder.avoidCross = k == 1;
            for (int i = 0; i < types.length; i++)
            {
                LocationRegion region = types[i] == null ? null : region(types[i], null);
                // 100000 marks a penalized edge; the plain edge from (0,0) to (3,4) is about 5 m.
                // Each type is checked from both ends of the edge. With avoidCross off,
                // "not_cross" and "shop" are penalized; with it on, only "not_cross" is.
                assertEquals(types[i], penalized[k].charAt(i) == 'Y', PathFinder.edgeCost(node(FIRST, 0, 0, region), node(FIRST, 3, 4, null)) == 100000);
                assertEquals(types[i], penalized[k].charAt(i) == 'Y', PathFinder.edgeCost(node(FIRST, 0, 0, null), node(FIRST, 3, 4, region)) == 100000);
            }
        }

        // On the second floor, the food court is a short cut past the corridor's bend.
        PathRoutingManager manager = new SAILSMapView(RuntimeEnvironment.getApplication(), sails).getRoutingManager();
        LocationRegion pharmacy = sails.findRegionByName("Pharmacy");
        LocationRegion toyShop = sails.findRegionByName("Toy Shop");
        manager.locationRegionCrossable(false);
        // With crossing off the route keeps to the corridor and has five nodes; with it on, the
        // third node lies in the food court.
        assertEquals(5, sails.route3D(pharmacy, toyShop).getPathNodes().size());
        manager.locationRegionCrossable(true);
        assertEquals(sails.findRegionByName("Food Court"), sails.route3D(pharmacy, toyShop).getPathNodes().get(2).BelongsRegion);
    }

    @Test
    public void floorChangesCostByModeAndSubtype()
    {
        PathNode stair = node(FIRST, 0, 0, region("transfer", "stair"));
        PathNode escalator = node(FIRST, 0, 0, region("transfer", "escalator"));
        PathNode elevator = node(FIRST, 0, 0, region("transfer", "elevator"));
        PathNode up = node(SECOND, 0, 0, null);
        // With highCostMode on, a stair edge onto another floor costs 100000; with it off, 500.
        PathFinder.highCostMode = true;
        assertEquals(100000, PathFinder.edgeCost(stair, up));
        PathFinder.highCostMode = false;
        assertEquals(500, PathFinder.edgeCost(stair, up));
        assertEquals(500, PathFinder.transitionCost(elevator, up, PathRoutingManager.WHEEL));

        // The preferred transfer costs 10 in each mode, and the others are priced higher.
        // ESCALATOR_AND_STAIR_FIRST prices the elevator at 10000000.
        assertEquals(6000, PathFinder.transitionCost(stair, up, PathRoutingManager.ELEVATOR_FIRST));
        assertEquals(3000, PathFinder.transitionCost(escalator, up, PathRoutingManager.ELEVATOR_FIRST));
        assertEquals(10, PathFinder.transitionCost(elevator, up, PathRoutingManager.ELEVATOR_FIRST));
        assertEquals(10, PathFinder.transitionCost(escalator, up, PathRoutingManager.ESCALATOR_FIRST));
        assertEquals(15000, PathFinder.transitionCost(elevator, up, PathRoutingManager.ESCALATOR_FIRST));
        assertEquals(10000000, PathFinder.transitionCost(elevator, up, PathRoutingManager.ESCALATOR_AND_STAIR_FIRST));
        assertEquals(10, PathFinder.transitionCost(stair, up, PathRoutingManager.STAIR_FIRST));

        // A climb costs more with each stair leg behind it; staying in an elevator costs less.
        PathNode stair2 = node(SECOND, 0, 0, region("transfer", "stair"));
        PathNode stair3 = node(FIRST, 0, 0, region("transfer", "stair"));
        // Parent links give stair3 two stair legs behind it, which raises its next climb to 8640.
        stair2.parent = stair;
        stair3.parent = stair2;
        assertEquals(8640, PathFinder.transitionCost(stair3, up, PathRoutingManager.SMART_MODE));
        PathNode elevator2 = node(SECOND, 0, 0, region("transfer", "elevator"));
        elevator2.parent = elevator;
        assertEquals(150, PathFinder.transitionCost(elevator2, up, PathRoutingManager.SMART_MODE));
    }

    @Test
    public void sharpTurnsCostThePenalty()
    {
        PathNode a = node(FIRST, 0, 0, null);
        // a→b heads (10, 1), the same heading as b→straight. b→turn heads (-1, 10), and the dot
        // product -10 + 10 = 0 makes it exactly a right-angle turn.
        PathNode b = node(FIRST, 10, 1, null);
        PathNode straight = node(FIRST, 20, 2, null);
        PathNode turn = node(FIRST, 9, 11, null);
        a.edges.add(b);
        b.edges.add(straight);
        b.edges.add(turn);
        // Called with false, findPath gives false here, yet it still sets the cost of every node
        // it reaches.
        assertFalse(PathFinder.findPath(Arrays.asList(a, b, straight, turn), a, turn, false));
        int toB = PathFinder.edgeCost(a, b);
        assertEquals(toB + PathFinder.edgeCost(b, straight), straight.cost);
        // Costs add edge by edge, and the turn adds turnPenalty once on top.
        assertEquals(toB + PathFinder.edgeCost(b, turn) + PathFinder.turnPenalty, turn.cost);

        // An unreached end still gives true, with its cost left at -1; a node outside the graph gives false.
        assertTrue(PathFinder.findPath(Arrays.asList(b, a), b, a, true));
        // Only a has an edge, to b, so the search from b never reaches a. a's cost is -1 again
        // although a was reached in the first search.
        assertEquals(-1, a.cost);
        assertFalse(PathFinder.findPath(Arrays.asList(a, b), a, turn, true));
    }
}
