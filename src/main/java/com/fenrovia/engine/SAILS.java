/*
 * Loads a building from JSON into floors, regions and per-floor waypoint graphs, then answers
 * location questions and finds routes over them. loadBuilding parses into local lists and swaps
 * them in together, clearing the route cache. buildGraph joins every floor's waypoints into one
 * list of PathNodes, linked across floors through transfer regions. route runs PathFinder over
 * that list and walks parent links back from the end to make GeoNodes. Routes that start from the
 * location go through matchToLocation, which cuts the path at the point nearest the position held
 * in locationManager; measure then fills in the distances.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.util.Log;

import com.fenrovia.engine.PathFinder.PathNode;
import com.fenrovia.engine.WaypointGraph.Waypoint;
import com.fenrovia.engine.core.util.MercatorProjection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

/**
 * A building, its floors, waypoints and regions, the user's location and the routes between them.
 */
public class SAILS
{
    /**
     * Mean earth radius in metres, used by the haversine distance below.
     */
    private static final double EARTH_RADIUS = 6371000;

    /**
     * Every location getter reads from here, and route3D(target) uses its detectedFloor to choose
     * the start node.
     */
    public SAILSLocationManager locationManager = new SAILSLocationManager();
    /**
     * When true and a route start point is set, getLongitude and getLatitude report that point
     * instead of the location.
     */
    public boolean snapToPath = false;
    boolean useGPS = false;
    /**
     * Bit flags read by checkMode.
     */
    int mode = 0;
    /**
     * In file order, so each Floor's index is also its position in the floors array of the JSON;
     * loadBuilding relies on this to find a floor's waypoints again.
     */
    List<Floor> floors = new ArrayList<>();
    private List<LocationRegion> regions = new ArrayList<>();
    /**
     * The building's outline, under the building's name.
     */
    private LocationRegion outline = null;
    private final Context appContext;
    private double routeStartLongitude = 0;
    private double routeStartLatitude = 0;
    private List<GeoNode> pathRoutingNodeList = null;
    /**
     * Keyed by the list [start, target]. List equality compares elements, and LocationRegion keeps
     * Object's equals, so a new list holding the same two region objects finds the entry.
     */
    private final Map<List<LocationRegion>, RoutingInfo> routeCache = new ConcurrentHashMap<>();

    public SAILS(Context context)
    {
        // The application context is kept so that holding it does not tie this object to the
        // lifetime of an Activity.
        appContext = context.getApplicationContext();
    }

    public Context getAppContext()
    {
        return appContext;
    }

    /**
     * A point on a path, with its floor and the region of the waypoint it came from; the point
     * that matchToLocation projects onto the path has no region.
     */
    public static class GeoNode
    {
        public double longitude;
        public double latitude;
        public String floorname;
        public String floorDesc;
        public int floornumber;
        public LocationRegion BelongsRegion;

        public GeoNode(double longitude, double latitude)
        {
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }

    /**
     * A new RoutingInfo is a failed route.
     */
    public static class RoutingInfo
    {
        public boolean success = false;
        /**
         * Metres from the location to the path.
         */
        public double offset = 0;
        /**
         * Stays at Integer.MAX_VALUE until measure runs, as on a failed route.
         */
        public int currentFloorDistance = Integer.MAX_VALUE;
        /**
         * In route() this is the same list object as pathNodes; after matchToLocation, pathNodes
         * may start at the located point while this keeps the whole route.
         */
        public List<GeoNode> fullPathNodes = new ArrayList<>();
        List<GeoNode> pathNodes = new ArrayList<>();
        int distance = 0;

        public List<GeoNode> getPathNodes()
        {
            return pathNodes;
        }

        public int getDistance()
        {
            return distance;
        }
    }

    /**
     * Reads a building file and puts it in place of the loaded building. A file that can't be read
     * or parsed gives false and leaves the loaded building as it was.
     */
    public boolean loadBuilding(InputStream in)
    {
        try
        {
            // Reads the whole stream as UTF-8; the caller owns the stream. Any failure from here
            // up to the swap goes to the catch, so the fields are left untouched.
            JSONObject building = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            LocationRegion newOutline = new LocationRegion();
            newOutline.name = building.getString("name");
            newOutline.polygon = readPoints(building.getJSONArray("outline"));

            // Floors are read first because regions name their floor.
            JSONArray floorArray = building.getJSONArray("floors");
            List<Floor> newFloors = new ArrayList<>();
            Map<String, Floor> floorByName = new HashMap<>();
            for (int i = 0; i < floorArray.length(); i++)
            {
                JSONObject f = floorArray.getJSONObject(i);
                Floor floor = new Floor(i, f.getInt("number"), f.getString("name"), f.getString("desc"));
                newFloors.add(floor);
                // With duplicate floor names the later floor wins here, so regions naming it land
                // on that floor while both floors stay in the list.
                floorByName.put(floor.floorName, floor);
            }

            JSONArray regionArray = building.getJSONArray("regions");
            List<LocationRegion> newRegions = new ArrayList<>();
            for (int i = 0; i < regionArray.length(); i++)
            {
                JSONObject r = regionArray.getJSONObject(i);
                // A region on a floor that is not in the file fails the whole load.
                Floor floor = floorByName.get(r.getString("floor"));
                if (floor == null)
                {
                    throw new JSONException("no floor " + r.getString("floor"));
                }
                LocationRegion region = new LocationRegion();
                // The region's position in the regions array; goTo lists and a waypoint's "region"
                // refer to regions by this number.
                region.self = i;
                region.name = r.getString("name");
                region.floorName = floor.floorName;
                region.floorNumber = floor.floorNumber;
                region.type = r.getString("type");
                // A missing subtype becomes null rather than an empty string.
                region.subtype = r.optString("subtype", null);
                region.goToList = readInts(r.optJSONArray("goTo"));
                region.polygon = readPoints(r.getJSONArray("polygon"));
                newRegions.add(region);
            }

            // Waypoints come after all regions exist, because each waypoint may point at a region
            // by index. An index out of range throws and fails the load.
            for (Floor floor : newFloors)
            {
                JSONArray waypointArray = floorArray.getJSONObject(floor.index).getJSONArray("waypoints");
                for (int i = 0; i < waypointArray.length(); i++)
                {
                    JSONObject w = waypointArray.getJSONObject(i);
                    // A waypoint's index is its position in its floor's array, which the link pass
                    // uses to find its JSON object again.
                    floor.graph.waypoints.add(new Waypoint(i, w.getDouble("lon"), w.getDouble("lat"),
                            w.has("region") ? newRegions.get(w.getInt("region")) : null));
                }
                // Links are resolved only after all of the floor's waypoints exist, so a link may
                // point to a later waypoint. Links index the same floor only and are one-way: a
                // link from A to B adds nothing from B to A.
                for (Waypoint waypoint : floor.graph.waypoints)
                {
                    for (int link : readInts(waypointArray.getJSONObject(waypoint.index).optJSONArray("links")))
                    {
                        waypoint.links.add(floor.graph.waypoints.get(link));
                    }
                }
            }

            // Only reached when everything parsed, so the building is replaced as a whole; cached
            // routes refer to old regions and are dropped.
            outline = newOutline;
            floors = newFloors;
            regions = newRegions;
            clearRouteCache();
            return true;
        }
        catch (Exception e)
        {
            Log.e("SAILS", "cannot load the building", e);
            return false;
        }
    }

    /**
     * Each entry must be an array of at least two numbers, read as [longitude, latitude]; extra
     * values are ignored. An empty array gives a zero-length polygon, which isInRegion treats as
     * outside because its loop never runs.
     */
    private static double[][] readPoints(JSONArray array) throws JSONException
    {
        double[][] points = new double[array.length()][];
        for (int i = 0; i < points.length; i++)
        {
            points[i] = new double[]{array.getJSONArray(i).getDouble(0), array.getJSONArray(i).getDouble(1)};
        }
        return points;
    }

    private static int[] readInts(JSONArray array) throws JSONException
    {
        // An absent key arrives as null and gives an empty array.
        int[] values = new int[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = array.getInt(i);
        }
        return values;
    }

    /**
     * The first region of that name, or null.
     */
    public LocationRegion findRegionByName(String name)
    {
        // Scans in file order, so with duplicate names the earliest region wins; a null name
        // matches nothing.
        for (LocationRegion region : regions)
        {
            if (region.getName().equals(name))
            {
                return region;
            }
        }
        return null;
    }

    /**
     * The building's name, the same String each time, when the point lies inside its outline; else
     * null.
     */
    public String getInBuildingName(double longitude, double latitude)
    {
        // Gives null before any successful load, since outline is still null then.
        return outline != null && outline.isInRegion(longitude, latitude) ? outline.getName() : null;
    }

    public boolean isInThisBuilding()
    {
        return getInBuildingName(getProcessLongitude(), getProcessLatitude()) != null;
    }

    public double getProcessLongitude()
    {
        return locationManager.longitude;
    }

    public double getProcessLatitude()
    {
        return locationManager.latitude;
    }

    public int getFloorNumber()
    {
        // Gives 0 without a fix.
        return locationManager.detectedFloor == null ? 0 : locationManager.detectedFloor.floorNumber;
    }

    /**
     * The name of the located floor, or null without a fix.
     */
    public String getFloor()
    {
        return locationManager.detectedFloor == null ? null : locationManager.detectedFloor.floorName;
    }

    public boolean isLocationFix()
    {
        return locationManager.detectedFloor != null;
    }

    public boolean isUseGPS()
    {
        return useGPS;
    }

    public boolean checkMode(int flags)
    {
        // Every requested bit must be set: with mode 5, checkMode(4) is true and checkMode(6) is
        // false; checkMode(0) is always true.
        return (mode & flags) == flags;
    }

    /**
     * The route's start point when snapping to the path and one is set, else the location.
     */
    public double getLongitude()
    {
        return snapToPath && hasRouteStartPoint() ? routeStartLongitude : getProcessLongitude();
    }

    public double getLatitude()
    {
        return snapToPath && hasRouteStartPoint() ? routeStartLatitude : getProcessLatitude();
    }

    private boolean hasRouteStartPoint()
    {
        // Either coordinate being non-zero counts as a start point, so (121.5, 0) is still one.
        return routeStartLongitude != 0 || routeStartLatitude != 0;
    }

    /**
     * (0, 0) sets none.
     */
    public void setRouteStartPoint(double longitude, double latitude)
    {
        routeStartLongitude = longitude;
        routeStartLatitude = latitude;
    }

    public void setPathRoutingNodeList(List<GeoNode> nodes)
    {
        pathRoutingNodeList = nodes;
    }

    /**
     * Degrees clockwise from north, from 0 to 360, of the way from the first point to the second.
     */
    public static double GetBearDegree(double lon1, double lat1, double lon2, double lat2)
    {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double lambda = Math.toRadians(lon2 - lon1);
        double bearing = Math.toDegrees(Math.atan2(Math.sin(lambda) * Math.cos(phi2),
                Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(lambda)));
        // atan2 gives -180 to 180; adding 360 and taking the remainder maps that onto 0 to 360, so
        // a point due west gives -90 and then 270. Two equal points give 0.
        return (bearing + 360) % 360;
    }

    /**
     * Metres between two points, along the earth's surface.
     */
    public double getMapDistanceByLngLat(double lon1, double lat1, double lon2, double lat2)
    {
        // Haversine formula: 0.001 degrees of latitude gives 2 × 6371000 × 0.001 × π / 180, about
        // 111 m.
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    public void clearRouteCache()
    {
        routeCache.clear();
    }

    /**
     * The route between two regions, kept until the cache is cleared.
     */
    public RoutingInfo route3D(LocationRegion start, LocationRegion target)
    {
        // A cached route is returned as is even after PathFinder settings change, so callers clear
        // the cache after changing them.
        List<LocationRegion> key = Arrays.asList(start, target);
        RoutingInfo info = routeCache.get(key);
        if (info == null)
        {
            // The graph is rebuilt on each miss: the search writes cost and parent into the nodes,
            // and fresh nodes carry nothing over from an earlier search.
            List<PathNode> graph = buildGraph();
            info = route(graph, firstNodeIn(graph, start), firstNodeIn(graph, target));
            // Failed routes are cached as well, since info is stored whatever its success.
            routeCache.put(key, info);
        }
        return info;
    }

    /**
     * The route from the location, from the nearest node on the located floor, matched to the
     * location.
     */
    public RoutingInfo route3D(LocationRegion target)
    {
        List<PathNode> graph = buildGraph();
        PathNode start = null;
        double nearest = Double.MAX_VALUE;
        for (PathNode node : graph)
        {
            // getWorldX and getWorldY are the waypoint's longitude and latitude, so this is
            // great-circle distance in metres.
            double distance = getMapDistanceByLngLat(getProcessLongitude(), getProcessLatitude(), node.getWorldX(), node.getWorldY());
            // Floors are compared by identity, so detectedFloor must be one of this building's
            // Floor objects for any node to qualify.
            if (node.floor == locationManager.detectedFloor && distance < nearest)
            {
                nearest = distance;
                start = node;
            }
        }
        RoutingInfo info = route(graph, start, firstNodeIn(graph, target));
        // On success the path is cut at the point nearest the location, while fullPathNodes keeps
        // the whole route.
        return info.success ? matchToLocation(info.pathNodes, info.pathNodes) : info;
    }

    /**
     * The saved path matched to the location; without one, a new route from the location.
     */
    public RoutingInfo route3DwithSavedRoutedPath(List<GeoNode> savedPath, LocationRegion target)
    {
        return route3DwithSavedRoutedPath(savedPath, null, target);
    }

    /**
     * As above, matched onto the current path when there is one.
     */
    public RoutingInfo route3DwithSavedRoutedPath(List<GeoNode> savedPath, List<GeoNode> currentPath, LocationRegion target)
    {
        if (savedPath == null || savedPath.isEmpty())
        {
            return route3D(target);
        }
        // fullPathNodes becomes the saved path, while the cut is made on the current path, or on
        // the saved path when none is given.
        return matchToLocation(savedPath, currentPath == null ? savedPath : currentPath);
    }

    /**
     * One node per waypoint of every floor, with the waypoints' links and, from each waypoint of a
     * transfer region, an edge to every waypoint of the regions it leads to.
     */
    private List<PathNode> buildGraph()
    {
        // All nodes are made in a first pass so that edges in the second pass can reach a node on
        // any floor.
        List<PathNode> graph = new ArrayList<>();
        Map<Waypoint, PathNode> nodes = new HashMap<>();
        for (Floor floor : floors)
        {
            for (Waypoint waypoint : floor.graph.waypoints)
            {
                PathNode node = new PathNode(waypoint, floor);
                graph.add(node);
                nodes.put(waypoint, node);
            }
        }
        // Within a floor, edges follow the waypoint links one-way.
        for (Floor floor : floors)
        {
            for (Waypoint waypoint : floor.graph.waypoints)
            {
                PathNode node = nodes.get(waypoint);
                for (Waypoint link : waypoint.links)
                {
                    node.edges.add(nodes.get(link));
                }
                if (node.region != null && "transfer".equals(node.region.type))
                {
                    for (PathNode other : graph)
                    {
                        // Example: a stair region with goTo [7] gives every one of its waypoints
                        // an edge to every waypoint of region 7. The way back exists only if
                        // region 7 lists this region in its own goTo.
                        if (other.region != null && IntStream.of(node.region.goToList).anyMatch(self -> self == other.region.self))
                        {
                            node.edges.add(other);
                        }
                    }
                }
            }
        }
        return graph;
    }

    /**
     * Compares regions by identity and returns the first match in floor order, then waypoint
     * order. A null region matches the first node that has no region.
     */
    private static PathNode firstNodeIn(List<PathNode> graph, LocationRegion region)
    {
        for (PathNode node : graph)
        {
            if (node.region == region)
            {
                return node;
            }
        }
        return null;
    }

    private RoutingInfo route(List<PathNode> graph, PathNode start, PathNode end)
    {
        RoutingInfo info = new RoutingInfo();
        // findPath gives true whether or not the end was reached: an unreached end keeps cost -1.
        if (!PathFinder.findPath(graph, start, end, true) || end.cost == -1)
        {
            return info;
        }
        // Follows parent links from the end back to the node with no parent, the start.
        for (PathNode n = end; n != null; n = n.parent)
        {
            GeoNode node = new GeoNode(n.getWorldX(), n.getWorldY());
            node.floornumber = n.floor.floorNumber;
            node.floorname = n.floor.floorName;
            node.floorDesc = n.floor.floorDesc;
            node.BelongsRegion = n.region;
            // Inserting at the front turns the backward walk into a path running from start to
            // end.
            info.pathNodes.add(0, node);
        }
        info.success = true;
        // Shares the list with pathNodes instead of copying it.
        info.fullPathNodes = info.pathNodes;
        measure(info);
        return info;
    }

    /**
     * Puts the location onto the nearest point of the path's segments on the located floor: the
     * route goes on from that point. Without such a segment the path stays whole and the offset
     * is Double.MAX_VALUE.
     */
    private RoutingInfo matchToLocation(List<GeoNode> fullPath, List<GeoNode> path)
    {
        RoutingInfo info = new RoutingInfo();
        info.success = true;
        info.fullPathNodes = fullPath;
        info.pathNodes = path;
        info.offset = Double.MAX_VALUE;
        // Works in zoom-22 Mercator pixels, the units of the waypoints' x and y, so the projection
        // onto a segment is done on a flat plane.
        double x = MercatorProjection.longitudeToPixelX(getProcessLongitude(), 22);
        double y = MercatorProjection.latitudeToPixelY(getProcessLatitude(), 22);
        double nearest = Double.MAX_VALUE;
        int segment = -1;
        double nearestX = 0;
        double nearestY = 0;
        for (int i = 0; i + 1 < path.size(); i++)
        {
            GeoNode a = path.get(i);
            GeoNode b = path.get(i + 1);
            // Only segments with both ends on the located floor count; a leg that changes floor is
            // skipped. Without a fix, getFloorNumber gives 0.
            if (a.floornumber != getFloorNumber() || b.floornumber != getFloorNumber())
            {
                continue;
            }
            double ax = MercatorProjection.longitudeToPixelX(a.longitude, 22);
            double ay = MercatorProjection.latitudeToPixelY(a.latitude, 22);
            double dx = MercatorProjection.longitudeToPixelX(b.longitude, 22) - ax;
            double dy = MercatorProjection.latitudeToPixelY(b.latitude, 22) - ay;
            double lengthSquared = dx * dx + dy * dy;
            // t is how far along the segment the foot of the perpendicular lies, clamped to the
            // ends. Example: a=(0,0), b=(10,0), location (4,3) gives t=0.4, point (4,0) and a
            // squared distance of 9; a location at (-5,2) clamps to a. A zero-length segment uses
            // a.
            double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / lengthSquared));
            double px = ax + t * dx;
            double py = ay + t * dy;
            // Squared distance is enough to compare; strict < keeps the earliest segment on a tie.
            double distance = (x - px) * (x - px) + (y - py) * (y - py);
            if (distance < nearest)
            {
                nearest = distance;
                segment = i;
                nearestX = px;
                nearestY = py;
            }
        }
        // The new path is the projected point followed by the nodes from the segment's second end
        // on, so the segment's first node is dropped.
        if (segment >= 0)
        {
            GeoNode first = path.get(segment);
            GeoNode point = new GeoNode(MercatorProjection.pixelXToLongitude(nearestX, 22), MercatorProjection.pixelYToLatitude(nearestY, 22));
            point.floornumber = first.floornumber;
            point.floorname = first.floorname;
            point.floorDesc = first.floorDesc;
            info.pathNodes = new ArrayList<>();
            info.pathNodes.add(point);
            info.pathNodes.addAll(path.subList(segment + 1, path.size()));
            // The offset is in metres along the earth, measured from the raw location, not the
            // snapped one.
            info.offset = getMapDistanceByLngLat(getProcessLongitude(), getProcessLatitude(), point.longitude, point.latitude);
        }
        measure(info);
        return info;
    }

    /**
     * The rounded length of the path, and of its part from the first node to the first node on
     * another floor (the whole path when it stays on one floor).
     */
    private void measure(RoutingInfo info)
    {
        List<GeoNode> path = info.pathNodes;
        double length = 0;
        // -1 marks that no node on another floor has been seen yet.
        double floorLength = -1;
        for (int i = 1; i < path.size(); i++)
        {
            length += getMapDistanceByLngLat(path.get(i - 1).longitude, path.get(i - 1).latitude, path.get(i).longitude, path.get(i).latitude);
            // Compares each node with the first node's floor, and the length already includes the
            // leg onto the new floor. Example: floors 1, 1, 2, 2 with legs of 10, 4 and 6 m give
            // distance 20 and currentFloorDistance 14.
            if (floorLength < 0 && path.get(i).floornumber != path.get(0).floornumber)
            {
                floorLength = length;
            }
        }
        info.distance = (int) Math.round(length);
        // A path of zero or one node gives 0 for both.
        info.currentFloorDistance = (int) Math.round(floorLength < 0 ? length : floorLength);
    }
}
