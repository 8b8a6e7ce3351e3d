package app.util;

/**
 * A stop watch measuring wall-clock time in milliseconds. A new timer is
 * already running. <code>toString()</code> gives the elapsed time formatted as
 * seconds, e.g. <code>"1.250 s"</code>.
 **/
public class Timer {

  private long startTime;
  private long stoppedTime;
  private boolean running;

  /**
   * Creates and starts the timer.
   **/
  public Timer() {
    start();
  }

  /**
   * (Re)starts the timer from 0.
   **/
  public void start() {
    startTime = System.currentTimeMillis();
    running = true;
  }

  /**
   * Stops the timer and returns the elapsed milliseconds.
   **/
  public long stop() {
    if (running) {
      // Stopping twice keeps the first reading.
      stoppedTime = System.currentTimeMillis() - startTime;
      running = false;
    }
    return stoppedTime;
  }

  /**
   * Returns the elapsed milliseconds; a running timer keeps running.
   **/
  public long elapsed() {
    // After reset() this is 0 until start() runs again.
    return running ? System.currentTimeMillis() - startTime : stoppedTime;
  }

  /**
   * Stops the timer and sets the elapsed time to 0.
   **/
  public void reset() {
    running = false;
    stoppedTime = 0;
  }

  public String toString() {
    long ms = elapsed();
    // Adding 1000 pads the remainder to three digits. 1250 ms gives "250" and so "1.250 s"; 5 ms
    // gives "005" and so "0.005 s".
    String frac = String.valueOf(1000 + ms % 1000).substring(1);
    return (ms / 1000) + "." + frac + " s";
  }
}
