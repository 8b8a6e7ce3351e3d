package app.util;

import java.util.Random;

/**
 * A source of random numbers that repeats its sequence for a given seed.
 **/
public class SeededRandom {

  private final Random random;

  /**
   * Creates a generator seeded from the current time.
   **/
  public SeededRandom() {
    random = new Random();
  }

  /**
   * Creates a generator with a fixed seed.
   **/
  public SeededRandom(long seed) {
    random = new Random(seed);
  }

  /**
   * Returns an int uniform in [0, 2^30), so the difference of two results
   * cannot overflow.
   **/
  public int nextInt() {
    // Both results lie in [0, 2^30), so their difference lies in (-2^30, 2^30), well inside the
    // int range.
    return random.nextInt(1 << 30);
  }

  /**
   * Returns an int uniform in [0, bound).
   **/
  public int nextInt(int bound) {
    // bound must be positive, or Random.nextInt throws IllegalArgumentException.
    return random.nextInt(bound);
  }

  /**
   * Returns a double uniform in [lo, hi).
   **/
  public double nextInRange(double lo, double hi) {
    return lo + random.nextDouble() * (hi - lo);
  }

  /**
   * Returns <code>count</code> distinct ints from [lo, hi) in random order.
   * With <code>count == hi - lo</code> this is a random permutation of the
   * range.
   **/
  public int[] distinctRandomInts(int count, int lo, int hi) {
    int n = hi - lo;
    if (count < 0 || count > n) {
      throw new IllegalArgumentException("cannot draw " + count + " distinct ints from [" + lo + ", " + hi + ")");
    }
    int[] pool = new int[n];
    for (int i = 0; i < n; i++) {
      pool[i] = lo + i;
    }
    // partial Fisher-Yates shuffle: slot i gets a random element of the rest
    for (int i = 0; i < count; i++) {
      // j lies in [i, n), so each slot is drawn uniformly from the elements not yet placed. For
      // example, lo 5, hi 8 and count 2 give two distinct values from {5, 6, 7}.
      int j = i + random.nextInt(n - i);
      int tmp = pool[i];
      pool[i] = pool[j];
      pool[j] = tmp;
    }
    // Only the shuffled prefix is returned.
    int[] result = new int[count];
    System.arraycopy(pool, 0, result, 0, count);
    return result;
  }
}
