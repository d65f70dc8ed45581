/*
 * Runs one routing from the command line under Robolectric. It reads the building file, the two
 * region names and the route mode from system properties. It then enables the map view's routing
 * manager and idles the main looper until the listener reports a drawing or a failure. Finally it
 * prints the path nodes, the total distance and each floor change the listener collected.
 */
package com.fenrovia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.PathRoutingManager.SwitchFloorInfo;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's example: an app that loads a building, routes between two of its regions and prints
 * what the routing manager reports. Run it with
 * mvn -q test -Dtest=RoutingExample -Dfrom=NAME -Dto=NAME [-Dmode=N] [-Dbuilding=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingExample
{
    /**
     * Indexed by nodeType - SwitchFloorInfo.STAIR and direction - SwitchFloorInfo.UP, so their
     * order must follow those constants.
     */
    private static final String[] TYPES = {"stair", "escalator", "elevator", "destination"};
    private static final String[] DIRECTIONS = {"up", "down", "to the target"};

    @Test
    public void route() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        SAILS sails = new SAILS(context);
        String file = System.getProperty("building");
        // Reads the given file or the bundled resource; either stream is closed as soon as loading
        // ends.
        try (InputStream in = file == null ? getClass().getResourceAsStream("/building.json") : new FileInputStream(file))
        {
            if (!sails.loadBuilding(in))
            {
                System.out.println("The building file can't be read.");
                return;
            }
        }
        String from = System.getProperty("from", "Cafe");
        String to = System.getProperty("to", "Bookstore");
        LocationRegion start = sails.findRegionByName(from);
        LocationRegion target = sails.findRegionByName(to);
        if (start == null || target == null)
        {
            System.out.println("Unknown region: " + (start == null ? from : to));
            return;
        }

        SAILSMapView mapView = new SAILSMapView(context, sails);
        PathRoutingManager manager = mapView.getRoutingManager();
        // The mode defaults to 0; a value that is not a number throws NumberFormatException.
        manager.setRouteMode(Integer.parseInt(System.getProperty("mode", "0")));
        manager.setStartRegion(start);
        manager.setTargetRegion(target);
        final List<SwitchFloorInfo> switchFloorInfos = new ArrayList<>();
        // One-element arrays, so the anonymous listener can write values the method reads
        // afterwards.
        final int[] distance = {0};
        // done[0] means routing has finished and done[1] means it failed; onRouteFail sets both.
        final boolean[] done = {false, false};
        manager.setOnRoutingUpdateListener(new PathRoutingManager.OnRoutingUpdateListener()
        {
            public void onArrived(LocationRegion locationRegion) { }

            public void onRouteSuccess() { }

            public void onRouteFail() { done[0] = done[1] = true; }

            public void onPathDrawFinish() { done[0] = true; }

            public void onTotalDistanceRefresh(int pathRemainingDistance) { distance[0] = pathRemainingDistance; }

            public void onReachNearestTransferDistanceRefresh(int distance, int nodeType) { }

            public void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> infos, int nearestFloorInfoIndex)
            {
                switchFloorInfos.clear();
                switchFloorInfos.addAll(infos);
            }

            public void onPathRearranged() { }
        });
        manager.enableHandler();
        // Up to 100 rounds of 100 ms looper idling and 50 ms of sleep.
        for (int i = 0; i < 100 && !done[0]; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // A timeout and a failure are both reported as no route.
        if (!done[0] || done[1])
        {
            System.out.printf("No route from %s to %s in mode %d.%n", from, to, manager.getRouteMode());
            manager.disableHandler();
            return;
        }
        System.out.printf("Route from %s to %s in mode %d:%n", from, to, manager.getRouteMode());
        for (SAILS.GeoNode node : manager.getCurrentAllPathNodes())
        {
            System.out.printf("  %s  %.7f, %.7f  %s%n", node.floorname, node.longitude, node.latitude,
                    node.BelongsRegion == null ? "" : node.BelongsRegion.getName());
        }
        System.out.printf("Distance: %d m%n", distance[0]);
        for (SwitchFloorInfo info : switchFloorInfos)
        {
            System.out.printf("  %s %s, from %s to %s%n", TYPES[info.nodeType - SwitchFloorInfo.STAIR],
                    DIRECTIONS[info.direction - SwitchFloorInfo.UP], info.fromFloorname, info.toFloorname);
        }
        // Disabling stops the routing loop before the test ends.
        manager.disableHandler();
    }
}
