/*
 * Lists the field names indexed for taps as plain literals that, unlike the stats and system
 * fields, are not passed through createMetaMapping.
 */
package driven.management.meta;

/**
 * Names of the indexed tap fields
 */
public class TapFields extends CascadingFields {

	/**
	 * A lowercase type label, whereas StatsFields uses "Stats".
	 */
	public static final String TYPE_TAP = "tap";

	public static final String SOURCE_FIELDS = "sourceFields";
	public static final String SINK_FIELDS = "sinkFields";
	public static final String PARENT_ID = "parentID";
	public static final String URI = "uri";
	/**
	 * The constant name and its value differ here: TAP_KIND holds "kind", while TAP_TYPE below
	 * holds "tapType".
	 */
	public static final String TAP_KIND = "kind";
	public static final String TAP_TYPE = "tapType";
	public static final String SCHEME_TYPE = "schemeType";
	public static final String ROLE = "role";

	public static final String PROTOCOL = "protocol";
	public static final String FORMAT = "format";
	public static final String SIZE = "size";
	public static final String SCHEME = "scheme";
	public static final String PARTS = "parts";
	public static final String BLOCK_SIZE = "blockSize";
	public static final String NUM_BLOCKS = "numBlocks";
	public static final String REPLICATION = "replication";
	public static final String MODIFIED_TIME = "modifiedTime";
	// temporary or checkpoint flags
	public static final String IS_TEMP = "isTemp";
	public static final String IS_CHECKPOINT = "isCheckpoint";
	public static final String IS_ANONYMOUS_CHECKPOINT = "isAnonymousCheckpoint";
	public static final String TAGS = "tags";
	public static final String NAME = "name";
	public static final String CHILDREN = "children";
}
