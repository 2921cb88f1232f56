/*
 * Records one timed event. logBegin starts a JAMon monitor keyed by the event ID and writes a BEG
 * line, logError writes an ERR line with the throwable, and logEnd writes END and stops the
 * monitor. Each line carries threadId-startTime, so the lines of one event can be matched.
 * logError and logEnd do nothing until logBegin has run.
 */
package midstream.framework.logging;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import org.apache.log4j.Logger;

/**
 * Logs execution events and monitors them with the JAMon framework.
 */
public class EventLogger {

  /**
   * One logger name is shared by all events, so their output can be routed to a single log4j
   * appender.
   */
  private static final Logger log = Logger.getLogger("event-logger");


  /** Time in epoch milliseconds when event started. */
  long startTime;

  /** Monitor for elapsed time and statistics. */
  Monitor monitor;

  /** Event ID for display in log. */
  private String eventId;


  public EventLogger(String eventId) {
    this.eventId = eventId;
  }


  /** Logs event processing begin as BEG. */
  public void logBegin() {

    // A repeated logBegin is ignored, so the start time and monitor are set only once per
    // instance.
    if (monitor == null) {
      startTime = getStartTime();
      // JAMon aggregates statistics per label, so all events with the same ID share one report
      // entry.
      monitor = MonitorFactory.start(eventId);
      log.info(String.format(
        "BEG|%d-%d|%s", getThreadId(), startTime, eventId));
    }
  }


  /**
   * Returns the current thread ID.
   * Auxiliary method to allow testing only.
   *
   * @return numeric ID of current thread.
   */
  long getThreadId() {
    return Thread.currentThread().getId();
  }


  /**
   * Returns the start time of the event.
   * Auxiliary method to allow testing only.
   *
   * @return epoch time measurement in milliseconds.
   */
  long getStartTime() {
    return System.currentTimeMillis();
  }


  /**
   * Logs an error for the current event.
   * @param th   throwable instance to log.
   */
  public void logError(Throwable th) {
    // The ERR line is written at info level, with the throwable attached so its stack trace
    // appears.
    if (monitor != null) {
      log.info(String.format("ERR|%d-%d|%s|%s",
        getThreadId(), startTime, eventId, th.getMessage()), th);
    }
  }


  /** Logs event processing end. */
  public void logEnd() {
    if (this.monitor != null) {
      log.info(String.format(
        "END|%d-%d|%s", getThreadId(), startTime, eventId));
      // Stopping adds the elapsed time since start to the label's statistics.
      this.monitor.stop();
    }
  }
}
