package layout.hierarchic;

import graph.shortest.TopologicalOrder;
import app.geom.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;
import app.util.Log;

import java.util.Comparator;

public class RowBalancer extends LayoutBase {

  /**
   * Places rows side by side: each node group gets one center x, chosen left to right so nothing
   * in a row overlaps, then the rows are balanced.
   */
  protected void assignCoordinates(Path[] rows, final DataProvider rowIndex) {
    prepareRows(graph, rows);

    // build row graph
    Graph rowGraph = new Graph();
    // create row graph node mapping
    NodeMap groupMap = rowGraph.createNodeMap();

    groupNodesIntoRows(graph, rows, rowGraph, groupMap);

    // establish horizontal ordering
    Path order = TopologicalOrder.sort(rowGraph);
    // Per row index, the first free x: the right edge of the last node placed there plus spacing.
    // Starts at 0.
    double[] rightEdges = new double[rows.length];

    // place the groups in topological order
    for (NodeCursor orderCursor = order.nodes(); orderCursor.ok(); orderCursor.next()) {
      // get the group of the generated node
      Path rowPath = (Path)groupMap.get(orderCursor.node());
      // determine offset to lay out to
      double x = 0.0;
      for (NodeCursor rowCursor = rowPath.nodes(); rowCursor.ok(); rowCursor.next()) {
        Node node = rowCursor.node();
        // Smallest center that clears every row the group touches. Free x 10 and 40 with widths 20
        // and 30 give max(20, 55) = 55.
        x = Math.max(x, rightEdges[rowIndex.getInt(node)] + graph.getWidth(node)/2.0);
      }

      // place all nodes of the group on the same center x
      for (NodeCursor placeCursor = rowPath.nodes(); placeCursor.ok(); placeCursor.next()){
        Node node = placeCursor.node();
        graph.setCenter(node, x, graph.getCenterY(node));
        rightEdges[rowIndex.getInt(node)] = x + graph.getWidth(node)/2.0 + spacing;
      }
    }

    // Balancing only moves nodes right, so these positions act as lower bounds.
    balanceRows(rows);
  }

  /**
   * Mark source nodes to target nodes that have to be grouped into one column.
   * @param src the source graph
   * @param rows the rows to operate on
   * @param dst the destination graph to generate nodes within
   * @param groups the node mapping that maps destination nodes to the respective source cells
   */
  void groupNodesIntoRows(Graph src, Path[] rows, Graph dst, NodeMap groups) {
    // Maps each source node to its group node in dst; disposed at the end.
    NodeMap srcToDst = src.createNodeMap();

    // create groups of nodes with in-degree == 1 and out-degree == 1
    for (NodeCursor cursor = src.nodes(); cursor.ok(); cursor.next()) {
      Node node = cursor.node();
      // A run of nodes with exactly one in and one out edge forms one group, so the whole run
      // shares a single x.
      if (isChainNode(node)) {
        // Nodes already pulled in by an earlier run's extension are skipped.
        if (srcToDst.get(node) == null) {
          // allocate new group
          Path group = new Path();
          group.add(node);
          Node groupNode = dst.createNode();
          srcToDst.set(node, groupNode);

          // extend towards predecessors
          for (Node chainNode = node.firstInEdge().source(); isChainNode(chainNode); chainNode = chainNode.firstInEdge().source()) {
            srcToDst.set(chainNode, groupNode);
            group.addFirst(chainNode);
          }

          // extend towards successors
          for (Node chainNode = node.firstOutEdge().target(); isChainNode(chainNode); chainNode = chainNode.firstOutEdge().target()) {
            srcToDst.set(chainNode, groupNode);
            group.add(chainNode);
          }

          groups.set(groupNode, group);
        }
      } else {
        // allocate new group
        Node groupNode = dst.createNode();

        Path group = new Path();
        group.add(node);
        groups.set(groupNode, group);
        srcToDst.set(node, groupNode);
      }
    }

    // position of each group within the row processed last
    int[] positions = new int[src.nodeCount()];

    // generate groups for disjunct sequences that may lead to
    // dependency cycles otherwise
    for (int r = 0; r < rows.length; r++) {
      Path row = rows[r];
      int maxPosition = 0; // max position within this row

      // make sure that the cell orders are preserved within row graph
      NodeCursor rowCursor = row.nodes();
      rowCursor.rewind();
      for (; rowCursor.ok(); rowCursor.next()) {
        Node node = rowCursor.node();
        Node groupNode = (Node)srcToDst.get(node);

        int position = positions[groupNode.index()];
        if (position != 0) {
          // The group stood left of a group already passed in this row. An edge each way would
          // form a cycle in the row graph, so the chain from this node on is moved to a new group.
          if (position < maxPosition) {
            // group order contradicts the order within this row
            Node splitNode = dst.createNode();

            // obtain path of the current group
            Path oldGroup = (Path)groups.get(groupNode);
            // create separate group with disjoint path
            Path newGroup = new Path();
            groups.set(splitNode, newGroup);

            // scan forward
            for (Node chainNode = node; isChainNode(chainNode); chainNode = chainNode.firstOutEdge().target()) {
              srcToDst.set(chainNode, splitNode);
              newGroup.add(chainNode);
              oldGroup.removeCurrent();
            }
          } else {
            maxPosition = position;
          }
        }
      }

      // create edges within row graph
      rowCursor.rewind();
      // Rows must not be empty; current() is read before any validity check.
      Node previous = (Node)srcToDst.get(rowCursor.node());
      int position = 1;
      // Numbering starts at 1 so that 0 keeps meaning "not yet seen".
      positions[previous.index()] = position++;

      for (rowCursor.next(); rowCursor.ok(); rowCursor.next()) {
        Node current = (Node)srcToDst.get(rowCursor.node());

        // create edge if not yet existing
        if (previous.getEdgeTo(current) == null) {
          dst.createEdge(previous, current);
        }

        positions[current.index()] = position++;

        previous = current;
      }
    }

    src.disposeNodeMap(srcToDst);
  }

  private boolean isChainNode(Node node) {
    return (node.inDegree() == 1 && node.outDegree() == 1);
  }

  // shift nodes towards the median x of their neighbors in the adjacent row
  void balanceRows(Path[] rows) {
    Log.log(this, "balanceLayout");

    // prepare sorted neighbors
    Comparator targetOrder =
    new Comparator() {
      public int compare(Object a, Object b) {
        Node node1 = ((Edge)a).target();
        Node node2 = ((Edge)b).target();
        // The int cast truncates, so neighbours less than 1 apart compare equal.
        return (int)(graph.getX(node1) - graph.getX(node2));
      }
    };
    Comparator sourceOrder =
    new Comparator() {
      public int compare(Object a, Object b) {
        Node node1 = ((Edge)a).source();
        Node node2 = ((Edge)b).source();

        return (int)(graph.getX(node1) - graph.getX(node2));
      }
    };
    for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
    {
      Node node = cursor.node();
      node.sortOutEdges(targetOrder);
      node.sortInEdges(sourceOrder);
    }

    // do some iterations
    for (int pass = 0; pass < 3; pass++) {
      // going down
      for (int r = 1; r < rows.length; r++) {
        // Right bound for the next node to the left; the rightmost node is unbounded.
        double limit = Double.MAX_VALUE;

        final Path rowPath = rows[r];
        NodeCursor rowCursor = rowPath.nodes();
        Log.log(this, "ROW : " + r);
        // walk the row from right to left
        for (rowCursor.toLast(); rowCursor.ok(); rowCursor.prev()) {
          Node node = rowCursor.node();
          Log.log(this, "balancing node " + node + " old centerX = " + graph.getCenter(node).getX());
          // chain nodes keep their position
          if (!isChainNode(node)) {
            // Median neighbour center minus half the width, turned into a left x.
            double medianX = findMedianX(node, node.predecessors()) - graph.getWidth(node) / 2.0;
            Log.log(this, "medianX = " + medianX + "  upperLimitX = " + limit);
            // A node only moves right and stops gap() short of its right neighbour. x 10, median
            // 50, limit 40 and width 20 give 20.
            double newX = Math.max(graph.getX(node), Math.min(medianX, limit - graph.getWidth(node)));
            Log.log(this,
            "node " + node + " previous posX = "
              + graph.getX(node) + " freshX = " + newX);
            graph.setLocation(node, new Point(newX, graph.getY(node)));
          }

          // Updated for chain nodes too, since they still block their left neighbour.
          limit = graph.getX(node) - gap();
        }
      }

      // climb up
      for (int r = rows.length - 2; r >= 0; r--) {
        double limit = Double.MAX_VALUE;

        final Path rowPath = rows[r];
        NodeCursor rowCursor = rowPath.nodes();
        // walk the row from right to left
        for (rowCursor.toLast(); rowCursor.ok(); rowCursor.prev()) {
          Node node = rowCursor.node();
          // chain nodes keep their position
          if (!isChainNode(node)) {
            double medianX = findMedianX(node, node.successors()) - graph.getWidth(node) / 2.0;
            double newX = Math.max(graph.getX(node), Math.min(medianX, limit - graph.getWidth(node)));
            graph.setLocation(node, new Point(newX, graph.getY(node)));
          }

          limit = graph.getX(node) - gap();
        }
      }
    }
  }

  double findMedianX(Node node, NodeCursor neighbors) {
    if (neighbors.ok()) {
      // (size - 1) / 2 picks the lower median: index 1 of 4, index 2 of 5. The given cursor is
      // advanced in place.
      int i = (neighbors.size() - 1) / 2;
      for (; i > 0; i--) {
        neighbors.next();
      }

      return graph.getCenter(neighbors.node()).getX();
    } else {
      // With no neighbours the node's own center is used, so it stays where it is.
      return graph.getCenter(node).getX();
    }
  }
}
