package graph.util.heap;

import app.graph.Graph;
import app.graph.Node;

/**
 * A binary min-heap of nodes. The position of each node in the heap is kept
 * in an array indexed by <code>node.index()</code>, so the heap holds the
 * nodes present in the graph when it was created.
 **/
public class DistanceHeap implements DistanceQueue {

  private final Node[] heap;
  private final double[] keys;
  private final int[] pos; //heap slot + 1 by node index, 0 if not queued
  private int size;

  /**
   * Creates an empty heap with room for every node of <code>g</code>.
   **/
  public DistanceHeap(Graph g) {
    int n = g.nodeCount();
    heap = new Node[n];
    keys = new double[n];
    pos = new int[n];
  }

  public void add(Node n, double key) {
    if (contains(n)) {
      throw new IllegalStateException("node already queued: " + n);
    }
    // contains rules out a second entry per node, so n slots always suffice.
    heap[size] = n;
    keys[size] = key;
    pos[n.index()] = size + 1;
    size++;
    siftUp(size - 1);
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public Node removeMin() {
    if (size == 0) {
      throw new IllegalStateException("heap empty");
    }
    Node min = heap[0];
    // pos is cleared first, so the removed node reads as not queued even after its slot is reused.
    pos[min.index()] = 0;
    size--;
    if (size > 0) {
      // The last entry fills the root hole. If none is left, the removed node was the only one.
      move(size, 0);
      siftDown(0);
    }
    heap[size] = null;
    return min;
  }

  public void decreaseKey(Node n, double key) {
    // i is -1 for a node that is not queued.
    int i = pos[n.index()] - 1;
    // A node already removed stays removed; rounding in the lengths can make a
    // settled node look improvable by a tiny amount.
    if (i >= 0 && key < keys[i]) {
      keys[i] = key;
      siftUp(i);
    }
  }

  public boolean contains(Node n) {
    return pos[n.index()] > 0;
  }

  private void siftUp(int i) {
    // The entry is held aside while larger parents slide down. It is written only once, at its
    // final slot.
    Node n = heap[i];
    double key = keys[i];
    while (i > 0) {
      int parent = (i - 1) / 2;
      // Equal keys stop the sift, so ties keep their order along the path.
      if (keys[parent] <= key) {
        break;
      }
      move(parent, i);
      i = parent;
    }
    place(n, key, i);
  }

  private void siftDown(int i) {
    Node n = heap[i];
    double key = keys[i];
    while (true) {
      int child = 2 * i + 1;
      if (child >= size) {
        break;
      }
      // This picks the smaller child so the parent stays at or below both.
      if (child + 1 < size && keys[child + 1] < keys[child]) {
        child++;
      }
      if (key <= keys[child]) {
        break;
      }
      move(child, i);
      i = child;
    }
    place(n, key, i);
  }

  //copies the entry in slot from to slot to
  private void move(int from, int to) {
    place(heap[from], keys[from], to);
  }

  private void place(Node n, double key, int i) {
    heap[i] = n;
    keys[i] = key;
    // pos stores slot + 1 so that 0 can mean absent.
    pos[n.index()] = i + 1;
  }
}
