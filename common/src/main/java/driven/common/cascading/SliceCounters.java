/*
 * Names the per-slice counters: tuple counts, process start and end times, and read and write
 * durations.
 */
package driven.common.cascading;

public enum SliceCounters
  {
  Tuples_Read,
  Tuples_Written,
  Process_Begin_Time,
  Process_End_Time,
  Read_Duration,
  Write_Duration
  }
