/*
 * Carries the inputs for one render request and builds the matching renderer from them: the render
 * type, the user, the user's teams keyed by team ID, the visibility configuration, a flow sample
 * threshold, debug flags and an optional app ID. The getters substitute empty values for a missing
 * user or team map, so renderers can check membership without null checks.
 */
package driven.common.datamodel.render;

import driven.common.util.DebugFlags;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.management.render.VisibilityConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class RenderContext {

    private final RenderType type;
    private final User user;
    private final Map<String, Team> teams;

    private String appId;
    private VisibilityConfig visibilityConfig;
    private DebugFlags debugFlags = DebugFlags.DEFAULT;

    Long flowRenderSampleThreshold;
    public RenderContext(RenderType type, User user, Map<String, Team> teams, VisibilityConfig visibilityConfig, Long flowSampleThreshold) {
        this(type, user, teams, visibilityConfig, flowSampleThreshold, null);
    }

    public RenderContext(RenderType type, User user, Map<String, Team> teams, VisibilityConfig visibilityConfig, Long flowSampleThreshold, DebugFlags debugFlags) {
        this.type = type;
        this.user = user;
        this.teams = teams;
        // A missing visibility config is replaced with a default one, so getVisibilityConfig never
        // returns null.
        this.visibilityConfig = visibilityConfig != null ? visibilityConfig : new VisibilityConfig();
        flowRenderSampleThreshold = flowSampleThreshold;
        // Null flags leave the field at DebugFlags.DEFAULT.
        if (debugFlags != null) {
            this.debugFlags = debugFlags;
        }
    }

    /**
     * Each RenderType value maps to one renderer, which gets this context and the request
     * parameters. Only the single-app renderer also gets the debug flags.
     */
    public Renderer makeRenderer(MultivaluedMap<String, String> params) {
        switch (type) {
            case all_apps: return new AllAppsRenderer(this, params);
            case single_app: return new SingleAppRenderer(this, params, debugFlags);
            case flow: return new FlowRenderer(this, params);
            case status_time_interval: return new StatusTimeIntervalRenderer(this, params);
            case metadata: return new MetadataRenderer(this, params);
            case runtime_stats:return new RuntimeStatsIntervalRenderer(this,params);
        }
        return null;
    }

    public RenderType getType() {
        return type;
    }

    /**
     * A null user is reported as User.EMPTY, so callers can test isEmpty() to detect an anonymous
     * request.
     */
    public User getUser() {
        return user != null ? user : User.EMPTY;
    }

    /**
     * With no team map, the team views below return empty collections, so the user belongs to no
     * team and hasTeam is false for every key.
     */
    public Collection<Team> getUserTeams() {
        return teams != null ? teams.values() : Collections.emptyList();
    }

    public Collection<String> getUserTeamIds() {
        return teams != null ? teams.keySet() : Collections.emptyList();
    }

    public Map<String,Team> getUserTeamMap(){
    	return teams != null ? teams :  Collections.emptyMap();
    }
    
    public boolean hasTeam(String key) {
    	return getUserTeamIds().contains(key);
    }
    
    public Team getTeam(String key){
    	return getUserTeamMap().get(key);
    }
    
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public VisibilityConfig getVisibilityConfig() {
        return visibilityConfig;
    }

}
