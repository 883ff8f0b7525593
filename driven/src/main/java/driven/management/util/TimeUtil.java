/*
 * TimeUtil formats a millisecond duration as zero-padded text. formatDurationFromMillis picks the
 * coarsest unit the duration reaches, adding a days or hours field only when the duration is at
 * least one day or one hour. The three formatters split the value with integer division and
 * modulo.
 */
package driven.management.util;

public class TimeUtil {


  public static String formatDurationFromMillis(final long duration) {
    // For example, 90061001 ms is 90061 s plus 1 ms, which is at least one day, so it becomes
    // "01:01:01:01.001".
    if ( duration / 1000 / 60 / 60 / 24 > 0 ) {
      return formatDurationDHMSms( duration );
    } else if ( duration / 1000 / 60 / 60 > 0 ) {
      return formatDurationHMSms(duration);
    } else {
      return formatDurationMSms(duration); // default to min sec, ms
    }
  }

  /**
   * Minutes are not wrapped at 60, but formatDurationFromMillis calls this only for durations
   * under one hour. For example, 61001 becomes "01:01.001".
   */
  public static String formatDurationMSms(final long duration) {
    long ms = duration % 1000;
    long durationSeconds = (duration / 1000);
    long seconds = durationSeconds % 60;
    long minutes = ( durationSeconds / 60 );
    return String.format("%02d:%02d.%03d", minutes, seconds, ms);
  }


  public static String formatDurationHMSms(final long duration) {
    long ms = duration % 1000;
    long durationSeconds = (duration / 1000);
    long seconds = durationSeconds % 60;
    long minutes = ( durationSeconds / 60 ) % 60;
    // Hours are not wrapped at 24, which is correct for the under-one-day range this is chosen
    // for.
    long hours = ( durationSeconds / 60 / 60 );
    return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, ms);
  }


  public static String formatDurationDHMSms(final long duration) {
    long ms = duration % 1000;
    long durationSeconds = (duration / 1000);
    long seconds = durationSeconds % 60;
    long minutes = (durationSeconds / 60) % 60;
    long hours = (durationSeconds / 60 / 60) % 24;
    // Days are not capped, so large durations simply produce more than two digits.
    long days = (durationSeconds / 60 / 60 / 24);
    return String.format("%02d:%02d:%02d:%02d.%03d", days, hours, minutes, seconds, ms);
  }
}
