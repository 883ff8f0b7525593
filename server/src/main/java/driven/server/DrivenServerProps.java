/*
 * Loads the bundled defaults from the classpath once, then lets each driven.-prefixed JVM system
 * property override them, and serves typed values through small getters. Every getter reads
 * through get, which trims the text and turns a missing or empty value into null. flag, number,
 * integer and longValue build on get. Getters declared as primitive int or long unbox those
 * results, so their keys must be set, while flag reads an unset key as false.
 */
package driven.server;

import driven.DrivenException;
import driven.management.util.ConfigurationUtils;
import driven.management.util.VersionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.elasticsearch.Version;

/**
 * The server settings: the defaults of driven-server.properties, each overridden by a driven.* system property.
 */
public class DrivenServerProps {
    /**
     * An absolute classpath resource path, read only by the constructor.
     */
    public static final String DEFAULTS = "/driven/server/driven-server.properties";

    /**
     * Holds the merged settings. Only the constructor writes to it.
     */
    private final Properties properties = new Properties();

    public DrivenServerProps() {
        try (InputStream input = DrivenServerProps.class.getResourceAsStream(DEFAULTS)) {
            properties.load(input);
        } catch (IOException e) {
            // An IOException while reading is rethrown as DrivenException, naming the resource.
            throw new DrivenException("cannot read " + DEFAULTS, e);
        }
        // Overriding happens after loading, so system properties win. For example,
        // -Ddriven.smtp.port=2525 replaces the bundled SMTP port. Names without the driven. prefix
        // are ignored.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("driven.")) {
                properties.setProperty(name, System.getProperty(name));
            }
        }
    }

    /**
     * True for any non-null text of length one or more, so whitespace-only text counts as not
     * empty.
     */
    public static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Empty text becomes null and anything else is trimmed, so a value of two spaces comes back as
     * the empty string rather than null.
     */
    private String get(String key) {
        String value = ConfigurationUtils.getProperty(properties, key);
        return notEmpty(value) ? value.trim() : null;
    }

    /**
     * Boolean.parseBoolean is true only for true in any letter case, and false for null, so an
     * unset key reads as false.
     */
    private boolean flag(String key) {
        return Boolean.parseBoolean(get(key));
    }

    /**
     * Returns null without parsing when get finds no value; otherwise parsing is left to
     * ConfigurationUtils with a null default.
     */
    private Number number(String key) {
        return get(key) == null ? null : ConfigurationUtils.getNumericPropertyWithDefault(properties, key, null);
    }

    /**
     * Narrows the parsed Number with intValue; null passes through.
     */
    private Integer integer(String key) {
        Number value = number(key);
        return value == null ? null : value.intValue();
    }

    private Long longValue(String key) {
        Number value = number(key);
        return value == null ? null : value.longValue();
    }

    // elasticsearch

    public boolean isEsRunLocal() { return flag("driven.es.local"); }

    public String getESPath() { return get("driven.es.path"); }

    public String getESClusterName() { return get("driven.es.cluster.name"); }

    public String getNodeName() { return get("driven.es.node.name"); }

    public boolean getESHttpEnabled() { return flag("driven.es.http.enabled"); }

    public boolean getESHttpCORSEnabled() { return flag("driven.es.http.cors.enabled"); }

    /**
     * Handed on as the text true or false, and false when unset.
     */
    public String getESBootstrapMlockall() { return String.valueOf(flag("driven.es.bootstrap.mlockall")); }

    public String getESIndexBufferSize() { return get("driven.es.index.buffer.size"); }

    public String getStorageFieldDataCacheSize() { return get("driven.es.fielddata.cache.size"); }

    public String getStorageFieldDataCacheExpires() { return get("driven.es.fielddata.cache.expire"); }

    public String getMinMasterNodes() { return get("driven.es.min.master.nodes"); }

    public boolean isESUnicastEnabled() { return flag("driven.es.unicast.enabled"); }

    public String getUnicastDiscoveryHosts() { return get("driven.es.unicast.hosts"); }

    /**
     * Same value as getUnicastDiscoveryHosts under a second name.
     */
    public String getESUnicastHosts() { return getUnicastDiscoveryHosts(); }

    public boolean isESEC2DiscoveryEnabled() { return flag("driven.es.ec2.enabled"); }

    public String getESEC2DiscoveryGroups() { return get("driven.es.ec2.groups"); }

    public String getAWSAutoAttributes() { return get("driven.es.ec2.auto.attributes"); }

    public String getHostType() { return get("driven.es.ec2.host.type"); }

    public String getAvailabilityZones() { return get("driven.es.ec2.availability.zones"); }

    public String getUseAnyGroup() { return get("driven.es.ec2.any.group"); }

    public String getPingTimeout() { return get("driven.es.ec2.ping.timeout"); }

    public String getAwsAccessKey() { return get("driven.aws.access.key"); }

    public String getAwsSecretKey() { return get("driven.aws.secret.key"); }

    /** the elasticsearch version of the nodes: the one this server is built with */
    public String getDrivenElasticsearchVersion() { return Version.CURRENT.number(); }

    /**
     * Like every flag getter, this one is false unless the key is set to true.
     */
    public boolean allowESMismatch() { return flag("driven.es.allow.version.mismatch"); }

    public boolean useStrictESIntegrity() { return flag("driven.es.integrity.strict"); }

    public boolean useModerateESIntegrity() { return flag("driven.es.integrity.moderate"); }

    /**
     * configName picks the key, so x reads driven.es.x.shards. The int return type means the key
     * must be set for the given name; the same holds for replicas.
     */
    public int getIndexShards(String configName) { return integer("driven.es." + configName + ".shards"); }

    public int getIndexReplicas(String configName) { return integer("driven.es." + configName + ".replicas"); }

    public String getEsErrorHandlingStrategy() { return get("driven.es.error.strategy"); }

    public boolean blockOnBulkInsert() { return flag("driven.es.bulk.block"); }

    public boolean isProductionMode() { return flag("driven.productionmode"); }

    /**
     * Boxed, so unlike the int getters an unset key yields null here instead of failing.
     */
    public Integer reindexScrollSize() { return integer("driven.reindex.scroll.size"); }

    public Long reindexWaitMinutes() { return longValue("driven.reindex.wait.minutes"); }

    /**
     * Boxed Boolean, but never null, because flag returns a primitive.
     */
    public Boolean reindexUsesFlush() { return flag("driven.reindex.flush"); }

    public Boolean isForceReindexSet() { return flag("driven.reindex.force"); }

    // versions

    public String getMessagingProtocolVersion() { return VersionUtil.getMessagingProtocolVersion(); }

    /**
     * Read from VersionUtil's resource, like the messaging protocol version, not from the
     * properties.
     */
    public String getServerVersion() { return VersionUtil.getPluginVersion(); }

    // http and access

    public String getHttpUrl() { return get("driven.http.url"); }

    /**
     * Primitive int, so this key must be set; the same holds for the other int and long getters in
     * this class.
     */
    public int getHttpSessionIntervalSeconds() { return integer("driven.http.session.interval.seconds"); }

    public String getHttpCookieName() { return get("driven.http.cookie.name"); }

    public String getHttpCookieDomain() { return get("driven.http.cookie.domain"); }

    /**
     * False for an unset key, because get already maps empty text to null.
     */
    public boolean hasCookieDomain() { return notEmpty(getHttpCookieDomain()); }

    public boolean getHttpCacheControlEnabled() { return flag("driven.http.cache.control.enabled"); }

    public long getHttpCacheControlMaxAge() { return longValue("driven.http.cache.control.max.age"); }

    public boolean getRequiresHttpSessionEnabled() { return flag("driven.http.requires.session"); }

    public boolean useHostIdentifier() { return flag("driven.http.host.identifier"); }

    public String getSystemUserName() { return get("driven.system.user"); }

    public long getSystemStatusTimeout() { return longValue("driven.system.status.timeout.ms"); }

    public boolean isDevMode() { return flag("driven.devmode"); }

    public boolean isAuditEnabled() { return flag("driven.audit.enabled"); }

    /**
     * Boxed Long, so null when unset.
     */
    public Long getFlowRenderSliceSampleThreshold() { return longValue("driven.render.flow.slice.sample.threshold"); }

    /**
     * levelName picks the key, so x reads driven.access.x; the result is null when unset.
     */
    public String getAccessRule(String levelName) { return get("driven.access." + levelName); }

    // journal

    public boolean getJournalEnabled() { return flag("driven.journal.enabled"); }

    public String getJournalDir() { return get("driven.journal.dir"); }

    public boolean getArchiveEnabled() { return flag("driven.journal.archive.enabled"); }

    public boolean getArchiveRetentionS3Enabled() { return flag("driven.journal.archive.s3.enabled"); }

    public String getArchiveRetentionS3Bucket() { return get("driven.journal.archive.s3.bucket"); }

    public String getArchiveRetentionS3Endpoint() { return get("driven.journal.archive.s3.endpoint"); }

    public boolean getArchiveRetentionLocalDelete() { return flag("driven.journal.archive.local.delete"); }

    // monitoring

    public boolean isJMXMonitoringEnabled() { return flag("driven.monitoring.jmx.enabled"); }

    public String getGraphiteMonitoringHostname() { return get("driven.monitoring.graphite.host"); }

    /**
     * Boxed Integer, so null when unset; the same holds for the logstash port.
     */
    public Integer getGraphiteMonitoringHostPort() { return integer("driven.monitoring.graphite.port"); }

    public String getLogstashMonitoringHostname() { return get("driven.monitoring.logstash.host"); }

    public Integer getLogstashMonitoringHostPort() { return integer("driven.monitoring.logstash.port"); }

    public String getMonitoringPrefix() { return get("driven.monitoring.prefix"); }

    public long getMonitoringIntervalSeconds() { return longValue("driven.monitoring.interval.seconds"); }

    // snapshots

    public String getBackupRepositoryName() { return get("driven.backup.repository.name"); }

    public String getBackupRepositoryType() { return get("driven.backup.repository.type"); }

    public String getBackupRepositoryRegion() { return get("driven.backup.repository.region"); }

    public String getBackupRepositoryBucket() { return get("driven.backup.repository.bucket"); }

    public String getBackupPath() { return get("driven.backup.path"); }

    // coordination

    public List<String> getCoordinationHosts() {
        String hosts = get("driven.coordination.hosts");
        // Splits on commas with any whitespace around them, so a, b ,c gives [a, b, c], and an
        // unset key gives an empty list. Each call returns a new mutable list.
        return hosts == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(hosts.split("\\s*,\\s*")));
    }

    /**
     * Both coordination port getters return int, so both keys must be set.
     */
    public int getCoordinationInitialPort() { return integer("driven.coordination.port"); }

    public int getCoordinationPortCount() { return integer("driven.coordination.port.count"); }

    // webhooks

    public boolean getWebMessagingEnabled() { return flag("driven.webhooks.enabled"); }

    /**
     * The webhook thread and connection counts are ints and must be set.
     */
    public int getWebMessagingThreadsNum() { return integer("driven.webhooks.threads"); }

    public int getWebMessagingConnectionsTotal() { return integer("driven.webhooks.connections.total"); }

    public int getWebMessagingConnectionsPerRoute() { return integer("driven.webhooks.connections.per.route"); }

    // mail

    public String getSmtpHost() { return get("driven.smtp.host"); }

    public int getSmtpPort() { return integer("driven.smtp.port"); }

    public String getSmtpFrom() { return get("driven.smtp.from"); }
}
