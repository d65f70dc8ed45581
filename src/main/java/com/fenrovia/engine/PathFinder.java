package com.fenrovia.engine;

import com.fenrovia.engine.WaypointGraph.Waypoint;

import java.util.ArrayList;
import java.util.List;

class PathFinder {
    /**
     * These settings are static, so a change affects every later search.
     */
    static boolean avoidCross = false;
    static boolean highCostMode = true;
    /**
     * Added once for each turn sharper than the threshold in turnCost.
     */
    static int turnPenalty = 50;

    /**
     * Static method to execute Dijkstra's algorithm on the supplied graph.
     * The parameters to this method describe the current start node, the goal
     * node, and the graph itself. Returns false if the input is invalid or the
     * start or goal node is not in the graph; otherwise returns true when the
     * goal is reached with stopAtEnd set, or stopAtEnd once the search ends.
     */
    static boolean findPath(List<PathNode> graph, PathNode start, PathNode end, boolean
            stopAtEnd) {

        if(graph == null || start == null || end == null)
            return false;

        // Step 1: Initialize the search algorithm.
        // Set all the entries in the graph to starting default values.
        boolean startSet = false;
        boolean endSet = false;

        for (PathNode entry : graph) {
            // Is this the start node?
            if (entry == start) {
                // Yes, so initialize it to zero. It is the end node too when
                // start and end are the same, which gives a path of one node.
                startSet = true;
                if (entry == end)
                    endSet = true;
                entry.cost = 0;
            }
            else if (entry == end) {
                // ...else if this is the end node, initialize it as such.
                endSet = true;
                entry.cost = -1;

            }
            else {
                // ...else it's just a node with no special status
                // (not the start or the end.)
                entry.cost = -1;
            }

            // In all cases, the node is not queued for search and has not
            // been visited.
            entry.queued = false;
            entry.visited = false;
            entry.parent = null;
        }

        // Ensure that both the start node and the end node were found
        // in the graph.
        if (!startSet || !endSet) {
            // Failure, terminate search.
            return false;
        }

        // Step 2: Initialize the queue containing unprocessed nodes.
        int m ;
        List<PathNode> queue = new ArrayList<>();
        queue.add(start);

        // Step 3: Dijkstra's algorithm.
        for (m = 0; m < graph.size(); m++) {
            // Dequeue the node with the lowest path-cost (i.e., the one that
            // is most likely to result in the shortest path.)
            PathNode shortestNode = null;
            int shortestDistance = Integer.MAX_VALUE;

            // The queue never shrinks. Visited and unreached (-1) entries stay in it and are
            // skipped on each linear scan.
            for (PathNode node : queue) {
                if ((node.cost < shortestDistance) && (node.cost != -1) && (!node.visited)) {
                    shortestDistance = node.cost;
                    shortestNode = node;
                }
            }

            // Did we fail to find a node? If so, this might mean that
            // the destination node of the graph is unreachable, so we
            // stop the search.
            if (shortestDistance == -1) {
                break;
            }

            // Null means every queued node is already visited, so nothing else is reachable from
            // start.
            if(shortestNode==null)
                break;

            // Did we find the destination node? If so, we can end the search.
            if ((shortestNode == end) && stopAtEnd) {
                return true;
            }

            // Examine all edges associated with this node.
            for (int n = 0; n < shortestNode.edges.size(); n++) {
                // If this edge has already been visited, ignore it.
                if (!shortestNode.edges.get(n).visited) {
                    // A transfer edge may only be used when the current
                    // route mode allows its subtype.
                    boolean blocked = false;
                    boolean transferred = false;

                    // Only the neighbor's region is checked. A transfer with a null subtype is
                    // never blocked, "through" is always allowed, and a route mode outside 0..10
                    // blocks every other transfer.
                    if (shortestNode.edges.get(n).region != null) {
                        if (shortestNode.edges.get(n).region.type != null && shortestNode.edges.get(n).region.type.equals("transfer")) {
                            if (shortestNode.edges.get(n).region.subtype != null) {
                                transferred = false;

                                if (shortestNode.edges.get(n).region.subtype.equals("through"))
                                    transferred = true;
                                else if (PathRoutingManager.routeMode == PathRoutingManager.NORMAL_ROUTING && !shortestNode.edges.get(n).region.subtype.equals("wheel-elevator"))
                                    transferred = true;
                                else if (PathRoutingManager.routeMode == PathRoutingManager.STAIR_ONLY) {
                                    if (shortestNode.edges.get(n).region.subtype.contains("stair")
                                            || shortestNode.edges.get(n).region.subtype.contains("non-wheel")) {
                                        transferred = true;
                                    }
                                }
                                else if (PathRoutingManager.routeMode == PathRoutingManager.ESCALATOR_ONLY) {
                                    if (shortestNode.edges.get(n).region.subtype.equals("escalator")
                                            || shortestNode.edges.get(n).region.subtype.equals("non-wheel")) {
                                        transferred = true;
                                    }
                                }
                                else if (PathRoutingManager.routeMode == PathRoutingManager.ELEVATOR_ONLY) {
                                    if (shortestNode.edges.get(n).region.subtype.equals("elevator")
                                            || shortestNode.edges.get(n).region.subtype.equals("non-wheel")) {
                                        transferred = true;
                                    }
                                }
                                else if (PathRoutingManager.routeMode == PathRoutingManager.ELEVATOR_AND_ESCALATOR) {

                                    if (!shortestNode.edges.get(n).region.subtype.contains("stair")
                                            || shortestNode.edges.get(n).region.subtype.equals("non-wheel")) {
                                        if (!shortestNode.edges.get(n).region.subtype.equals("wheel-elevator"))
                                            transferred = true;
                                    }
                                }

                                else if (PathRoutingManager.routeMode == PathRoutingManager.WHEEL) {
                                    if ((shortestNode.edges.get(n).region.subtype.equals("elevator")
                                            || shortestNode.edges.get(n).region.subtype.equals("wheel-elevator"))) {
                                        transferred = true;
                                    }
                                }
                                else if (PathRoutingManager.routeMode == PathRoutingManager.ESCALATOR_FIRST
                                        || PathRoutingManager.routeMode == PathRoutingManager.ELEVATOR_FIRST
                                        || PathRoutingManager.routeMode == PathRoutingManager.STAIR_FIRST
                                        || PathRoutingManager.routeMode == PathRoutingManager.ESCALATOR_AND_STAIR_FIRST
                                        || PathRoutingManager.routeMode == PathRoutingManager.SMART_MODE) {
                                    if (!shortestNode.edges.get(n).region.subtype.equals("wheel-elevator")) {
                                        transferred = true;
                                    }
                                }

                                blocked = !transferred;
                            }
                        }
                    }

                    if (!blocked) {
                        // Compute the cost of this edge and store the current
                        // node as the parent. We must determine if the edge
                        // has not been assessed yet or if the new path cost to this
                        // edge is less than the existing path cost.
                        int cost = shortestDistance + edgeCost(shortestNode,  shortestNode.edges.get(n)) + (shortestNode.parent==null ? 0 : turnCost(shortestNode.parent, shortestNode, shortestNode.edges.get(n)));
                        // -1 marks a node not yet reached. The strict comparison keeps the first
                        // parent found when costs tie.
                        if ((shortestNode.edges.get(n).cost == -1)
                                || (cost < (shortestNode.edges.get(n).cost))) {
                            shortestNode.edges.get(n).cost = cost;
                            shortestNode.edges.get(n).parent = shortestNode;

                            // Also ensure that the edge is in the queue for
                            // further processing.
                            if (!shortestNode.edges.get(n).queued) {
                                shortestNode.edges.get(n).queued = true;
                                queue.add(shortestNode.edges.get(n));
                            }
                        }
                    }
                }
            }
            // Finally, set the current node to visited.
            shortestNode.visited = true;
        }

        if (stopAtEnd)
            return true;
        else
            return false;
    }
static int edgeCost(PathNode from, PathNode to)
      {
          // An edge between floors costs only transitionCost. Planar distance is not added.
          if(from.floor.index!=to.floor.index)
          {
              return transitionCost(from, to, PathRoutingManager.routeMode);
          }

          boolean connectBlocked = false;

          // With avoidCross off, a same-floor edge is penalized unless each endpoint has no region
          // or a "cross" region. With it on, only a "not_cross" endpoint is penalized.
          if (!avoidCross) // use cross only
          {
              if ((from.region != null && !"cross".equals(from.region.type)) || (to.region != null && !"cross".equals(to.region.type))) {
                  connectBlocked = true;
              }
          } else // avoid using cross
          {
              if ((from.region != null && "not_cross".equals(from.region.type)) || (to.region != null && "not_cross".equals(to.region.type))) {
                  connectBlocked = true;
              }
          }
          // This is a penalty, not a removal. The edge is still taken when no cheaper route
          // exists.
          if (connectBlocked)
              return 100000;
          else
              return (int) (Math.abs(from.x - to.x) + Math.abs(from.y - to.y));
      }

    private static int turnCost(PathNode node1, PathNode node2, PathNode node3) {
        // where node1 is the previous, node2 is the middle, and node3 is the next
        if(node1==null || node2==null || node3==null)
            return 0;

        // find the angle between the two segments
        // viz., they are connected by node2
        // compute the distance between points
        double p1p3sq = (node1.x-node3.x)*(node1.x-node3.x)+(node1.y-node3.y)*(node1.y-node3.y);
        double p1p2sq = (node1.x-node2.x)*(node1.x-node2.x)+(node1.y-node2.y)*(node1.y-node2.y);
        double p2p3sq = (node2.x-node3.x)*(node2.x-node3.x)+(node2.y-node3.y)*(node2.y-node3.y);

        // Law of cosines gives the cosine of the interior angle at node2, and negating it gives
        // the cosine of the heading change. For (0,0),(10,0),(20,0) this is -(100+100-400)/200 =
        // 1, a straight line; for (0,0),(10,0),(10,10) it is -(100+100-200)/200 = 0, a right turn.
        // Coincident points give NaN, which fails the comparison and costs nothing.
        double cosTheta = -(p1p2sq+p2p3sq-p1p3sq)/(2*Math.sqrt(p1p2sq*p2p3sq) );
        // Penalize any heading change above about 45.6 degrees, where the cosine drops below 0.7.
        if(cosTheta<0.7)
        {
            return turnPenalty;
        }
        else
            return 0;
      }

  // counts the ancestors along the path whose region subtype matches their child's

  static int sameSubtypeRun(PathNode n) {
    // This counts every parent-child pair on the whole chain back to the root whose subtypes are
    // equal and non-null, not only an unbroken run. Links with a null region are skipped.
    // Recursion depth equals the path length.
    if (n.parent == null) return 0;
    if (n.region == null || n.parent.region == null) return sameSubtypeRun(n.parent);
    String subtypeN = n.region.subtype;
    String subtypeParent = n.parent.region.subtype;
    if (subtypeN != null && subtypeParent != null) {
      if (subtypeN.equals(subtypeParent)) return 1 + sameSubtypeRun(n.parent);
    }
    return sameSubtypeRun(n.parent);
  }

          static int transitionCost(PathNode from, PathNode to, int routeMode)
      {

          // This base cost applies to modes without a case and to subtypes a case does not name.
          int cost = 100000;
          if(!highCostMode)
              cost = 500;

          String fromSubtype = "";
          String prevSubtype = "";

          // Cost depends on the subtype of the node being left. The region of "to" is not read.
          if(from.region!=null && from.region.subtype!=null)
              fromSubtype = from.region.subtype;

          // prevSubtype may be null here. The checks use "elevator".equals(...) so null never
          // matches.
          if(from.parent!=null &&from.parent.region!=null)
              prevSubtype = from.parent.region.subtype;

          switch (routeMode) {
              case PathRoutingManager.ELEVATOR_FIRST:
                  if (fromSubtype.equals("stair") || fromSubtype.equals("stairs")) {
                      int stepCount = sameSubtypeRun(from);
                      // Grows with the count of matching pairs. For example, 0 pairs costs 6000, 2
                      // pairs costs 8640, and 5 pairs costs 14929.
                      cost = (int)(6000.0 * Math.pow(1.2, stepCount));
                  }
                  else if (fromSubtype.equals("escalator")) {
                      cost = 3000;
                  }
                  else if (fromSubtype.equals("elevator"))
                      cost = 10;
                  break;

              case PathRoutingManager.ESCALATOR_FIRST:
                  if (fromSubtype.equals("escalator")) {
                      cost = 10;
                  }
                  else if (fromSubtype.equals("elevator")) {
                      // if not following an elevator, pay a higher cost
                      if ("elevator".equals(prevSubtype)) {
                          // Entering an elevator costs 15000. Each further elevator leg whose
                          // parent is also an elevator costs 150.
                          cost = 150; // staying in the elevator costs less
                      } else {
                          cost = 15000;
                      }
                  }
                  else if (fromSubtype.equals("stair") || fromSubtype.equals("stairs")) {
                      int stepCount = sameSubtypeRun(from);
                      cost = (int) (6000.0 * Math.pow(1.2 , stepCount));
                  }
                  break;

              case PathRoutingManager.ESCALATOR_AND_STAIR_FIRST:
                  if (fromSubtype.equals("stair") || fromSubtype.equals("stairs")) {
                      cost = 500;
                  } else if (fromSubtype.equals("escalator")) {
                      cost = 500;
                  } else if (fromSubtype.equals("elevator")) {
                      // This is 100 times the high base cost, so elevators lose to nearly any
                      // alternative in this mode.
                      cost = 10000000;
                  }
                  break;

              case PathRoutingManager.STAIR_FIRST:
                  if (fromSubtype.equals("stair") || fromSubtype.equals("stairs")) {
                      cost = 10;
                  } else if (fromSubtype.equals("escalator")) {
                      cost = 3000;
                  } else if (fromSubtype.equals("elevator")) {
                      if ("elevator".equals(prevSubtype)) {
                          cost = 150; // staying in the elevator costs less
                      } else {
                          cost = 15000; // entering the elevator costs more
                      }
                  }
                  break;

              case PathRoutingManager.SMART_MODE:
                  if (fromSubtype.equals("elevator")) {
                      if ("elevator".equals(prevSubtype)) {
                          cost = 150; // staying in the elevator costs less
                      } else {
                          cost = 15000; // entering the elevator costs more
                      }
                  } else if (fromSubtype.equals("escalator")) {
                      cost = 3000;
                  } else if (fromSubtype.equals("stair") || fromSubtype.equals("stairs")) {
                      int stepCount = sameSubtypeRun(from);
                      cost = (int) (6000.0 * Math.pow(1.2 , stepCount));
                  }
                  break;

              default:
                  break;
          }

          return cost;
      }

      static class PathNode
      {
          final int index;
          private final double x;
          private final double y;

          private final double worldX;
          private final double worldY;

          final Floor floor;
          static final double unitWeight = 1.0;
          /**
           * -1 means unreached. findPath resets cost, parent, visited and queued at the start of
           * every search.
           */
          int cost = -1;
          LocationRegion region = null;

          PathNode parent = null;

          /**
           * Directed neighbor list. findPath relaxes only these entries.
           */
          public List<PathNode> edges = new ArrayList<>();
          boolean visited = false;
          boolean queued = false;

          public PathNode(Waypoint waypoint, Floor floor)
          {
              this.index = waypoint.index;
              this.y = waypoint.y;
              this.x = waypoint.x;
              this.worldX = waypoint.getWorldX();
              this.worldY = waypoint.getWorldY();
              this.floor = floor;

              this.region = waypoint.region;
          }

          public double getWorldX()
          {
              return worldX;
          }

          public double getWorldY()
          {
              return worldY;
          }

      }

}
