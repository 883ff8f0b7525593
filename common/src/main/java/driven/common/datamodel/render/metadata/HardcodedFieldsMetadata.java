/*
 * Builds, once at class load, a shared lookup from a record field key to its display name and its
 * category name for rendering. Some Duration keys join two time field names with a colon, such as
 * pendingTime:finishedTime. The static block walks a flat string array three entries at a time and
 * fills the public map, which callers then read directly.
 */
package driven.common.datamodel.render.metadata;

import java.util.HashMap;
import java.util.Map;

public class HardcodedFieldsMetadata
  {
  /**
   * Outer key is the field name, and each inner map holds two entries, displayName and category.
   * For example, sliceRate maps to {displayName=Slice Rate, category=Common}.
   */
  public static Map<String, Map<String, String>> fieldsMap = new HashMap<String, Map<String, String>>();

  static
    {
    // triples of: field name, display name, category
    String[] fields =
      new String[]{
        "status", "Status", Category.Common.name(),
        "name", "Name", Category.Common.name(),
        "id", "ID", Category.Common.name(),
        "type", "Type", Category.Common.name(),
        "owner", "Owner", Category.Common.name(),
        "team", "Team", Category.Common.name(),
        "sliceRate", "Slice Rate", Category.Common.name(),
        "bytesRead", "Bytes Read", Category.Diagnostics.name(),
        "bytesWritten", "Bytes Written", Category.Diagnostics.name(),
        "taskRetryCount", "Task Retries", Category.Diagnostics.name(),
        "tuplesRead", "Tuples Read", Category.Diagnostics.name(),
        "tuplesWritten", "Tuples Written", Category.Diagnostics.name(),
        "tuplesSpilled", "Tuples Spilled", Category.Diagnostics.name(),
        "tuplesTrapped", "Tuples Trapped", Category.Diagnostics.name(),
        "duration", "Duration", Category.Duration.name(),
        "pendingTime:finishedTime", "Total Duration", Category.Duration.name(),
        "pendingTime:startTime", "Pending Duration", Category.Duration.name(),
        "pendingTime:submitTime", "Pending:Submit Duration", Category.Duration.name(),
        "pendingTime:runTime", "Pending:Run Duration", Category.Duration.name(),

        "startTime:submitTime", "Started Duration", Category.Duration.name(),
        "startTime:runTime", "Start:Run Duration", Category.Duration.name(),
        "startTime:finishedTime", "Start:Finish Duration", Category.Duration.name(),
        "submitTime:runTime", "Submitted Duration", Category.Duration.name(),
        "submitTime:finishedTime", "Submit:Finish Duration", Category.Duration.name(),

        "runTime:finishedTime", "Running Duration", Category.Duration.name(),
        "pendingTime", "Pending Time", Category.Time.name(),
        "startTime", "Start Time", Category.Time.name(),
        "submitTime", "Submit Time", Category.Time.name(),
        "runTime", "Run Time", Category.Time.name(),
        "finishedTime", "Finished Time", Category.Time.name(),

        "flowDescriptor.statements", "Statements", Category.Common.name(),
        "bytesRead", "Bytes Read", Category.Diagnostics.name(),
        "bytesWritten", "Bytes Written", Category.Diagnostics.name(),
        "taskRetryCount", "Task Retries", Category.Diagnostics.name(),
        "tuplesRead", "Tuples Read", Category.Diagnostics.name(),
        "tuplesWritten", "Tuples Written", Category.Diagnostics.name(),
        "tuplesSpilled", "Tuples Spilled", Category.Diagnostics.name(),
        "tuplesTrapped", "Tuples Trapped", Category.Diagnostics.name(),
      };

    // Index into fields. Each loop pass consumes three entries, so fields.length must be a
    // multiple of three, or the later reads in a pass run past the end and throw.
    int counter = 0;

    while (counter < fields.length)
      {
      String field = fields[counter++];

      // A field name listed twice gets a fresh inner map that replaces the earlier one. The
      // repeated Diagnostics entries carry the same values, so the final contents are unchanged.
      fieldsMap.put( field, new HashMap<String, String>() );

      // The post-increments fix the reading order: display name from the second slot, then
      // category from the third. For example, counter 0 reads status, Status and Common, which
      // leaves counter at 3.
      fieldsMap.get( field ).put( "displayName", fields[counter++] );
      fieldsMap.get( field ).put( "category", fields[counter++] );
      }
    }
  }
