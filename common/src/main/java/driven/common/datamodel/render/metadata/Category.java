/*
 * Groups for display fields; HardcodedFieldsMetadata stores each constant's name() as a plain
 * string.
 */
package driven.common.datamodel.render.metadata;

public enum Category
  {
  Common,
  Diagnostics,
  Duration,
  Time,
  Counters,
  Tags
  }
