/*
 * Drives a map view's routing manager over the sample building under Robolectric, recording each
 * listener callback as a string so tests can check the exact order of the calls. Results reach the
 * listener through the main looper, so await idles that looper in steps until a condition holds.
 * route sets start and target, enables the handler and waits for a drawing or a failure. Each test
 * starts from setUp's freshly loaded building, map view and listener. tearDown disables the
 * handler and then waits until handlerRunning clears, so no routing loop is still working when the
 * next test begins.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenrovia.engine.PathRoutingManager.SwitchFloorInfo;
import com.fenrovia.engine.SAILS.GeoNode;
import com.fenrovia.engine.SAILSLocationManager.SwitchFloorStatus;
import com.fenrovia.engine.core.model.GeoPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PathRoutingManagerTest
{
    private SAILS sails;
    private SAILSMapView mapView;
    private PathRoutingManager manager;
    private LocationRegion cafe;
    private LocationRegion bookstore;
    /**
     * The listener's calls, in order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The latest switch-floor list, written as "nodeType direction from to; " per entry, so a test
     * can compare a whole list as one string.
     */
    private String switchFloorInfos;

    @Before
    public void setUp()
    {
        // sample() also puts routing's static settings back to their defaults, so a route mode set
        // by an earlier test does not carry over.
        sails = SAILSTest.sample();
        mapView = new SAILSMapView(RuntimeEnvironment.getApplication(), sails);
        manager = mapView.getRoutingManager();
        cafe = sails.findRegionByName("Cafe");
        bookstore = sails.findRegionByName("Bookstore");
        manager.setOnRoutingUpdateListener(new PathRoutingManager.OnRoutingUpdateListener()
        {
            public void onArrived(LocationRegion locationRegion) { events.add("arrived " + locationRegion.getName()); }

            public void onRouteSuccess() { events.add("success"); }

            public void onRouteFail() { events.add("fail"); }

            public void onPathDrawFinish() { events.add("drawn"); }

            public void onTotalDistanceRefresh(int distance) { events.add("distance " + distance); }

            public void onReachNearestTransferDistanceRefresh(int distance, int nodeType) { events.add("transfer " + distance + " " + nodeType); }

            // Only the nearest index goes into events. The list itself replaces switchFloorInfos,
            // so that field always holds the latest refresh only.
            public void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> infos, int nearestFloorInfoIndex)
            {
                events.add("switch " + nearestFloorInfoIndex);
                StringBuilder text = new StringBuilder();
                for (SwitchFloorInfo info : infos)
                {
                    text.append(String.format("%d %d %s %s; ", info.nodeType, info.direction, info.fromFloorname, info.toFloorname));
                }
                switchFloorInfos = text.toString();
            }

            public void onPathRearranged() { events.add("rearranged"); }
        });
    }

    @After
    public void tearDown() throws InterruptedException
    {
        // The loop can still be finishing a pass after disableHandler returns, so this polls
        // handlerRunning every 20 ms until it clears.
        manager.disableHandler();
        while (manager.handlerRunning)
        {
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper, where the routing thread posts its results, until the condition holds.
     */
    private void await(BooleanSupplier condition) throws InterruptedException
    {
        // At most 200 rounds, each idling 100 ms of looper time and sleeping 20 ms of real time
        // for the routing loop. A condition that never holds fails after about four seconds of
        // sleeping, and the failure message carries the listener calls.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("listener calls: " + events, condition.getAsBoolean());
    }

    private void route(LocationRegion start, LocationRegion target) throws InterruptedException
    {
        // Both ends are set before enabling, because enableHandler returns false while either end
        // is unset.
        manager.setStartRegion(start);
        manager.setTargetRegion(target);
        assertTrue(manager.enableHandler());
        // Waiting for either outcome lets a failing route end the wait too, so the caller can
        // assert on events in both cases.
        await(() -> events.contains("drawn") || events.contains("fail"));
    }

    @Test
    public void routesBetweenTwoRegions() throws InterruptedException
    {
        route(cafe, bookstore);
        // No position has been located in this test, and the nearest switch-floor index comes back
        // as -1.
        assertEquals(Arrays.asList("distance 66", "success", "switch -1", "drawn"), events);
        assertTrue(manager.isRoutingSuccess());
        List<GeoNode> path = manager.getCurrentAllPathNodes();
        assertSame(cafe, path.get(0).BelongsRegion);
        assertSame(sails.findRegionByName("Elevator 1F"), PathFinderTest.transfer(path));
        assertSame(bookstore, path.get(path.size() - 1).BelongsRegion);
        // Enabling switches the browsed floor to the floor of the start region.
        assertEquals("1F", mapView.getCurrentBrowseFloorName());

        // Corners become arcs; the ends and the floor changes stay where they are.
        List<GeoNode> round = manager.getCurrentAllPathRoundNodes();
        assertSame(path.get(0), round.get(0));
        assertSame(path.get(path.size() - 1), round.get(round.size() - 1));
        // The ends, the elevator's three stops and six points on each corner's arc.
        assertEquals(29, round.size());
        for (GeoNode node : round)
        {
            assertTrue(Math.abs(node.longitude - 121.5003) < 0.001 && Math.abs(node.latitude - 25.0401) < 0.001);
        }

        // Grey runs of the whole route, then a stroke and a line for each run on the browsed floor.
        assertTrue(mapView.getOverlays().contains(manager.routeOverlay));
        assertEquals(6, manager.routeOverlay.getOverlayItems().size());
        List<GeoPoint> onFloor = manager.getCurrentFloorRoutingPathNodes();
        assertEquals(path.get(0).longitude, onFloor.get(0).longitude, 0);
        // The drawn first-floor line starts at the path's first node and ends at the latitude of
        // its fourth node, where the path reaches the elevator.
        assertEquals(path.get(3).latitude, onFloor.get(onFloor.size() - 1).latitude, 0);
        // Two markers, one of them keyed by the target region.
        assertEquals(2, mapView.getMarkerManager().markers.size());
        assertTrue(mapView.getMarkerManager().markers.containsKey(bookstore));

        // A right-angled corner whose legs run due east and due north is rounded as well.
        String building = "{\"name\": \"L\", \"outline\": [[121.4999, 25.0399], [121.5002, 25.0399], [121.5002, 25.0402]],"
                + " \"floors\": [{\"name\": \"1F\", \"number\": 1, \"desc\": \"First floor\", \"waypoints\": ["
                + "{\"lon\": 121.5, \"lat\": 25.04, \"region\": 0, \"links\": [1]}, {\"lon\": 121.5001, \"lat\": 25.04, \"links\": [0, 2]},"
                + " {\"lon\": 121.5001, \"lat\": 25.0401, \"region\": 1, \"links\": [1]}]}], \"regions\": ["
                + "{\"name\": \"West\", \"floor\": \"1F\", \"type\": \"shop\", \"polygon\": [[121.4999, 25.0399], [121.5, 25.0399], [121.5, 25.0401]]},"
                + " {\"name\": \"North\", \"floor\": \"1F\", \"type\": \"shop\", \"polygon\": [[121.5, 25.0401], [121.5002, 25.0401], [121.5002, 25.0402]]}]}";
        // A successful load replaces the whole building. The handler enabled by route is still
        // running, so setting new ends below routes again without another enableHandler call.
        assertTrue(sails.loadBuilding(new ByteArrayInputStream(building.getBytes(StandardCharsets.UTF_8))));
        events.clear();
        manager.setStartRegion(sails.findRegionByName("West"));
        manager.setTargetRegion(sails.findRegionByName("North"));
        await(() -> events.contains("drawn"));
        round = manager.getCurrentAllPathRoundNodes();
        // 8 = the 2 ends + 6 points on the single corner's arc.
        assertEquals(8, round.size());
        for (GeoNode node : round)
        {
            // Every point stays within 0.00006 degrees of the middle of the L.
            assertTrue(Math.abs(node.longitude - 121.50005) < 0.00006 && Math.abs(node.latitude - 25.04005) < 0.00006);
        }
    }

    @Test
    public void anUnreachableTargetFails() throws InterruptedException
    {
        // The escalator only goes up, and the bookstore is two floors above the cafe, so no route
        // leads down to the cafe in this mode.
        manager.setRouteMode(PathRoutingManager.ESCALATOR_ONLY);
        route(bookstore, cafe);
        // A failure reports nothing else: no distance, no switch-floor list and no drawing.
        assertEquals(Arrays.asList("fail"), events);
        assertFalse(manager.isRoutingSuccess());
        assertNull(manager.getCurrentAllPathNodes());
    }

    @Test
    public void aNewRouteModeReRoutesAndRoutingOnlyOnceKeepsTheFirstPath() throws InterruptedException
    {
        // With routingOnlyOnce on, later passes still report their figures but keep the first
        // path.
        manager.routingOnlyOnce(true);
        route(cafe, bookstore);
        List<GeoNode> first = manager.getCurrentAllPathNodes();
        manager.setRouteMode(PathRoutingManager.STAIR_ONLY);
        // 96 m is the stair route's distance; the reported figure changes while the stored path
        // object stays the same.
        await(() -> events.contains("distance 96"));
        assertSame(first, manager.getCurrentAllPathNodes());

        // routingOnceRefresh lets the next routing replace the kept path, so the escalator mode
        // then moves the transfer to the escalator.
        manager.routingOnceRefresh();
        manager.setRouteMode(PathRoutingManager.ESCALATOR_ONLY);
        await(() -> PathFinderTest.transfer(manager.getCurrentAllPathNodes()) == sails.findRegionByName("Escalator 1F"));
    }

    @Test
    public void enablingWithoutStartOrTargetFails()
    {
        // With neither end set, the target is checked first, so the toast names the target.
        assertFalse(manager.enableHandler());
        assertEquals("Unset Target Point", ShadowToast.getTextOfLatestToast());
        manager.setTargetRegion(cafe);
        assertFalse(manager.enableHandler());
        assertEquals("Unset Start Point", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isRoutingEnable());
    }

    @Test
    public void switchFloorInfosTellEachTransfer() throws InterruptedException
    {
        // A located position on the corridor gives the route a nearest transfer, the elevator 33 m
        // away, at index 0 of the list.
        LocatingEngine.fix(sails, SAILSTest.CORRIDOR_LON, SAILSTest.CORRIDOR_LAT, "1F");
        route(cafe, bookstore);
        // One elevator ride through the second floor, then the destination; the ride is nearest.
        assertEquals("7 1 1F 3F; 8 3 3F Bookstore; ", switchFloorInfos);
        assertTrue(events.toString(), events.containsAll(Arrays.asList("switch 0", "transfer 33 7")));

        manager.setRouteMode(PathRoutingManager.STAIR_ONLY);
        // Stair-only routing lists each floor change as its own entry, 1F to 2F and then 2F to 3F,
        // before the destination entry.
        await(() -> "5 1 1F 2F; 5 1 2F 3F; 8 3 3F Bookstore; ".equals(switchFloorInfos));
        manager.setStartRegion(bookstore);
        manager.setTargetRegion(cafe);
        // Reversed ends give the downward entries, ending with the cafe on 1F.
        await(() -> "5 2 3F 2F; 5 2 2F 1F; 8 3 1F Cafe; ".equals(switchFloorInfos));
        // The nearest index is 2, the destination entry, whose floor 1F is the located position's
        // floor.
        assertTrue(events.contains("switch 2"));
    }

    @Test
    public void navigatesFromTheLocation() throws InterruptedException
    {
        LocatingEngine.fix(sails, SAILSTest.CORRIDOR_LON, SAILSTest.CORRIDOR_LAT, "1F");
        // MY_LOCATION starts the route at the located position.
        manager.setStartRegion(PathRoutingManager.MY_LOCATION);
        manager.setTargetRegion(bookstore);
        assertTrue(manager.enableHandler());
        // Checked before any waiting: enableHandler switches the browsed floor to the located
        // floor at once.
        assertEquals("1F", mapView.getCurrentBrowseFloorName());
        await(() -> events.contains("success"));
        // 53 m from the matched corridor point, against 66 m from the cafe itself; 20 m of it lies
        // on the current floor.
        assertEquals(53, manager.getPathDistance());
        assertEquals(20, manager.getCurrentFloorRemainingDistance());
        // Along the corridor, ten degrees north of east.
        await(() -> Math.abs(sails.locationManager.pathBearing - 80) < 1);

        // Seven metres off the path, beside the cafe.
        LocatingEngine.fix(sails, 121.5002099, 25.0400609, "1F");
        // Leaving the path makes the manager route again and report onPathRearranged.
        await(() -> events.contains("rearranged"));
        // Four metres before the elevator.
        LocatingEngine.fix(sails, 121.5002657, 25.0401886, "1F");
        await(() -> sails.locationManager.switchFloorStatus == SwitchFloorStatus.ON_ELEVATOR_UP);
        // Entering the elevator also sets the shared floor-switch threshold to -100.
        assertEquals(-100, LocatorParams.floorSwitchThreshold);

        LocatingEngine.fix(sails, 121.5004399, 25.0400703, "3F");
        // Arriving inside the target region reports onArrived and turns routing off.
        await(() -> events.contains("arrived Bookstore"));
        assertTrue(manager.isArriveTarget());
        assertFalse(manager.isRoutingEnable());
    }

    @Test
    public void anotherBrowsedFloorRedrawsTheRouteAndDisablingClearsIt() throws InterruptedException
    {
        route(cafe, bookstore);
        List<GeoNode> path = manager.getCurrentAllPathNodes();
        // Within 250 ms of the last drawing, which is put off until then.
        events.clear();
        // Browsing another floor makes the manager draw the route's part on that floor.
        mapView.loadFloorMap("3F");
        await(() -> events.contains("drawn"));
        List<GeoPoint> onFloor = manager.getCurrentFloorRoutingPathNodes();
        // The third-floor line starts at the path's sixth node, where the elevator arrives on 3F.
        assertEquals(path.get(5).longitude, onFloor.get(0).longitude, 0);
        assertEquals(path.get(path.size() - 1).latitude, onFloor.get(onFloor.size() - 1).latitude, 0);

        // Disabling drops the path, removes the overlay from the map, empties its items and clears
        // the markers.
        manager.disableHandler();
        assertFalse(manager.isRoutingEnable());
        assertNull(manager.getCurrentAllPathNodes());
        assertFalse(mapView.getOverlays().contains(manager.routeOverlay));
        assertTrue(manager.routeOverlay.getOverlayItems().isEmpty());
        assertTrue(mapView.getMarkerManager().markers.isEmpty());

        // Enabled again at once, while the last loop still runs: it routes the new pair.
        events.clear();
        manager.setStartRegion(bookstore);
        manager.setTargetRegion(cafe);
        assertTrue(manager.enableHandler());
        await(() -> events.contains("drawn"));
        assertSame(cafe, manager.getCurrentAllPathNodes().get(manager.getCurrentAllPathNodes().size() - 1).BelongsRegion);

        // Disabled while a pass's result waits for the main thread: none of it is applied.
        mapView.loadFloorMap("1F");
        // Waits, up to 200 × 10 ms, until that result is queued on the main looper.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
        {
            Thread.sleep(10);
        }
        // Disabling before the queued result runs means idling afterwards must apply none of it.
        manager.disableHandler();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.getCurrentAllPathNodes());
        assertTrue(mapView.getMarkerManager().markers.isEmpty());
        // Waits until the routing loop has actually stopped.
        await(() -> !manager.handlerRunning);
    }
}
