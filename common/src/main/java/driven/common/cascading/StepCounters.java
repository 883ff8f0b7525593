/*
 * Names the per-step tuple counters: read, written and trapped.
 */
package driven.common.cascading;

public enum StepCounters
  {
  Tuples_Read,
  Tuples_Written,
  Tuples_Trapped
  }
