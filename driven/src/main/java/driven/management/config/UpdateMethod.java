/*
 * Ways new values join existing ones: appended, prepended or replacing.
 */
package driven.management.config;

public enum UpdateMethod {
  append,
  prepend,
  replace
}
