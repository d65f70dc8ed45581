/*
 * Plans and draws an indoor route between a start and a target region, and keeps it current as the
 * device moves. enableHandler checks both regions, puts the route overlay on the map and starts a
 * worker thread through sleep. That thread calls updateRoute about every 100 ms until
 * disableHandler clears routingEnabled. updateRoute computes a route through SAILS on the worker
 * thread and posts the result to the main thread, which updates distances, floor-switch entries
 * and listener callbacks, then rebuilds the polylines for the browsed floor. With MY_LOCATION as
 * the start, the saved path is reused while the device stays within a tolerance and is rerouted
 * when it strays, and updateFloorStatus writes the expected kind of floor change back into the
 * location manager.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.fenrovia.engine.SAILSLocationManager.SwitchFloorStatus;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.Polyline;
import com.fenrovia.engine.overlay.PolylineWithSmallArrow;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Built only through the package-private constructor from a map view. The static routeMode and
 * MY_LOCATION are shared by every instance.
 */
public class PathRoutingManager
{

    /**
     * Values for setRouteMode, which stores them in the static routeMode without a range check, so
     * any int is accepted.
     */
    public final static int NORMAL_ROUTING = 0;
    public final static int STAIR_ONLY = 1;
    public final static int ESCALATOR_ONLY = 2;
    public final static int ELEVATOR_ONLY = 3;
    public final static int ELEVATOR_AND_ESCALATOR = 4;
    public final static int WHEEL = 5;

    public final static int ELEVATOR_FIRST = 6;
    public final static int ESCALATOR_FIRST = 7;
    public final static int ESCALATOR_AND_STAIR_FIRST = 8;
    public final static int STAIR_FIRST = 9;


    public final static int SMART_MODE = 10;

    private final static int maxRouteMode = SMART_MODE;
    /**
     * Direction given to the closing DESTINATION entry that updateSwitchFloorInfos appends.
     */
    private final static int defaultDirection = SwitchFloorInfo.GO_TARGET;
    /**
     * Checked only when drawing: while this is true, the dashed line from the device position to
     * the head of the path is never drawn.
     */
    boolean allowFloorCrossing = true;



    /**
     * Tolerances compared with the routing result's offset when the start is MY_LOCATION.
     * offsetTolerance applies inside a building, outsideBuildingTolerance when getInBuildingName
     * finds none, and lockRange when isSetPathLockRange is set. A larger value lets the device
     * stray further before a full reroute.
     */
    double offsetTolerance = 5.0;
    double outsideBuildingTolerance = 15.0;
    /**
     * Static default that each instance's lockRange starts from.
     */
    static double lockRangeDefault = 25.0;
    double lockRange = lockRangeDefault;

    /**
     * Static, so every instance shares one route mode; isRouteUnchanged compares it with
     * lastRouteMode to decide whether a fixed-start route must be recomputed.
     */
    static int routeMode = NORMAL_ROUTING;
    /**
     * Loop flag for routingRunnable, set by sleep and cleared by disableHandler. The loop and
     * updateRoute read it under the instance lock, and the posted success handler checks it again
     * before applying a result.
     */
    boolean routingEnabled = false;
    WeakReference<Context> contextRef;
    /**
     * Holds every polyline of the route. enableHandler puts it on the map once, disableHandler
     * clears and removes it, and each drawing pass replaces its items.
     */
    ListOverlay routeOverlay = new ListOverlay();
    /**
     * initPathPaints replaces transferPaint with a grey copy of pathPaint. It draws the full
     * path's runs on the browsed floor, which are added to the overlay before the blue pieces.
     */
    Paint transferPaint = new Paint();
    Paint pathPaint = new Paint();
    Paint dashedPaint = new Paint();
    Paint markerPaint = new Paint();
    Paint pathStrokePaint = new Paint();
    /**
     * Drawables handed to the map's marker manager; the start marker is set only for a fixed
     * start.
     */
    Drawable startMarker = null;
    Drawable targetMarker = null;
    Context context;
    SAILS sails;
    SAILSMapView mapView;
    /**
     * Start and target of the route, compared by identity throughout; the setters reset the
     * routing state only when a different object is given.
     */
    LocationRegion targetRegion = null;
    LocationRegion startRegion = null;
    /**
     * Total route length of the last applied success, as getDistance returns it; 0 before the
     * first success and after a reset.
     */
    int pathDistance = 0;
    /**
     * Path distance from the head of the current path to the nearest floor-switch entry, rounded;
     * -1 until the first pass with a location fix computes it.
     */
    int nearestTransferDistance = -1;
    /**
     * Path used for drawing, for the floor-status check and for the transfer-zone routing call. It
     * is written on the main thread when a result is applied and read on the worker thread. Under
     * routingOnlyOnce it is written once and then kept.
     */
    List<SAILS.GeoNode> currentAllPathNodes = null;
    /**
     * Path handed back to route3DwithSavedRoutedPath on every MY_LOCATION pass. It is stored from
     * the first result applied after savedPathSet is cleared by a region change, enableHandler or
     * a reroute, and is kept until the next such clear.
     */
    List<SAILS.GeoNode> savedRoutedPath = null;
    /**
     * currentAllPathNodes after simplifyPath has rounded its corners; the blue lines are drawn
     * from this.
     */
    List<SAILS.GeoNode> currentAllPathRoundNodes = null;
    boolean routingSuccess = false;
    boolean arrived = false;
    /**
     * Point lists of the blue pieces on the browsed floor from the last drawing pass, cleared and
     * refilled each time; getCurrentFloorRoutingPathNodes flattens it.
     */
    List<List<GeoPoint>> floorRoutingPaths = new ArrayList<>();
    /**
     * Floor-switch entries of the current route, ending with a DESTINATION entry; null until the
     * first applied success and kept across disableHandler.
     */
    List<SwitchFloorInfo> switchFloorInfos = null;
    /**
     * Sentinel start region, compared only with ==: when the start is this object, the route
     * starts from the device location and follows it.
     */
    public static LocationRegion MY_LOCATION = new LocationRegion();
    OnRoutingUpdateListener listener = null;
    /**
     * routeOnlyOnce freezes currentAllPathNodes once routedOnce is set; savedPathSet marks that
     * savedRoutedPath already holds the path to route against.
     */
    private boolean routeOnlyOnce = false;
    private boolean routedOnce = false;
    private boolean savedPathSet = false;
    /**
     * Working list of the browsed-floor runs built from currentAllPathRoundNodes; its lists are
     * the ones added to floorRoutingPaths.
     */
    private ArrayList<List<GeoPoint>> floorPathLists = new ArrayList<List<GeoPoint>>();
    /**
     * Distance left on the current floor from the last MY_LOCATION pass, as
     * ri.currentFloorDistance gives it; Integer.MAX_VALUE before that, and never updated for a
     * fixed start.
     */
    private int currentFloorRemainingDistance = Integer.MAX_VALUE;
    /**
     * arrowColor tints the arrows on the grey full-path runs.
     */
    private int arrowColor;
    private int whiteColor;
    /**
     * Time of the last drawing step, used for the 250 ms throttle.
     */
    private long lastRefreshTime = 0;
    /**
     * True when the last result's currentFloorDistance was below 6; it widens the tolerance
     * without GPS and makes the next pass route along currentAllPathNodes as well.
     */
    private boolean inTransferZone = false;
    /**
     * Refreshed on every transfer-zone pass; the floor-change status is reset 2000 ms after the
     * last such refresh.
     */
    private long floorChangeStartTime = 0;
    /**
     * When true, lockRange replaces the other offset tolerances, except that a transfer zone
     * without GPS still uses 12.
     */
    public boolean isSetPathLockRange = false;
    public int getCurrentFloorRemainingDistance()
    {
        return currentFloorRemainingDistance;
    }


    /**
     * Every callback is posted to the main looper or runs inside a runnable posted there,
     * whichever thread routes; a null listener skips them.
     */
    @SuppressWarnings("deprecation")
    public void setOnRoutingUpdateListener(OnRoutingUpdateListener listener)
    {
        this.listener = listener;
    }

    /**
     * Route events. onSwitchFloorInfoRefresh gets index -1 when there is no location fix, and
     * onReachNearestTransferDistanceRefresh gets one of the SwitchFloorInfo node types.
     */
    public static interface OnRoutingUpdateListener
    {
        void onArrived(LocationRegion locationRegion);

        void onRouteSuccess();

        void onRouteFail();

        void onPathDrawFinish();

        /**
         * Receives pathDistance on every applied success, not only on changes.
         */
        void onTotalDistanceRefresh(int pathRemainingDistance);

        void onReachNearestTransferDistanceRefresh(int distance, int nodeType);

        void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> switchFloorInfos, int nearestFloorInfoIndex);

        /**
         * Called when the route was recomputed from scratch because the device strayed from the
         * saved path.
         */
        void onPathRearranged();

    }


    /**
     * Takes sails from the map view and the application context from sails; the paints are set up
     * before any drawing can happen.
     */
    PathRoutingManager(SAILSMapView mapView)
    {
        this.sails = mapView.sails;
        this.mapView = mapView;
        this.contextRef = new WeakReference<Context>(sails.getAppContext());
        this.context = sails.getAppContext();
        initPathPaints();
        initPathStrokePaint();

    }





    /**
     * The cache is cleared only on a real change. The new mode also makes isRouteUnchanged report
     * a change, so a fixed-start route is recomputed on the next pass.
     */
    public void setRouteMode(int mode)
    {
        if (routeMode != mode)
        {
            sails.clearRouteCache();
        }
        routeMode = mode;
    }

    public int getRouteMode()
    {
        return routeMode;
    }


    /**
     * pathPaint is an 8 dp blue stroke with round caps and joins. transferPaint starts as a copy
     * of it, so later changes to pathPaint through getPathPaint do not reach transferPaint.
     * dashedPaint draws 20 on and 20 off at 3 dp.
     */
    void initPathPaints()
    {
        pathPaint.setColor(0xff4990E2);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setAlpha(255);
        pathPaint.setStrokeWidth(8 * ScreenDensity.density);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setFilterBitmap(true);
        pathPaint.setAntiAlias(true);
        whiteColor = Color.rgb(0xff, 0xff, 0xff);
        transferPaint = new Paint(pathPaint);
        transferPaint.setColor(0xFFC6C6C6);
        arrowColor = Color.rgb(0xe5, 0xe5, 0xe5);


        dashedPaint.setColor(Color.GRAY);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{20.0f, 20.0f}, 0f));
        dashedPaint.setStrokeJoin(Paint.Join.ROUND);
        dashedPaint.setStrokeCap(Paint.Cap.ROUND);
        dashedPaint.setFilterBitmap(true);
        dashedPaint.setAntiAlias(true);
        dashedPaint.setStrokeWidth(3 * ScreenDensity.density);
    }


    /**
     * setAlpha after setColor leaves white at alpha 200 (0xC8FFFFFF). At 13 dp against the path's
     * 8 dp, this outline shows 2.5 dp on each side of the blue line it is paired with.
     */
    void initPathStrokePaint()
    {
        pathStrokePaint.setColor(0x00ffffff);
        pathStrokePaint.setStyle(Paint.Style.STROKE);
        pathStrokePaint.setAlpha(200);
        pathStrokePaint.setStrokeWidth(13 * ScreenDensity.density);
        pathStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        pathStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        pathStrokePaint.setFilterBitmap(true);
        pathStrokePaint.setAntiAlias(true);
    }

    public void setStartMakerDrawable(Drawable drawable)
    {
        startMarker = drawable;
    }

    public void setTargetMakerDrawable(Drawable drawable)
    {
        targetMarker = drawable;
    }

    /**
     * Switching to MY_LOCATION keeps currentAllPathNodes, so the previous path stays available to
     * updateFloorStatus and the drawing until a new result replaces it; any other start clears it.
     * The saved path and the success state are always reset.
     */
    public void setStartRegion(LocationRegion start)
    {
        if (startRegion == start)
        {
            return;
        }
        startRegion = start;
        savedPathSet = false;
        savedRoutedPath = null;

        if (start != MY_LOCATION)
        {
            currentAllPathNodes = null;
        }
        routingSuccess = false;
        arrived = false;
        pathDistance = 0;
        inTransferZone = false;
    }

    /**
     * Unlike setStartRegion, a new target always drops currentAllPathNodes. If routingOnlyOnce has
     * already been used, it stays null and nothing is drawn until routingOnceRefresh or
     * enableHandler.
     */
    public void setTargetRegion(LocationRegion end)
    {
        if (targetRegion == end)
        {
            return;
        }
        targetRegion = end;
        savedPathSet = false;
        savedRoutedPath = null;
        currentAllPathNodes = null;
        routingSuccess = false;
        arrived = false;
        pathDistance = 0;
        inTransferZone = false;
    }

    public Paint getPathPaint()
    {
        return pathPaint;
    }

    public Paint getPathStrokePaint()
    {
        return pathStrokePaint;
    }

    public LocationRegion getTargetRegion()
    {
        return targetRegion;
    }

    public LocationRegion getStartRegion()
    {
        return startRegion;
    }

    public int getPathDistance()
    {
        return pathDistance;
    }



    /**
     * When true, only the first success after enableHandler or routingOnceRefresh becomes
     * currentAllPathNodes. Distances, listener calls and savedRoutedPath still follow each new
     * result.
     */
    public PathRoutingManager routingOnlyOnce(boolean rOnlyOnce)
    {
        routeOnlyOnce = rOnlyOnce;
        return this;
    }

    /**
     * Sets a static field of PathFinder, so the setting applies to every routing manager. As with
     * the route mode, a change clears the route cache.
     */
    public PathRoutingManager locationRegionCrossable(boolean value)
    {
        if (PathFinder.avoidCross != value)
        {
            sails.clearRouteCache();
        }
        PathFinder.avoidCross = value;
        return this;
    }

    /**
     * Sets a static field of PathFinder, so the setting applies to every routing manager. As with
     * the route mode, a change clears the route cache.
     */
    public PathRoutingManager avoidUpDownFloor(boolean value)
    {
        if (PathFinder.highCostMode != value)
        {
            sails.clearRouteCache();
        }
        PathFinder.highCostMode = value;
        return this;
    }


    /**
     * Delay before the first pass, read once when a new routing thread starts; a sleep call that
     * finds the loop still running stores it without effect.
     */
    long sleepDelay = 0;

    /**
     * Starts the routing thread after t ms. It does nothing while routing is on. A loop that is
     * still running goes on with routingEnabled set again, and no second thread starts.
     */
    public synchronized void sleep(long t)
    {
        if (routingEnabled)
        {
            return;
        }
        routingEnabled = true;
        sleepDelay = t;
        if (handlerRunning)
        {
            return;
        }
        handlerRunning = true;

        new Thread(routingRunnable).start();
    }

    /**
     * Clearing the last-* snapshot makes the first fixed-start pass route. Returns false with a
     * toast when either region is unset. For MY_LOCATION both branches end with
     * LOCATION_CENTER_LOCK and FOLLOW_PHONE_HEADING set, and the location floor is loaded. A fixed
     * start loads its floor and zooms to 20 when another floor is browsed. The first pass runs
     * after the 200 ms delay plus the loop's 100 ms sleep, about 300 ms.
     */
    public boolean enableHandler()
    {
        lastRouteMode = Integer.MAX_VALUE;
        lastStartRegion = null;
        lastTargetRegion = null;

        if (!mapView.getOverlays().contains(routeOverlay))
        {
            mapView.getOverlays().add(routeOverlay);
        }

        routedOnce = false;
        savedPathSet = false;

        if (targetRegion == null)
        {
            Toast.makeText(context, "Unset Target Point", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (startRegion == null)
        {
            Toast.makeText(context, "Unset Start Point", Toast.LENGTH_SHORT).show();
            return false;
        }



        routingSuccess = false;
        arrived = false;
        if (startRegion == MY_LOCATION)
        {
            if (!mapView.isCenterLock())
            {
                mapView.setMode(mapView.getMode() | SAILSMapView.LOCATION_CENTER_LOCK);
                mapView.setMode(mapView.getMode() | SAILSMapView.FOLLOW_PHONE_HEADING);
            }
            else
            {
                mapView.setMode(mapView.getMode() | SAILSMapView.FOLLOW_PHONE_HEADING);
            }
            if (!mapView.isInLocationFloor())
            {
                mapView.loadCurrentLocationFloorMap();
            }
        }
        else
        {
            {
                if (!startRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName()))
                {
                    mapView.loadFloorMap(startRegion.getFloorName());
                    mapView.setAnimationToZoom(20f);
                }
            }
        }

        sleep(200);
        return true;
    }


    /**
     * Clearing routingEnabled ends the routing loop after its current pass, which this waits for.
     */
    public synchronized void disableHandler()
    {
        routingEnabled = false;
        routingSuccess = false;
        arrived = false;
        pathDistance = 0;
        startRegion = null;
        sails.setRouteStartPoint(0.0, 0.0);
        targetRegion = null;
        currentAllPathNodes = null;
        routeOverlay.getOverlayItems().clear();
        mapView.getOverlays().remove(routeOverlay);
        mapView.getMarkerManager().clear();
        mapView.redraw();
        sails.setPathRoutingNodeList(null);
    }

    public boolean isRoutingEnable()
    {
        return routingEnabled;
    }

    public boolean isRoutingSuccess()
    {
        return routingSuccess;
    }

    public boolean isArriveTarget()
    {
        return arrived;
    }


    public List<SAILS.GeoNode> getCurrentAllPathNodes()
    {
        return currentAllPathNodes;
    }


    public List<SAILS.GeoNode> getCurrentAllPathRoundNodes()
    {
        return currentAllPathRoundNodes;
    }


    /**
     * Returns a new list joining the blue pieces of the last drawing in order; empty before the
     * first drawing. floorRoutingPaths is rebuilt on the main thread, so call this there.
     */
    public List<GeoPoint> getCurrentFloorRoutingPathNodes()
    {
        List<GeoPoint> result = new ArrayList<GeoPoint>();
        for (List<GeoPoint> path : floorRoutingPaths)
        {
            for (GeoPoint p : path)
            {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * Lets the next success replace currentAllPathNodes again under routingOnlyOnce.
     */
    public void routingOnceRefresh()
    {
        routedOnce = false;
    }

    @SuppressWarnings("deprecation")
    public class SwitchFloorInfo
    {
        public final static int UP = 1;
        public final static int DOWN = 2;
        public final static int GO_TARGET = 3;
        private final static int MIDDLE = 4;
        public final static int STAIR = 5;
        public final static int ESCALATOR = 6;
        public final static int ELEVATOR = 7;
        public final static int DESTINATION = 8;

        public int nodeType;
        public double lon;
        public double lat;
        public int direction;
        public String fromFloorname;
        public String toFloorname;
        public LocationRegion fromBelongsRegion;

        /**
         * fromFloorname is empty when the node has no region. For the DESTINATION entry,
         * toFloorname holds the destination region's name, not a floor name.
         */
        SwitchFloorInfo(SAILS.GeoNode node, int type, int dir, String toFloorname)
        {
            this.nodeType = type;
            this.lon = node.longitude;
            this.lat = node.latitude;
            this.direction = dir;
            this.fromFloorname = node.BelongsRegion == null ? "" : node.BelongsRegion.getFloorName();
            this.toFloorname = toFloorname;
            this.fromBelongsRegion = node.BelongsRegion;

        }
    }


    @SuppressWarnings("deprecation")
    private synchronized void updateRoute()
    {
        SAILS.RoutingInfo ri;
        // A pass that starts after disableHandler has no start or target to route.
        if (!routingEnabled)
        {
            return;
        }
        // MY_LOCATION start: check arrival first, then route against the saved path, rerouting
        // from scratch if the device strayed.
        if (startRegion == MY_LOCATION)
        {
            // Arrival needs both the processed position inside the target region and the same
            // floor number.
            if (targetRegion.isInRegion(sails.getProcessLongitude(), sails.getProcessLatitude())
                    && (targetRegion.getFloorNumber() == sails.getFloorNumber()))
            {
                if (!arrived)
                {
                    if (null != listener)
                    {
                        // The target that was reached, whatever targetRegion holds when this runs.
                        final LocationRegion arrivedRegion = targetRegion;
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                listener.onArrived(arrivedRegion);
                            }
                        });

                    }
                    // disableHandler touches the overlay and the markers, so it runs on the main
                    // thread after onArrived. It clears arrived, which is set again after it.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            disableHandler();
                            arrived = true;
                        }
                    });
                    // Set at once, so passes that run before the posted disableHandler do not post
                    // the arrival again.
                    arrived = true;
                }
                return;
            }

            // Markers are cleared on every MY_LOCATION pass and set again by the drawing step,
            // which runs at most once per 250 ms.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {

                @Override
                public void run()
                {
                    mapView.getMarkerManager().clear();
                }
            });
            // Outside the building without GPS, or without a location fix, the pass stops and the
            // last drawing stays.
            if (!sails.isInThisBuilding() && !sails.isUseGPS())
            {
                return;
            }

            if (!sails.isLocationFix())
            {
                return;
            }

            // Runs before routing, so path nodes relabelled after an elevator ride are used by
            // this pass.
            updateFloorStatus();
            // With GPS on and checkMode(8192) false, no route is computed while the location
            // manager reports an elevator ride.
            if (sails.isUseGPS() && !sails.checkMode(8192))
            {
                if (sails.locationManager.switchFloorStatus == SwitchFloorStatus.ON_ELEVATOR_DOWN ||
                        sails.locationManager.switchFloorStatus == SwitchFloorStatus.ON_ELEVATOR_UP)
                {
                    return;
                }
            }
            // Near a floor change, currentAllPathNodes is passed as well.
            if (inTransferZone)
            {
                ri = sails.route3DwithSavedRoutedPath(savedRoutedPath, currentAllPathNodes, targetRegion);
            }
            else
            {
                ri = sails.route3DwithSavedRoutedPath(savedRoutedPath, targetRegion);
            }
            // Taken from this result, so it already affects the tolerance below and the routing
            // call of the next pass.
            inTransferZone = ri.currentFloorDistance < 6;
            // Worked example: offset 8 inside a building, with no lock range and outside a
            // transfer zone, gives tolerance 5 and a reroute. The same offset in a transfer zone
            // without GPS gives 12 and no reroute. The 12 also overrides lockRange.
            double tolerance = offsetTolerance;
            if (isSetPathLockRange)
            {
                tolerance = lockRange;
            }
            else if (sails.getInBuildingName(sails.getProcessLongitude(), sails.getProcessLatitude()) == null)
            {
                tolerance = outsideBuildingTolerance;
            }

            if (inTransferZone && !sails.isUseGPS())
            {
                tolerance = 12;
            }

            // Reroute from the device position; clearing savedPathSet lets the applied result
            // become the new saved path.
            if (ri.offset > tolerance)
            {
                ri = sails.route3D(targetRegion);
                savedPathSet = false;
                if (null != listener)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            listener.onPathRearranged();
                        }
                    });
                }
            }
            else if (!inTransferZone && ri.offset > 3)
            {
                SAILS.GeoNode node = ri.getPathNodes().get(1);
                if (node != null && !sails.isUseGPS())
                {
                    String locationBuildingName = sails.getInBuildingName(sails.getProcessLongitude(), sails.getProcessLatitude());
                    String nodeBuildingName = sails.getInBuildingName(node.longitude, node.latitude);
                    if (locationBuildingName != nodeBuildingName)
                    {
                        ri = sails.route3D(targetRegion);
                        savedPathSet = false;
                        if (null != listener)
                        {
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    listener.onPathRearranged();
                                }
                            });
                        }
                    }
                }
            }

            currentFloorRemainingDistance = ri.currentFloorDistance;
        }
        else
        {

            // Fixed start: route only when the mode, either region or the browsed floor changed
            // since the last routed pass; otherwise the pass does nothing.
            if (isRouteUnchanged())
            {
                return;
            }

            new Handler(Looper.getMainLooper()).post(new Runnable()
            {

                @Override
                public void run()
                {
                    mapView.getMarkerManager().clear();
                }
            });
            ri = sails.route3D(startRegion, targetRegion);
        }

        // Uses currentAllPathNodes as last applied on the main thread, not the result of this
        // pass.
        updateBearing(currentAllPathNodes);

        final SAILS.RoutingInfo routeResult = ri;

        if (ri.success)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {

                @Override
                public void run()
                {
                    // Nothing of a pass is applied once disableHandler has run.
                    if (!routingEnabled)
                    {
                        return;
                    }
                    pathDistance = routeResult.getDistance();
                    List<SAILS.GeoNode> pathNodes = routeResult.getPathNodes();
                    if (pathNodes != null)
                    {
                        if (pathNodes.size() > 0)
                        {
                            // The first path node is the route's start and is handed to sails as
                            // the route start point.
                            sails.setRouteStartPoint(pathNodes.get(0).longitude, pathNodes.get(0).latitude);
                        }
                        if (null != listener)
                        {
                            listener.onTotalDistanceRefresh(pathDistance);
                        }

                        updateSwitchFloorInfos(pathNodes, false);

                        // Same as !routeOnlyOnce || !routedOnce.
                        if (!routeOnlyOnce || (routeOnlyOnce && !routedOnce))
                        {
                            currentAllPathNodes = pathNodes;
                            routedOnce = true;
                        }

                        if (!savedPathSet)
                        {
                            savedRoutedPath = pathNodes;
                            savedPathSet = true;
                        }


                        // onRouteSuccess fires once per run of successes; routingSuccess is
                        // cleared by a failure, a region change, enableHandler or disableHandler.
                        if (!routingSuccess)
                        {
                            if (null != listener)
                            {
                                listener.onRouteSuccess();
                            }
                            routingSuccess = true;
                        }

                        // currentAllPathNodes can still be null here under routingOnlyOnce after
                        // setTargetRegion cleared it; then only the listener updates above happen.
                        if (currentAllPathNodes == null)
                        {
                            return;
                        }

                        sails.setPathRoutingNodeList(currentAllPathNodes);
                        if (sails.isLocationFix())
                        {
                            double distanceToSwitchfloorInfo = Double.MAX_VALUE;
                            int nearestFloorInfoIndex = 0;
                            int j = 0;
                            // Picks the entry on the device's floor that is nearest by map
                            // distance; if no entry starts on this floor, the index stays 0.
                            for (SwitchFloorInfo floorInfo : switchFloorInfos)
                            {
                                if (sails.getFloor().equals(floorInfo.fromFloorname))
                                {
                                    double dist = sails.getMapDistanceByLngLat(sails.getLongitude(), sails.getLatitude(),
                                            floorInfo.lon, floorInfo.lat);
                                    if (dist < distanceToSwitchfloorInfo)
                                    {
                                        distanceToSwitchfloorInfo = dist;
                                        nearestFloorInfoIndex = j;
                                    }
                                }
                                j++;
                            }

                            if (null != listener)
                            {
                                listener.onSwitchFloorInfoRefresh(switchFloorInfos, nearestFloorInfoIndex);
                            }


                            // Sums segment lengths from the head of the path until the first node
                            // in the nearest entry's starting region. The segment into the last
                            // node is never added: for four nodes with no match, only the first
                            // two segments count.
                            if (currentAllPathNodes.size() >= 2)
                            {
                                int i = 0;
                                nearestTransferDistance = 0;
                                double distance = 0;
                                for (SAILS.GeoNode n : currentAllPathNodes)
                                {
                                    if (n.BelongsRegion == switchFloorInfos.get(nearestFloorInfoIndex).fromBelongsRegion)
                                    {
                                        break;
                                    }
                                    else if (i + 1 >= currentAllPathNodes.size() - 1)
                                    {
                                        break;
                                    }
                                    else
                                    {
                                        distance += sails.getMapDistanceByLngLat(n.longitude, n.latitude, currentAllPathNodes.get(i + 1).longitude, currentAllPathNodes.get(i + 1).latitude);
                                    }
                                    i++;
                                }
                                // Rounded through float, so 12.5 becomes 13.
                                nearestTransferDistance = Math.round((float) distance);
                            }
                            else
                            {
                                nearestTransferDistance = 0;
                            }
                            if (null != listener)
                            {
                                listener.onReachNearestTransferDistanceRefresh(nearestTransferDistance, switchFloorInfos.get(nearestFloorInfoIndex).nodeType);
                            }
                        }
                        else
                        {
                            if (null != listener)
                            {
                                listener.onSwitchFloorInfoRefresh(switchFloorInfos, -1);
                            }
                        }

                        // The listener updates above run on every pass, while the drawing below is
                        // throttled to once per 250 ms. A route held back is routed and drawn again
                        // by a later pass, also with a fixed start.
                        if (System.currentTimeMillis() - lastRefreshTime < 250)
                        {
                            lastRouteMode = Integer.MAX_VALUE;
                            return;
                        }

                        lastRefreshTime = System.currentTimeMillis();

                        if (startRegion == MY_LOCATION)
                        {
                            mapView.getMarkerManager().setLocationRegionMarker(targetRegion, targetMarker);
                        }
                        else
                        {
                            mapView.getMarkerManager().setLocationRegionMarker(startRegion, startMarker);
                            mapView.getMarkerManager().setLocationRegionMarker(targetRegion, targetMarker);
                        }

                        // The route's full path, rounded, is split into runs of nodes on the
                        // browsed floor. A run ends when the path leaves the floor after having
                        // points; nodes with impossible coordinates or no floor name are skipped
                        // without ending a run. For floors A, A, B, A with A browsed this gives
                        // [[a1, a2], [a4]], while A, A, B leaves an empty last run.
                        List<SAILS.GeoNode> fullPath = new ArrayList<>();
                        if (routeResult.fullPathNodes != null && routeResult.fullPathNodes.size() > 1)
                        {
                            fullPath = simplifyPath(routeResult.fullPathNodes, 50);
                        }
                        ArrayList<List<GeoPoint>> browseFloorPaths = new ArrayList<>();
                        browseFloorPaths.add(new ArrayList<GeoPoint>());
                        boolean isNewPath = true;
                        int j = 0;
                        for (SAILS.GeoNode n : fullPath)
                        {
                            if (Math.abs(n.latitude) > 90 || Math.abs(n.longitude) > 180)
                            {
                                continue;
                            }

                            if (mapView.getCurrentBrowseFloorName() == null || n.floorname == null)
                            {
                                continue;
                            }

                            if (n.floorname.equals(mapView.getCurrentBrowseFloorName()))
                            {
                                browseFloorPaths.get(j).add(new GeoPoint(n.latitude, n.longitude));
                                isNewPath = false;
                            }
                            else if (!isNewPath)
                            {
                                j++;
                                browseFloorPaths.add(new ArrayList<GeoPoint>());
                                isNewPath = true;
                            }
                        }

                        // Each run becomes a grey polyline with arrows in arrowColor.
                        List<PolylineWithSmallArrow> browseFloorPolylines = new ArrayList<>();

                        for (List<GeoPoint> path : browseFloorPaths)
                        {
                            PolygonalChain chain = new PolygonalChain(path);

                            PolylineWithSmallArrow polyline = new PolylineWithSmallArrow(new PolygonalChain(null), transferPaint, 10, arrowColor);

                            polyline.setPolygonalChain(chain);
                            browseFloorPolylines.add(polyline);
                        }

                        List<SAILS.GeoNode> geoNodes = new ArrayList<>(currentAllPathNodes);
                        // Device position with its floor, used only for the dashed line below.
                        SAILS.GeoNode myloc = new SAILS.GeoNode(sails.getLongitude(), sails.getLatitude());

                        myloc.floornumber = sails.getFloorNumber();
                        myloc.floorname = sails.getFloor();
                        myloc.floorDesc = sails.getFloor();
                        // destinationNode is the head of the path, where the dashed line from the
                        // device position ends.
                        SAILS.GeoNode destinationNode = currentAllPathNodes.get(0);
                        floorPathLists = new ArrayList<>();
                        floorPathLists.add(new ArrayList<GeoPoint>());
                        floorRoutingPaths.clear();
                        isNewPath = true;
                        j = 0;
                        // The same split is applied to the rounded current path to get the blue
                        // pieces.
                        currentAllPathRoundNodes = simplifyPath(currentAllPathNodes, 50);
                        for (SAILS.GeoNode n : currentAllPathRoundNodes)
                        {
                            if (Math.abs(n.latitude) > 90 || Math.abs(n.longitude) > 180)
                            {
                                continue;
                            }

                            if (mapView.getCurrentBrowseFloorName() == null || n.floorname == null)
                            {
                                continue;
                            }

                            if (n.floorname.equals(mapView.getCurrentBrowseFloorName()))
                            {
                                floorPathLists.get(j).add(new GeoPoint(n.latitude, n.longitude));
                                isNewPath = false;
                            }
                            else if (!isNewPath)
                            {
                                j++;
                                floorPathLists.add(new ArrayList<GeoPoint>());
                                isNewPath = true;
                            }
                        }

                        if (floorPathLists.size() == floorRoutingPaths.size())
                        {
                            boolean same = true;
                            j = 0;
                            for (List<GeoPoint> p : floorPathLists)
                            {
                                if (p.size() == floorRoutingPaths.get(j).size())
                                {
                                    int i = 0;
                                    for (GeoPoint point : p)
                                    {
                                        if (point.latitude != floorRoutingPaths.get(j).get(i).latitude ||
                                                point.longitude != floorRoutingPaths.get(j).get(i).longitude)
                                        {
                                            same = false;
                                            break;
                                        }
                                        i++;
                                    }
                                }
                                if (!same)
                                {
                                    break;
                                }
                                j++;
                            }
                            if (same)
                            {
                                return;
                            }
                        }

                        // The overlay is rebuilt in this order: the grey runs, then for each blue
                        // piece its white outline followed by the blue line, both sharing one
                        // chain.
                        routeOverlay.getOverlayItems().clear();
                        routeOverlay.getOverlayItems().addAll(browseFloorPolylines);

                        for (List<GeoPoint> p : floorPathLists)
                        {
                            PolygonalChain chain = new PolygonalChain(p);
                            floorRoutingPaths.add(p);
                            PolylineWithSmallArrow polyline = new PolylineWithSmallArrow(new PolygonalChain(null), pathPaint, 10);

                            PolylineWithSmallArrow strokePolyline = new PolylineWithSmallArrow(new PolygonalChain(null), pathStrokePaint, 10);

                            polyline.setPolygonalChain(chain);
                            strokePolyline.setPolygonalChain(chain);

                            routeOverlay.getOverlayItems().add(strokePolyline);
                            routeOverlay.getOverlayItems().add(polyline);
                        }


                        // The dashed line joins the device position to the head of the path only
                        // when snapToPath is off, allowFloorCrossing is false and the device is on
                        // the browsed floor.
                        if (startRegion == MY_LOCATION && !sails.snapToPath && !allowFloorCrossing)
                        {
                            if (myloc.floorname.equals(mapView.getCurrentBrowseFloorName()))
                            {
                                List<GeoPoint> dashedLine = new ArrayList<>();
                                dashedLine.add(new GeoPoint(myloc.latitude, myloc.longitude));
                                dashedLine.add(new GeoPoint(destinationNode.latitude, destinationNode.longitude));
                                PolygonalChain chain = new PolygonalChain(dashedLine);
                                Polyline polyline = new Polyline(chain, dashedPaint);
                                routeOverlay.getOverlayItems().add(polyline);
                            }

                        }
                        mapView.redraw();

                        if (null != listener)
                        {
                            // onPathDrawFinish follows the redraw by 200 ms.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    listener.onPathDrawFinish();
                                }
                            }, 200);
                        }
                    }
                }
            });

        }
        else
        {
            // On failure the last drawing and path stay as they were; only routingSuccess and the
            // callback change.
            routingSuccess = false;
            if (null != listener)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        listener.onRouteFail();
                    }
                });
            }
        }
    }

    /**
     * Limits updateBearing to one update per 1000 ms.
     */
    long lastBearingTime = 0;



    /**
     * Sets the location manager's pathBearing from the first segment longer than 2.5 in map
     * distance, falling back to the first segment; Float.MAX_VALUE marks a missing or one-node
     * path. For segments of 1.0 and 3.0, the second gives the bearing.
     */
    private void updateBearing(List<SAILS.GeoNode> path)
    {
        if (System.currentTimeMillis() - lastBearingTime < 1000)
        {
            return;
        }

        lastBearingTime = System.currentTimeMillis();

        if (path == null || path.size() < 2)
        {
            sails.locationManager.pathBearing = Float.MAX_VALUE;
            return;
        }
        double bearing = SAILS.GetBearDegree(path.get(0).longitude, path.get(0).latitude, path.get(1).longitude, path.get(1).latitude);

        for (int i = 0; i < path.size() - 1; i++)
        {
            if (i + 1 >= path.size())
            {
                break;
            }
            double dist = sails.getMapDistanceByLngLat(path.get(i).longitude, path.get(i).latitude, path.get(i + 1).longitude, path.get(i + 1).latitude);
            if (dist > 2.5)
            {
                bearing = SAILS.GetBearDegree(path.get(i).longitude, path.get(i).latitude, path.get(i + 1).longitude, path.get(i + 1).latitude);
                break;
            }
        }

        sails.locationManager.pathBearing = (float) bearing;
    }

    /**
     * Runs on the routing thread. Inside a transfer zone it works out how the path changes floor
     * next and stores that status in the location manager. Outside one, it resets the status 2000
     * ms after the last transfer-zone pass.
     */
    private void updateFloorStatus()
    {
        if (currentAllPathNodes == null)
        {
            return;
        }

        if (sails.locationManager.detectedFloor == null)
        {
            return;
        }


        if (inTransferZone)
        {

            floorChangeStartTime = System.currentTimeMillis();
            // The floor of the path's head is the floor being left.
            int startFloorNumber = currentAllPathNodes.get(0).floornumber;
            LocationRegion fromRegion = null;
            SwitchFloorStatus status = SwitchFloorStatus.NO_FLOOR_CHANGE;

            // fromRegion is the latest non-null region up to and including the current node. The
            // status comes from the first node off the start floor for which a region with a
            // subtype is known.
            for (SAILS.GeoNode n : currentAllPathNodes)
            {
                if (n.BelongsRegion != null)
                {
                    fromRegion = n.BelongsRegion;
                }

                if (startFloorNumber == n.floornumber)
                {
                    continue;
                }

                if (fromRegion == null || fromRegion.subtype == null)
                {
                    continue;
                }

                // Subtypes are matched with contains, so any subtype holding the word counts.
                if (fromRegion.subtype.contains("stair"))
                {
                    if (n.floornumber > startFloorNumber)
                    {
                        status = SwitchFloorStatus.ON_STAIR_UP;
                    }
                    else if (n.floornumber < startFloorNumber)
                    {
                        status = SwitchFloorStatus.ON_STAIR_DOWN;
                    }
                }
                else if (fromRegion.subtype.contains("escalator"))
                {
                    if (n.floornumber > startFloorNumber)
                    {
                        status = SwitchFloorStatus.ON_ESCALATOR_UP;
                    }
                    else if (n.floornumber < startFloorNumber)
                    {
                        status = SwitchFloorStatus.ON_ESCALATOR_DOWN;
                    }
                }
                else if (fromRegion.subtype.contains("elevator"))
                {
                    // An elevator also sets LocatorParams.floorSwitchThreshold to -100 until the
                    // reset below.
                    LocatorParams.floorSwitchThreshold = -100;
                    if (n.floornumber > startFloorNumber)
                    {
                        status = SwitchFloorStatus.ON_ELEVATOR_UP;
                    }
                    else if (n.floornumber < startFloorNumber)
                    {
                        status = SwitchFloorStatus.ON_ELEVATOR_DOWN;
                    }
                }

                // The status is written and logged only when it differs, and the scan stops at the
                // first decision; if no node qualifies, the previous status stays.
                if (status != sails.locationManager.switchFloorStatus)
                {
                    Log.e("SAILS", String.format("status:%s", status.toString()));
                    sails.locationManager.switchFloorStatus = status;
                }
                break;
            }

            // Applies only after an elevator ride has reached a floor other than the head's.
            if (startFloorNumber != sails.locationManager.detectedFloor.floorNumber && (status == SwitchFloorStatus.ON_ELEVATOR_UP || status == SwitchFloorStatus.ON_ELEVATOR_DOWN))
            {
                // Move the leading nodes of the path to the floor the elevator reached
                for (SAILS.GeoNode n : currentAllPathNodes)
                {
                    // Edits the GeoNode objects in place, so every list holding the same objects
                    // sees the new floor; it stops at the first node already on another floor.
                    if (startFloorNumber == n.floornumber)
                    {
                        n.floornumber = sails.locationManager.detectedFloor.floorNumber;
                        n.floorDesc = sails.locationManager.detectedFloor.floorDesc;
                        n.floorname = sails.locationManager.detectedFloor.floorName;
                    }
                    else
                    {
                        break;
                    }
                }
                Log.e("SAILS", "previous transfer node changed");
            }
        }
        else
        {
            if (sails.locationManager.switchFloorStatus != SwitchFloorStatus.NO_FLOOR_CHANGE)
            {
                // Resets the threshold and the status together.
                if (System.currentTimeMillis() - floorChangeStartTime > 2000)
                {
                    LocatorParams.floorSwitchThreshold = LocatorParams.defaultFloorSwitchThreshold;
                    sails.locationManager.switchFloorStatus = SwitchFloorStatus.NO_FLOOR_CHANGE;
                    Log.e("SAILS", String.format("status:%s", sails.locationManager.switchFloorStatus.toString()));
                }
            }
        }
    }

    /**
     * Snapshot of the inputs of the last fixed-start route; Integer.MAX_VALUE and null force the
     * next comparison to report a change.
     */
    int lastRouteMode = Integer.MAX_VALUE;
    LocationRegion lastStartRegion = null;
    LocationRegion lastTargetRegion = null;
    String lastFloorName = null;

    /**
     * Returns true only when nothing changed. On any change it stores the new snapshot before
     * returning false, so the next call with the same inputs returns true. The browsed floor name
     * must not be null, as equals is called on it.
     */
    private boolean isRouteUnchanged()
    {
        if (routeMode != lastRouteMode ||
                startRegion != lastStartRegion ||
                lastTargetRegion != targetRegion ||
                !mapView.getCurrentBrowseFloorName().equals(lastFloorName)
                )
        {
            lastRouteMode = routeMode;
            lastStartRegion = startRegion;
            lastTargetRegion = targetRegion;
            lastFloorName = mapView.getCurrentBrowseFloorName();

            return false;
        }

        return true;
    }


    // Replaces the corners of the path on one floor with points on an arc
    private List<SAILS.GeoNode> simplifyPath(List<SAILS.GeoNode> path, double t)
    {
        // Works in Mercator pixels at zoom 22. t is the wanted setback from each corner, cut to a
        // leg length over 2.1 so the arcs at both ends of a leg never meet. Corners with |cos|
        // above 0.9, and triples spanning a floor change, stay sharp. The first and last nodes are
        // always kept, and a list of fewer than two nodes is returned as given.
        if (path.size() < 2)
        {
            return path;
        }

        path = removeRedundantNodes(path);


        List<SAILS.GeoNode> newPath = new ArrayList<>();
        newPath.add(path.get(0));

        for (int i = 0; i < path.size() - 2; i++)
        {
            SAILS.GeoNode sn = path.get(i);
            SAILS.GeoNode sn1 = path.get(i + 1);
            SAILS.GeoNode sn2 = path.get(i + 2);

            if (sn.floornumber != sn1.floornumber || sn1.floornumber != sn2.floornumber)
            {
                newPath.add(sn1);
                continue;
            }

            double sx = MercatorProjection.longitudeToPixelX(sn.longitude, 22);
            double sy = MercatorProjection.latitudeToPixelY(sn.latitude, 22);
            double x = MercatorProjection.longitudeToPixelX(sn1.longitude, 22);
            double y = MercatorProjection.latitudeToPixelY(sn1.latitude, 22);
            double ex = MercatorProjection.longitudeToPixelX(sn2.longitude, 22);
            double ey = MercatorProjection.latitudeToPixelY(sn2.latitude, 22);

            double t0=t;

            double a = pixelDistance(sx, sy, x, y);
            double b = pixelDistance(x, y, ex, ey);
            double c = pixelDistance(sx, sy, ex, ey);

            // Cosine of the corner angle at the middle node
            double ac = (a * a + b * b - c * c) / (2 * a * b);

            // |ac| above 0.9 means an interior angle under about 25.8° or over about 154.2°, that
            // is, nearly reversed or nearly straight.
            if (Math.abs(ac) > 0.9)
            {
                newPath.add(sn1);
                continue;
            }

            // Worked example: legs of 200 and 80 px with t 50 give t0 = min(50, 95.2, 38.1) =
            // 38.1. Legs of 8 px give 3.8, which is below 5, so the corner is cut by a straight
            // chord.
            if (t0 > a/2.1)
            {
                t0 = a/2.1;
            }
            if (t0 > b/2.1)
            {
                t0 = b/2.1;
            }

            boolean line = false;
            if(t0 < 5)
            {
                line = true;
            }

            double[] A, B;
            // A and B lie t0 from the corner along each leg.
            A = perpendicularOffset(new double[]{sx, sy}, new double[]{x, y}, t0);
            B = perpendicularOffset(new double[]{ex, ey}, new double[]{x, y}, t0);

            // Intersection of the perpendiculars through A and B, used as the arc centre. As A and
            // B are both t0 from the corner, it lies on the bisector: corner + (A - corner +
            // B - corner) / (1 + ac). Unlike the slopes of the perpendiculars, this stays finite
            // when a leg is horizontal or vertical. For corner (0, 0), A (5, 0) and B (0, 5) this
            // gives (5, 5).
            double[] f = new double[]{x + (A[0] + B[0] - 2 * x) / (1 + ac), y + (A[1] + B[1] - 2 * y) / (1 + ac)};

            // Five steps give six points from A to B.
            List<double[]> pointOnArc = buildArcPoints(A, B, f, 5, line);

            for (double[] pt : pointOnArc)
            {
                double lon = MercatorProjection.pixelXToLongitude(pt[0], 22);
                double lat = MercatorProjection.pixelYToLatitude(pt[1], 22);
                // Only the floor fields are copied from the corner's first node.
                SAILS.GeoNode node = new SAILS.GeoNode(lon, lat);
                node.floorname = sn.floorname;
                node.floorDesc = sn.floorDesc;
                node.floornumber = sn.floornumber;
                newPath.add(node);
            }
        }

        newPath.add(path.get(path.size() - 1));
        return newPath;
    }

    private List<double[]> buildArcPoints(double[] A, double[] B, double[] F, int n, boolean isLine)
    {
        // Points on the circle around F through A, from A to B the shorter way. GA - GB is wrapped
        // into [-π, π] and negated to give the signed sweep, and n steps give n + 1 points
        // including both ends. For GA 0 and GB π/2, the points lie at 0°, 18°, 36°, 54°, 72° and
        // 90°.
        List<double[]> pointOnArc = new ArrayList<>();
        if (!isLine && n > 2)
        {
            double t = pixelDistance(F[0], F[1], A[0], A[1]);

            double GA = Math.atan2(A[1] - F[1], A[0] - F[0]);
            double GB = Math.atan2(B[1] - F[1], B[0] - F[0]);

            double angle = GA - GB;

            if (angle < -Math.PI)
            {
                angle = GA - GB + 2 * Math.PI;
            }
            if (angle > Math.PI)
            {
                angle = GA - GB - 2 * Math.PI;
            }
            angle = -angle;
            pointOnArc.add(new double[]{A[0], A[1]});
            for (int i = 1; i < n; i++)
            {
                double x = F[0] + t * Math.cos(GA + i * angle / n);
                double y = F[1] + t * Math.sin(GA + i * angle / n);
                pointOnArc.add(new double[]{x, y});
            }
            pointOnArc.add(new double[]{B[0], B[1]});
        }
        else
        {
            // Straight case: just the two setback points, the same arrays that were passed in.
            pointOnArc.add(A);
            pointOnArc.add(B);
        }
        return pointOnArc;
    }

    // Keeps only the nodes where the heading or the floor changes
    private List<SAILS.GeoNode> removeRedundantNodes(List<SAILS.GeoNode> path)
    {
        // Headings come from raw longitude and latitude differences, not projected ones. angle0 is
        // the heading at the last kept node, so a slow bend keeps a node once the total turn
        // passes about 6.8° (cos below 0.993).
        List<SAILS.GeoNode> newPath = new ArrayList<>();
        double angle0 = Double.MAX_VALUE;
        SAILS.GeoNode lp = path.get(0);

        for (int i = 1; i < path.size(); i++)
        {
            SAILS.GeoNode n = path.get(i);
            // A floor change keeps the nodes on both sides and restarts the heading comparison. The
            // node after it is added by the next step, or as the last node, so it is not added here.
            if (lp.floornumber != n.floornumber)
            {
                newPath.add(lp);
                lp = n;
                angle0 = Double.MAX_VALUE;
                continue;
            }
            double angle = Math.atan2(n.latitude - lp.latitude, n.longitude - lp.longitude);

            // When n is the last node or the last one before a floor change, lp is kept as well,
            // so the final segment of each floor run keeps both its ends; the ternary keeps the
            // index in range on the last step.
            if (i + 1 == path.size() || n.floornumber != path.get(i + 1 == path.size() ? i : i + 1).floornumber)
            {
                newPath.add(lp);
                angle0 = angle;
                lp = n;
                continue;
            }

            // The first segment after the start or a floor change has no heading to compare with,
            // so its start node is kept.
            if (angle0 == Double.MAX_VALUE)
            {
                newPath.add(lp);
                angle0 = angle;
                lp = n;
                continue;
            }
            if (Math.cos(angle0 - angle) < 0.993)
            {
                newPath.add(lp);
                angle0 = angle;
            }
            lp = n;
        }
        // The last node is always kept.
        newPath.add(path.get(path.size() - 1));
        return newPath;
    }

    // Point at distance t from B along the line towards A, with slope and intercept of the perpendicular through it
    private double[] perpendicularOffset(double[] A, double[] B, double t)
    {
        // k1 is the leg's slope, and dx is the x part of a step of length t along it. The sign
        // makes C0 move from B towards A: for B (0, 0), A (-10, 0) and t 5, dx is 5 and C0 is -5.
        // With A to the right of B, the test always turns dx negative.
        double k1 = (B[1] - A[1]) / (B[0] - A[0]);
        double dx = Math.sqrt(t * t / (1 + k1 * k1));
        double dx1 = -Math.sqrt(t * t / (1 + k1 * k1));

        if (B[0] - dx < A[0])
        {
            dx = dx1;
        }

        // The y part of the step is taken along the leg, as k1 * dx is not a number when the leg
        // is vertical (dx = 0, k1 infinite). (C0, D0) stays on line A-B.
        double C0 = B[0] - dx;
        double D0 = B[1] + (A[1] - B[1]) * t / pixelDistance(A[0], A[1], B[0], B[1]);
        // Slope and intercept of the perpendicular through (C0, D0), infinite when the leg is
        // horizontal. simplifyPath finds the arc centre from the points alone.
        double k0 = -1 / k1;
        double b0 = D0 - k0 * C0;

        return new double[]{
                C0, D0, k0, b0
        };

    }

    private double pixelDistance(double x0, double y0, double x, double y)
    {
        return Math.sqrt((x0 - x) * (x0 - x) + (y0 - y) * (y0 - y));
    }

    /**
     * Body of the routing thread: it waits sleepDelay once, then checks routingEnabled under the
     * instance lock, sleeps 100 ms and runs one updateRoute. Passes therefore come at least 100 ms
     * apart plus the routing time, and an interrupt skips that pass's updateRoute while the loop
     * goes on.
     */
    Runnable routingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                Thread.sleep(sleepDelay);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            while (true)
            {
                // Set again on each pass while the loop is running.
                handlerRunning = true;

                // Checked under the lock of sleep(), so that a sleep() call either keeps this
                // loop going or finds it ended and starts a new one.
                synchronized (PathRoutingManager.this)
                {
                    if (!routingEnabled)
                    {
                        handlerRunning = false;
                        break;
                    }
                }
                try
                {
                    Thread.sleep(100);
                    updateRoute();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            handlerRunning = false;
        }
    };
    /**
     * Set by sleep before it starts a thread and cleared by the loop under the lock as it ends;
     * sleep starts no new thread while it is true.
     */
    boolean handlerRunning = false;

    @SuppressWarnings("deprecation")
    private void updateSwitchFloorInfos(List<SAILS.GeoNode> nodes, boolean force)
    {


        // Runs on the main thread when a result is applied. Each pair of consecutive nodes on
        // different floors, both in regions of type transfer with subtype escalator, stair or
        // elevator, yields an entry from the earlier node. Its direction comes from the floor
        // numbers and its type from the earlier subtype. Any other pair, including one on the same
        // floor, ends an elevator run.
        List<SwitchFloorInfo> newSwitchFloorInfos = new ArrayList<>();

        // A null node list leaves switchFloorInfos as it is.
        if (nodes == null)
        {
            return;
        }

        int index = -1;
        LocationRegion preRegionCheckForElevator = null;
        SwitchFloorInfo preSwitchFloorInfoForElevator = null;

        for (SAILS.GeoNode n : nodes)
        {
            index++;
            if (index == nodes.size() - 1)
            {
                break;
            }
            SAILS.GeoNode nextNodePoint = nodes.get(index + 1);
            if (n.floornumber == nextNodePoint.floornumber)
            {
                preRegionCheckForElevator = null;
                preSwitchFloorInfoForElevator = null;
                continue;
            }
            LocationRegion preRegion = n.BelongsRegion;
            LocationRegion nextRegion = nodes.get(index + 1).BelongsRegion;

            if (preRegion == null || nextRegion == null)
            {
                preRegionCheckForElevator = null;
                preSwitchFloorInfoForElevator = null;
                continue;
            }
            String toFloorName = "";
            if ((preRegion.type == null) || (nextRegion.type == null))
            {
                preRegionCheckForElevator = null;
                preSwitchFloorInfoForElevator = null;
                continue;
            }
            else if (preRegion.type.equals("transfer") && nextRegion.type.equals("transfer"))
            {
                if (preRegion.subtype == null || nextRegion.subtype == null)
                {
                    preRegionCheckForElevator = null;
                    preSwitchFloorInfoForElevator = null;
                    continue;
                }
                if (!(preRegion.subtype.equals("escalator") || preRegion.subtype.equals("stair") || preRegion.subtype.equals("elevator")))
                {
                    preRegionCheckForElevator = null;
                    preSwitchFloorInfoForElevator = null;
                    continue;
                }
                if (!(nextRegion.subtype.equals("escalator") || nextRegion.subtype.equals("stair") || nextRegion.subtype.equals("elevator")))
                {
                    preRegionCheckForElevator = null;
                    preSwitchFloorInfoForElevator = null;
                    continue;
                }
                int dir = 0;
                int type = 0;

                toFloorName = nodes.get(index + 1).BelongsRegion.getFloorName();
                if (nodes.get(index + 1).floornumber > n.floornumber)
                {
                    dir = SwitchFloorInfo.UP;
                }
                else if (nodes.get(index + 1).floornumber < n.floornumber)
                {
                    dir = SwitchFloorInfo.DOWN;
                }
                if (preRegion.subtype.equals("escalator"))
                {
                    type = SwitchFloorInfo.ESCALATOR;
                }
                else if (preRegion.subtype.equals("stair"))
                {
                    type = SwitchFloorInfo.STAIR;
                }
                else if (preRegion.subtype.equals("elevator"))
                {
                    type = SwitchFloorInfo.ELEVATOR;
                }
                SwitchFloorInfo floorInfo = new SwitchFloorInfo(n, type, dir, toFloorName);

                // Consecutive elevator stops are merged into one entry
                if (preRegionCheckForElevator != null &&
                        preRegionCheckForElevator.subtype.equals(n.BelongsRegion.subtype))
                {
                    // A run exists only while the floor changes on back-to-back pairs. For
                    // elevator nodes E1, E2 and E3 on floors 1, 2 and 3, the first pair adds entry
                    // X with target floor 2. On the second pair, if E1's goToList holds E2's self
                    // index, X takes floor 3 as its target and moves to the end of the list
                    // instead of a new entry being added.
                    boolean contain = false;
                    for (int setIndex : preRegionCheckForElevator.goToList)
                    {
                        if (setIndex == n.BelongsRegion.self)
                        {
                            contain = true;
                            preSwitchFloorInfoForElevator.toFloorname = floorInfo.toFloorname;
                            newSwitchFloorInfos.remove(preSwitchFloorInfoForElevator);
                            newSwitchFloorInfos.add(preSwitchFloorInfoForElevator);
                            break;
                        }
                    }
                    if (!contain)
                    {
                        newSwitchFloorInfos.add(floorInfo);
                    }
                }
                else
                {
                    newSwitchFloorInfos.add(floorInfo);
                }

                if (n.BelongsRegion.subtype.equals("elevator"))
                {
                    // The run keeps pointing at its first entry, while the region moves on to the
                    // latest elevator node.
                    if (preSwitchFloorInfoForElevator == null && preRegionCheckForElevator == null)
                    {
                        preSwitchFloorInfoForElevator = floorInfo;
                    }
                    preRegionCheckForElevator = n.BelongsRegion;
                }
                else
                {
                    preRegionCheckForElevator = null;
                    preSwitchFloorInfoForElevator = null;
                }

            }
            else
            {
                preRegionCheckForElevator = null;
                preSwitchFloorInfoForElevator = null;
            }
        }
        // The destination entry is always appended, so the new list is never empty.
        SAILS.GeoNode destinationNode = nodes.get(nodes.size() - 1);
        String destinationName = destinationNode.BelongsRegion == null ? "" : destinationNode.BelongsRegion.getName();
        SwitchFloorInfo lastSwitchFloor = new SwitchFloorInfo(destinationNode, SwitchFloorInfo.DESTINATION,
                defaultDirection, destinationName);
        newSwitchFloorInfos.add(lastSwitchFloor);
        // The first list is taken as is, and force always replaces. Otherwise, if the first and
        // last entries start in the same region objects as before, the old list is kept even when
        // the entries between them differ, so listeners keep receiving the same list object.
        if (switchFloorInfos == null)
        {
            if (!newSwitchFloorInfos.isEmpty())
            {
                this.switchFloorInfos = newSwitchFloorInfos;
            }
            else
            {
                return;
            }

        }
        else if (force)
        {
            this.switchFloorInfos = newSwitchFloorInfos;
        }
        else if (newSwitchFloorInfos.get(0).fromBelongsRegion == switchFloorInfos.get(0).fromBelongsRegion &&
                newSwitchFloorInfos.get(newSwitchFloorInfos.size() - 1).fromBelongsRegion ==
                        switchFloorInfos.get(switchFloorInfos.size() - 1).fromBelongsRegion)
        {
            return;
        }
        else
        {
            this.switchFloorInfos = newSwitchFloorInfos;
        }
    }

}
