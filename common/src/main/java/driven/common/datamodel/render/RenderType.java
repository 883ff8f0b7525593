/*
 * Names the six kinds of view that RenderContext.makeRenderer can build.
 */
package driven.common.datamodel.render;

public enum RenderType {

    all_apps,
    single_app,
    flow,
    status_time_interval,
    metadata,
    runtime_stats

}
