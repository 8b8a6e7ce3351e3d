package graph.util;

/**
 * A first-in first-out queue of bounded capacity, kept in a ring buffer.
 * Elements may be <code>null</code>.
 **/
public class Queue {

  private final Object[] items;
  private int head;
  private int size;

  /**
   * Creates an empty queue that holds at most <code>capacity</code> elements.
   **/
  public Queue(int capacity) {
    // With capacity 0, every enqueue throws.
    items = new Object[capacity];
  }

  /**
   * Appends <code>o</code>, which may be <code>null</code>.
   **/
  public void enqueue(Object o) {
    if (size == items.length) {
      throw new IllegalStateException("queue full (capacity " + items.length + ")");
    }
    // This wraps around the ring. With capacity 4, head 3 and size 2, the new element goes to slot
    // 1.
    items[(head + size) % items.length] = o;
    size++;
  }

  /**
   * Removes and returns the head of the queue.
   **/
  public Object dequeue() {
    if (size == 0) {
      throw new IllegalStateException("queue empty");
    }
    Object o = items[head];
    // The slot is cleared so the queue no longer references the removed element.
    items[head] = null;
    head = (head + 1) % items.length;
    size--;
    return o;
  }

  public boolean isEmpty() {
    return size == 0;
  }
}
