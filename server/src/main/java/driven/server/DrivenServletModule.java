/*
 * Wires the server's services, servlet filters, session interceptor and REST endpoints into the
 * injector. Services bound as eager singletons are created when the injector is built, so they
 * start with the web application; plain singletons are created on first injection. A request
 * passes through every filter whose pattern matches its path, in the order they are registered
 * here, and then reaches the Jersey container, which serves the resources found in the two listed
 * packages. Provider methods at the end supply the graph format, a per-request session wrapper and
 * the protocol tolerance resolver.
 */
package driven.server;

import com.codahale.metrics.servlet.InstrumentedFilter;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;
import com.google.inject.servlet.RequestScoped;
import com.sun.jersey.guice.JerseyServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

import driven.common.ObjectMapperProvider;
import driven.common.datamodel.graph.GraphFormatFactory;
import driven.common.datamodel.graph.d3.D3GraphFactory;
import driven.common.es.client.ESClientProvider;
import driven.common.http.filter.StaticContent;
import driven.server.binding.AsyncBindingService;
import driven.server.binding.BindingService;
import driven.server.es.ESInitializer;
import driven.server.es.ESServer;
import driven.server.es.bulk.BulkManager;
import driven.server.es.reindex.ReindexManager;
import driven.server.es.snapshot.SnapshotService;
import driven.server.filter.AccessAuditFilter;
import driven.server.filter.AppLinkRedirect;
import driven.server.filter.DefaultPageRedirect;
import driven.server.filter.DrivenIdentifierFilter;
import driven.server.filter.GZIPResponseFilter;
import driven.server.filter.HttpCacheControl;
import driven.server.filter.LicenseFilter;
import driven.server.filter.PreemptiveAuth;
import driven.server.filter.ReindexAccessFilter;
import driven.server.filter.RequestHeaders;
import driven.server.filter.RequiredSessionFilter;
import driven.server.filter.ServerStatusFilter;
import driven.server.filter.SystemAccessFilter;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.RequiresSessionInterceptor;
import driven.server.journal.Journalist;
import driven.server.journal.LoggingJournalist;
import driven.server.management.ServerHealthReporter;
import driven.server.management.ServerStatusManager;
import driven.server.util.ProtocolConfigProviderProvider;
import driven.server.util.ProtocolToleranceResolver;
import driven.server.util.Update;
import driven.server.util.VisibilityConfigProvider;
import driven.server.webhooks.MessageQueueHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;

public class DrivenServletModule extends JerseyServletModule {

    @Override
    protected void configureServlets() {
        bind(DrivenServerProps.class).asEagerSingleton();

        // Anything asking for ESClientProvider, such as AsyncBindingService, gets the single
        // ESServer instance created at startup.
        bind(ESClientProvider.class).to(ESServer.class).asEagerSingleton();
        bind(ESInitializer.class).asEagerSingleton();
        bind(ServerStatusManager.class).asEagerSingleton();
        bind(ReindexManager.class).asEagerSingleton();
        bind(ProtocolConfigProviderProvider.class).asEagerSingleton();
        // A plain singleton, so AsyncBindingService and its worker thread are created only when
        // something first injects BindingService.
        bind(BindingService.class).to(AsyncBindingService.class).in(Singleton.class);
    
        bind(Journalist.class).to(LoggingJournalist.class).asEagerSingleton();
        bind(SnapshotService.class).asEagerSingleton();

        bind(ServerHealthReporter.class).in(Singleton.class);
        bind(Update.class).asEagerSingleton();
        bind(VisibilityConfigProvider.class).in(Singleton.class);
        bind(MessageQueueHandler.class).in(Singleton.class);
        bind(ObjectMapperProvider.class).in(Singleton.class);
        bind(JacksonJsonProvider.class).in(Singleton.class);
        bind(BulkManager.class).in(Singleton.class);

        bind(RequestHeaders.class).in(Singleton.class);
        // Filters registered with "*" apply to every request, and registration order is chain
        // order, so RequestHeaders, compression, metrics and auditing wrap all the filters
        // registered after them.
        filter("*").through(RequestHeaders.class);

        bind(GZIPResponseFilter.class).in(Singleton.class);
        filter("*").through(GZIPResponseFilter.class);

        bind(InstrumentedFilter.class).in(Singleton.class);
        filter("*").through(InstrumentedFilter.class);

        bind(AccessAuditFilter.class).in(Singleton.class);
        filter("*").through(AccessAuditFilter.class);

        bind(AppLinkRedirect.class).in(Singleton.class);
        // Path-specific redirects and access checks sit after the global filters above, so their
        // responses are still compressed, timed and audited.
        filter("/driven/*").through(AppLinkRedirect.class);

        bind(DefaultPageRedirect.class).in(Singleton.class);
        filter("/").through(DefaultPageRedirect.class);

        bind(LicenseFilter.class).in(Singleton.class);
        filter("/index.htm*").through(LicenseFilter.class);

        bind(ReindexAccessFilter.class).in(Singleton.class);
        filter("/reindex/*").through(ReindexAccessFilter.class);

        bind(SystemAccessFilter.class).in(Singleton.class);
        filter("/system/*").through(SystemAccessFilter.class);

        bind(ServerStatusFilter.class).in(Singleton.class);
        // Registered after the redirect and access filters, so on matching paths those run before
        // the status check.
        filter("*").through(ServerStatusFilter.class);

        bind(PreemptiveAuth.class).in(Singleton.class);
        filter("/provision*").through(PreemptiveAuth.class);

        bind(HttpCacheControl.class).in(Singleton.class);
        // One pattern per static file extension, for example "*.css" if StaticContent.types()
        // returns "css"; cache headers are applied before StaticContent, which is registered later
        // for the same patterns.
        for (String type : StaticContent.types()) {
            filter("*."+type).through(HttpCacheControl.class);
        }

        bind(StaticContent.class).in(Singleton.class);
        for(String type : StaticContent.types()) {
            filter("*."+type).through(StaticContent.class);
        }


        // Registered after the static-content filters, so for a static file these run only if
        // StaticContent passes the request on down the chain.
        bind(RequiredSessionFilter.class).in(Singleton.class);
        filter("*").through(RequiredSessionFilter.class);

        bind(DrivenIdentifierFilter.class).in(Singleton.class);
        filter("*").through(DrivenIdentifierFilter.class);

        // Wraps every @RequiresSession method on injector-built objects; providers are passed
        // instead of objects because the single interceptor needs the current request and response
        // on each call.
        bindInterceptor(
                Matchers.any(),
                Matchers.annotatedWith(RequiresSession.class),
                new RequiresSessionInterceptor(getProvider(HttpServletRequest.class), getProvider(HttpServletResponse.class))
            );

        // Every path left after the filters goes to Jersey, which scans both packages for
        // resources and, with the POJO mapping flag, converts plain Java objects to and from JSON.
        serve("/*").with(
                GuiceContainer.class,
                new ImmutableMap.Builder<String, String>()
                        .put("com.sun.jersey.config.property.packages",
                             "driven.server.rest;driven.management.rest")
                        .put("com.sun.jersey.api.json.POJOMappingFeature", "true")
                        .build()
            );
    }

    /**
     * Every injection of GraphFormatFactory receives the same D3GraphFactory.
     */
    @Provides @Singleton GraphFormatFactory graphFormatFactory() {
        return new D3GraphFactory();
    }

    /**
     * A new wrapper per HTTP request, bound to that request's servlet session.
     */
    @Provides @RequestScoped DrivenSession session(@Context HttpServletRequest request) {
        return new DrivenSession(request);
    }

    @Provides @Singleton ProtocolToleranceResolver protocolToleranceResolver(@Context DrivenServerProps props) {
        return new ProtocolToleranceResolver(props);
    }

}
