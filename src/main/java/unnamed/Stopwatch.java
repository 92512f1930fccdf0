package unnamed;

import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MICROSECONDS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** A simple stopwatch for measuring elapsed time in nanoseconds. */
public final class Stopwatch {

  public final Ticker ticker;
  public boolean running;
  public long elapsedNanos;
  /**
   * Ticker reading at the last start; it is only meaningful while running.
   */
  public long startTicks;

  /**
   * Creates (but does not start) a new stopwatch.
   */
  public static Stopwatch create() {
    return new Stopwatch();
  }

  public Stopwatch() {
    ticker = Ticker.systemTicker();
  }

  /**
   * Returns the current elapsed time shown on this stopwatch, expressed in the desired time unit,
   * with any fraction rounded down.
   */
  public long elapsed(TimeUnit desiredUnit) {
    return desiredUnit.convert(currentElapsedNanos(), TimeUnit.NANOSECONDS);
  }

  public final long currentElapsedNanos() {
    // While running, the time since start is added to the time banked by earlier runs.
    return running ? ticker.read() - startTicks + elapsedNanos : elapsedNanos;
  }

  /**
   * Resets this stopwatch, setting its elapsed time to zero and marking it as not running.
   *
   * @return this {@code Stopwatch} instance
   */
  public Stopwatch reset() {
    // startTicks is left as is; it is ignored while not running and reloaded by start.
    elapsedNanos = 0;
    running = false;
    return this;
  }

  /**
   * Starts the stopwatch.
   *
   * @return this {@code Stopwatch} instance
   */
  public Stopwatch start() {
    // Calling start twice fails the state check instead of restarting the interval.
    Preconditions.checkState(!running, "This stopwatch is already running.");
    running = true;
    startTicks = ticker.read();
    return this;
  }

  /**
   * Returns a string representation of the current elapsed time.
   */
  @Override
  public String toString() {
    long nanos = currentElapsedNanos();

    TimeUnit unit = bestUnit(nanos);
    // Example: 1,500,000 ns picks MILLISECONDS, and 1,500,000 / 1,000,000 gives 1.5.
    double value = (double) nanos / NANOSECONDS.convert(1, unit);

    String tempU = unitSuffix(unit);
    return String.format(Locale.ROOT, "%.4g", value) + " " + tempU;
  }

  /**
   * Picks the largest unit in which the duration is at least 1. Zero and negative durations give
   * NANOSECONDS.
   */
  public static TimeUnit bestUnit(long nanos) {
    if (DAYS.convert(nanos, NANOSECONDS) > 0) {
        return DAYS;
    }
    if (HOURS.convert(nanos, NANOSECONDS) > 0) {
        return HOURS;
    }
    if (MINUTES.convert(nanos, NANOSECONDS) > 0) {
        return MINUTES;
    }
    if (SECONDS.convert(nanos, NANOSECONDS) > 0) {
        return SECONDS;
    }
    if (MILLISECONDS.convert(nanos, NANOSECONDS) > 0) {
        return MILLISECONDS;
    }
    if (MICROSECONDS.convert(nanos, NANOSECONDS) > 0) {
        return MICROSECONDS;
    }
    return NANOSECONDS;
  }

  public static String unitSuffix(TimeUnit unit) {
    switch (unit) {
      case NANOSECONDS:
        return "ns";
      case MICROSECONDS:
        // Greek small mu, for microseconds.
        return "\u03bcs";
      case MILLISECONDS:
        return "ms";
      case SECONDS:
        return "s";
      case MINUTES:
        return "min";
      case HOURS:
        return "h";
      case DAYS:
        return "d";
      default:
        // Unreachable for the seven TimeUnit constants handled above.
        throw new AssertionError();
    }
  }
}
