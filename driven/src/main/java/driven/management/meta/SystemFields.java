/*
 * Declares mapped field names for JVM, operating system, user and locale properties, each built by
 * passing a name and AppMeta to MetaBase.createMetaMapping. It is a flat holder of constants with
 * no group arrays, and unlike StatsFields and TapFields it extends no other class.
 */
package driven.management.meta;

import driven.management.scope.AppMeta;

public class SystemFields {
	/**
	 * Every constant here is mapped against AppMeta alone, so these fields belong to the app scope
	 * and not to flows, steps or slices.
	 */
	public static final String CLASSPATH = MetaBase.createMetaMapping("classpath", AppMeta.class);
	public static final String JAVA_CLASS_VERSION = MetaBase.createMetaMapping("javaClassVersion", AppMeta.class);
	public static final String JAVA_COMPILER = MetaBase.createMetaMapping("javaCompiler", AppMeta.class);
	public static final String JAVA_HOME = MetaBase.createMetaMapping("javaHome", AppMeta.class);
	/**
	 * The constant name JAVA_IO_TEMP_DIR differs from the field name it maps, javaIoTmpdir, so
	 * refer to the constant rather than rebuilding the string.
	 */
	public static final String JAVA_IO_TEMP_DIR = MetaBase.createMetaMapping("javaIoTmpdir", AppMeta.class);
	public static final String JAVA_INTERP_VERSION = MetaBase.createMetaMapping("javaInterpreterVersion", AppMeta.class);
	public static final String JAVA_VENDOR = MetaBase.createMetaMapping("javaVendor", AppMeta.class);
	public static final String JAVA_VENDOR_URL = MetaBase.createMetaMapping("javaVendorUrl", AppMeta.class);

	/**
	 * Holds the mapped field name for the line separator, not a separator character, and the same
	 * holds for PATH_SEP and FILE_SEPARATOR.
	 */
	public static final String LINE_SEP = MetaBase.createMetaMapping("lineSeparator", AppMeta.class);

	public static final String OS_NAME = MetaBase.createMetaMapping("osName", AppMeta.class);
	public static final String OS_ARCH = MetaBase.createMetaMapping("osArch", AppMeta.class);
	public static final String OS_VERSION = MetaBase.createMetaMapping("osVersion", AppMeta.class);
	public static final String PATH_SEP = MetaBase.createMetaMapping("pathSeparator", AppMeta.class);

	public static final String USER_DIR = MetaBase.createMetaMapping("userDir", AppMeta.class);
	public static final String USER_HOME = MetaBase.createMetaMapping("userHome", AppMeta.class);
	public static final String USER_LANG = MetaBase.createMetaMapping("userLanguage", AppMeta.class);
	public static final String USER_REGION = MetaBase.createMetaMapping("userRegion", AppMeta.class);
	public static final String USER_TIMEZONE = MetaBase.createMetaMapping("userTimezone", AppMeta.class);
	/**
	 * These locale fields are kept separate from the USER_LANG and USER_REGION fields above, each
	 * under its own field name.
	 */
	public static final String LOCALE_LANGUAGE = MetaBase.createMetaMapping("localeLanguage", AppMeta.class);
	public static final String LOCALE_COUNTRY = MetaBase.createMetaMapping("localeCountry", AppMeta.class);
	public static final String LOCALE_VARIANT = MetaBase.createMetaMapping("localeVariant", AppMeta.class);
	public static final String FILE_ENCODING = MetaBase.createMetaMapping("fileEncoding", AppMeta.class);
	public static final String FILE_ENCODING_PKG = MetaBase.createMetaMapping("fileEncodingPkg", AppMeta.class);
	public static final String FILE_SEPARATOR = MetaBase.createMetaMapping("fileSeparator", AppMeta.class);
	// PER JVM STATS

	public static final String JVM_MAX_MEMORY = MetaBase.createMetaMapping("jvmMaxMemory", AppMeta.class);
}
