package example;

import app.graph.Graph;
import app.graph.Node;
import graph.shortest.ShortestPaths;

/**
 * Builds a small weighted graph and prints the shortest distances from one
 * node, computed with Dijkstra's algorithm.
 **/
public class ShortestPathsExample {

  public static void main(String[] args) {
    Graph g = new Graph();
    String[] names = {"A", "B", "C", "D", "E"};
    Node[] v = new Node[names.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
    }
    // edge i runs from ends[i][0] to ends[i][1] and has length lengths[i]
    int[][] ends = {{0, 1}, {0, 2}, {2, 1}, {1, 3}, {2, 3}, {3, 4}};
    // lengths[i] belongs to the edge created from ends[i], and the edges are created in that
    // order.
    double[] lengths = {4, 1, 2, 1, 5, 3};
    for (int i = 0; i < ends.length; i++) {
      g.createEdge(v[ends[i][0]], v[ends[i][1]]);
    }

    double[] dist = new double[g.nodeCount()];
    ShortestPaths.dijkstra(g, v[0], true, lengths, dist);
    for (int i = 0; i < v.length; i++) {
      // Distances from A: A 0, B 3 (via C, 1 + 2, shorter than the direct 4), C 1, D 4 (via B), E
      // 7.
      System.out.println(names[0] + " -> " + names[i] + ": " + dist[v[i].index()]);
    }
  }
}
