/*
 * Shared string constants naming the keys of stored Cascading metadata and the literal values some
 * of those keys take. The first five are obtained at class initialization from
 * MetaBase.createMetaMapping, which is given each key together with the meta class that carries
 * it; all the others are plain literals. InfoFields extends this class, so these constants are
 * also reachable through it and are initialized before its own.
 */
package driven.management.meta;

import driven.management.scope.ScopeMeta;
import driven.management.scope.SliceMeta;

/**
 * Constants for cascading and dependent field names.
 */
public class CascadingFields
  {
  /**
   * Registered against SliceMeta only, while the four keys that follow are registered against
   * ScopeMeta.
   */
  public final static String SLICE_KIND = MetaBase.createMetaMapping( "kind", SliceMeta.class );
  public final static String NAME = MetaBase.createMetaMapping( "name", ScopeMeta.class );
  public final static String ID = MetaBase.createMetaMapping( "id", ScopeMeta.class );
  public static final String TYPE = MetaBase.createMetaMapping( "type", ScopeMeta.class );
  public static final String OWNER = MetaBase.createMetaMapping( "owner", ScopeMeta.class );
  /**
   * Date pattern with a four-digit year, slash-separated month and day, then 24-hour hours,
   * minutes and seconds.
   */
  public static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

  public static final String PIPE_LOCATION = "pipeLocation";
  public static final String ARGUMENT_SELECTOR = "argumentSelector";
  public static final String JOINER = "joiner";
  public static final String OPERATION = "operation";
  public static final String OPERATION_LOCATION = "operationLocation";
  public static final String FIELD_DECLARATION = "fieldDeclaration";
  public static final String OUTPUT_SELECTOR = "outputSelector";
  public static final String OPERATION_TYPE = "operationType";
  public static final String SPLICE_TYPE = "spliceType";
  public static final String PIPE_TYPE = "pipeType";
  /**
   * Unlike the camel-case keys above, these and the splice and pipe literals below are capitalized
   * type names rather than key names.
   */
  public static final String OPERATION_TYPE_FUNCTION = "Function";
  public static final String OPERATION_TYPE_FILTER = "Filter";
  public static final String OPERATION_TYPE_AGGREGATOR = "Aggregator";
  public static final String OPERATION_TYPE_BUFFER = "Buffer";
  public static final String OPERATION_TYPE_GROUP_ASSERTION = "GroupAssertion";
  public static final String OPERATION_TYPE_VALUE_ASSERTION = "ValueAssertion";

  public static final String SPLICE_TYPE_HASHJOIN = "HashJoin";
  public static final String SPLICE_TYPE_GROUPBY = "GroupBy";
  public static final String SPLICE_TYPE_MERGE = "Merge";
  public static final String SPLICE_TYPE_COGROUP = "CoGroup";

  public static final String PIPE_TYPE_CHECKPOINT = "Checkpoint";

  public static final String ELEMENT_TRACE = "trace";
  public static final String CLASS_NAME = "className";
  public static final String METHOD_NAME = "methodName";
  public static final String SOURCE = "source";

  public static final String NUM_SELF_JOINS = "numSelfJoins";
  public static final String DECLARED_FIELDS = "declaredFields";
  public static final String RESULT_GROUP_FIELDS = "resultGroupFields";
  public static final String KEY_SELECTORS = "keySelectors";
  public static final String SORTING_SELECTORS = "sortingSelectors";
  public static final String IS_SORT_REVERED = "isSortReversed";
  public static final String PROPERTIES = "properties";
  }
