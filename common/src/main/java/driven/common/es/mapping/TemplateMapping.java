/*
 * Plain holder of string settings for one template mapping: a name, a target type, match and
 * unmatch rules on field names and paths, a match pattern and mapping type, plus store, index,
 * format and analyzer. Each getter returns its public field unchanged, so a value set directly on
 * a field is what the accessor reports.
 */
package driven.common.es.mapping;

public class TemplateMapping {
    public String name;
    public String type;
    public String store;
    public String match;
    public String format;
    public String match_pattern;
    public String match_mapping_type;
    public String index;
    public String path_match;
    public String unmatch;
    public String path_unmatch;
    public String analyzer;

    public String getName() { return name; }
    public String getType() { return type; }
    public String getStore() { return store; }
    public String getMatch() { return match; }
    public String getFormat() { return format; }
    public String getMatchPattern() { return match_pattern; }
    public String getMatchMappingType() { return match_mapping_type; }
    public String getPathMatch() { return path_match; }
    public String getUnmatch() { return unmatch; }
    public String getPathUnmatch() { return path_unmatch; }
    public String getIndex() { return index; }
    public String getAnalyzer() { return analyzer; }
}
