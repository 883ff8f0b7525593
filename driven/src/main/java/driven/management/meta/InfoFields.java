/*
 * Key names for the informational metadata of scopes, extending CascadingFields so that keys such
 * as TYPE and ID are inherited. Keys built with MetaBase.createMetaMapping are passed every meta
 * class that carries them; for example, VERSION is passed AppMeta and FlowMeta. The other keys are
 * plain literals. Compound keys join an earlier mapped key, a dot, and an inherited key.
 */
package driven.management.meta;

import driven.management.scope.AppMeta;
import driven.management.scope.CascadeMeta;
import driven.management.scope.FlowMeta;
import driven.management.scope.ScopeMeta;
import driven.management.scope.SliceMeta;
import driven.management.scope.StepMeta;

/**
 * Constants for Info field names.
 */
public class InfoFields extends CascadingFields
  {
  public static final String TAGS = MetaBase.createMetaMapping("tags", ScopeMeta.class);

  // Domain Tags
  public static final String DOMAIN_TAGS = MetaBase.createMetaMapping("domainTags", ScopeMeta.class);

  public static final String CASCADING_VERSION = MetaBase.createMetaMapping("cascadingVersion", AppMeta.class);
  public static final String VERSION = MetaBase.createMetaMapping("version", AppMeta.class, FlowMeta.class);
  public static final String PARENTS = MetaBase.createMetaMapping("parents", CascadeMeta.class, FlowMeta.class, StepMeta.class, SliceMeta.class);
  public static final String CHILDREN = MetaBase.createMetaMapping("children", CascadeMeta.class, FlowMeta.class);
  /**
   * These values come from method calls, so they are not compile-time constants. PARENTS must
   * therefore be declared above, and the key is whatever PARENTS holds, followed by a dot and the
   * inherited TYPE value.
   */
  public static final String PARENTS_DOT_TYPE = MetaBase.createMetaMapping(PARENTS + '.' + TYPE, CascadeMeta.class, FlowMeta.class, StepMeta.class, SliceMeta.class);
  public static final String PARENTS_DOT_ID = MetaBase.createMetaMapping(PARENTS + '.' + ID, CascadeMeta.class, FlowMeta.class, StepMeta.class, SliceMeta.class);
  /**
   * Registered for FlowMeta only, although CHILDREN itself also covers CascadeMeta.
   */
  public static final String CHILDREN_DOT_ID = MetaBase.createMetaMapping(CHILDREN + '.' + ID, FlowMeta.class);
  public static final String JAR_NAME = MetaBase.createMetaMapping("jarName", AppMeta.class);
  public static final String JAR_PATH = MetaBase.createMetaMapping("jarPath", AppMeta.class);
  public static final String FRAMEWORKS = MetaBase.createMetaMapping("frameworks", AppMeta.class);

  /**
   * Plain literal, not passed through createMetaMapping.
   */
  public static final String TYPE_INFO = "Info";
  // ProcessIDs
  public static final String PARENT_PROCESS_ID = MetaBase.createMetaMapping("parentProcessID", SliceMeta.class);
  /**
   * Shared by steps and slices, while PARENT_PROCESS_ID is mapped for SliceMeta alone.
   */
  public static final String PROCESS_ID = MetaBase.createMetaMapping("processID", StepMeta.class, SliceMeta.class);
  public static final String COMMAND = MetaBase.createMetaMapping("command", AppMeta.class);

  public static final String SOURCES = MetaBase.createMetaMapping("sources", FlowMeta.class, StepMeta.class);
  public static final String SINKS = MetaBase.createMetaMapping("sinks", FlowMeta.class, StepMeta.class);
  public static final String TRAPS = MetaBase.createMetaMapping("traps", StepMeta.class);

  /**
   * From here to PIPE_PARENT_ID the keys are plain literals not registered with any meta class.
   */
  public static final String STEP_ID = "stepID";

  public static final String ARGUMENT_RESOLVED = "argumentResolved";
  public static final String DECLARED_RESOLVED = "declaredResolved";
  public static final String RESULT_RESOLVED = "resultResolved";
  public static final String RESOLVED_NAMES = "names";

  public static final String EDGES = "edges";
  public static final String VERTICES = "vertices";
  public static final String GRAPH_TYPE = "graphType";
  public static final String VERTEX_TYPE = "vertexType";
  public static final String EDGE_TYPE = "edgeType";
  public static final String SOURCE_ID = "sourceID";
  public static final String TARGET_ID = "targetID";
  public static final String ORDINAL = "ordinal";

  public static final String LOGICAL_EDGE = "logicalEdge";

  public static final String ROLE = "role";
  public static final String SPLICE_INPUT_TYPE = "spliceInputType";
  public static final String PARENT_ID = "parentID";
  /**
   * Holds the same string as PARENT_ID, so both constants address the same field.
   */
  public static final String PIPE_PARENT_ID = "parentID";

  /**
   * The flow keys from GRAPH to FLOW_DESCRIPTOR are mapped for FlowMeta only, and STATUS_URL for
   * StepMeta only.
   */
  public static final String GRAPH = MetaBase.createMetaMapping("graph", FlowMeta.class);

  public static final String VENDOR = MetaBase.createMetaMapping("vendor", FlowMeta.class);

  public static final String PLATFORM_INFO = MetaBase.createMetaMapping("platformInfo", FlowMeta.class);
  public static final String PLATFORM_MODE = MetaBase.createMetaMapping("platformMode", FlowMeta.class);

  public static final String PLATFORM_RUN_MODE = MetaBase.createMetaMapping("platformRunMode", FlowMeta.class);
  public static final String FLOW_DESCRIPTOR = MetaBase.createMetaMapping("flowDescriptor", FlowMeta.class);

  public static final String STATUS_URL = MetaBase.createMetaMapping("statusURL", StepMeta.class);
  }
