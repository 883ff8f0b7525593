/*
 * Exposes reindex administration over REST: one call creates every index, another starts a named
 * reindex task, and a third reports progress. Each request gets its own instance, and its query
 * parameters are captured at construction, so startReindex reads the optional startDate and
 * indexDays values from the URL rather than from the body. The work itself is handed to
 * ReindexManager, and ESInitializer supplies the index objects for the three index-backed tasks.
 * Failures from the manager are logged and returned as a bare 500.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.es.index.Index;
import driven.common.reindex.ServerReindexStatus;
import driven.server.es.ESInitializer;
import driven.server.es.reindex.ReindexManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequestScoped
@Path(ESReindexHandler.PATH)
@Consumes({MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
public class ESReindexHandler {
	public static final String PATH = "reindex";
	// Prefix for the single key in success bodies, e.g. {"Reindex_Started": "Binding"} or
	// {"Reindex_Created": "all"}.
	public static final String JSON_ELEMENT = "Reindex_";
	private final ReindexManager reindexManager;
	private final ESInitializer esInitializer;

	// Filled once from the request URI; startReindex relies on it for its optional startDate and
	// indexDays values.
	protected final MultivaluedMap<String,String> queryParams;
	protected Logger LOG = LoggerFactory.getLogger(getClass());

	@Inject
	public ESReindexHandler(ReindexManager reindexManager, ESInitializer esInitializer, @Context UriInfo uriInfo) {
		this.reindexManager = reindexManager;
		this.esInitializer = esInitializer;
		this.queryParams = uriInfo.getQueryParameters();
	}

	@POST
	@Path("/createNewIndexes")
	public Response createIndexes() {
		try {
			reindexManager.createAllIndexes();
			Map<String, Object> response = new HashMap<String, Object>();
			response.put(JSON_ELEMENT + "Created", "all");
			return Response.ok(response).build();
		} catch (Exception e) {
			LOG.error("unable to perform upgrade",e);
			return Response.serverError().build();
		}
	}

	@POST
	@Path("/start/{reindexName}")
	public Response startReindex(@PathParam("reindexName") String reindexName) {
		// Both stay null when their parameter is absent, and null is passed on to the manager as
		// is.
		Date startDate = null;
		Integer daysToIndex = null;
		try {
			if(queryParams.containsKey("startDate")) {
				// Expects a date-only ISO value such as yyyy-MM-dd, which becomes a Date at the
				// start of that day in the JVM default time zone; a malformed value lands in the
				// catch below and yields 500, not 400.
				startDate = ISODateTimeFormat.date().parseLocalDate(queryParams.getFirst("startDate")).toDate();
			}
			if(queryParams.containsKey("indexDays")) {
				// A non-numeric indexDays, e.g. "ten", throws NumberFormatException and also
				// yields 500.
				daysToIndex = Integer.parseInt(queryParams.getFirst("indexDays"));
			}
		} catch (Exception e) {
			LOG.error("unable to perform upgrade",e);
			return Response.serverError().build();
		}

		// Names are matched exactly and case-sensitively; any other name falls through to the 404
		// at the end.
		if("entity_4".equals(reindexName)) {
			return startReindex(esInitializer.getEntityIndex(), startDate);
		} else if("cascading_4".equals(reindexName)) {
			return startReindex(esInitializer.getCascadingIndex(), startDate);
		} else if("slice_4".equals(reindexName)) {
			return startReindex(esInitializer.getSliceIndex(), startDate);
		} else if("Binding".equals(reindexName)) {
			try {
				// Only the start date is forwarded here; indexDays is used solely by the Genealogy
				// task.
				reindexManager.startBindingReindex(null, startDate);
				Map<String, Object> response = new HashMap<String, Object>();
				response.put(JSON_ELEMENT + "Started", "Binding");
				return Response.ok(response).build();
			} catch (Exception e) {
				LOG.error("unable to perform upgrade",e);
				return Response.serverError().build();
			}
		} else if("Genealogy".equals(reindexName)) {
			try {
				reindexManager.startGenealogyReindex(startDate, daysToIndex);
				Map<String, Object> response = new HashMap<String, Object>();
				response.put(JSON_ELEMENT + "Started", "Genealogy");
				return Response.ok(response).build();
			} catch (Exception e) {
				LOG.error("unable to perform upgrade",e);
				return Response.serverError().build();
			}
		}
		LOG.error("reindex task {} does not exist", reindexName);
		return Response.status(Response.Status.NOT_FOUND).build();
	}

	// Shared by the three index-backed tasks; the reply names the index through indexName() so the
	// caller sees which index was started.
	protected Response startReindex(Index index, Date startDate) {
		try {
			reindexManager.startReindex(index, startDate);
			Map<String, Object> response = new HashMap<String, Object>();
			response.put(JSON_ELEMENT + "Started", index.indexName());
			return Response.ok(response).build();
		} catch (Exception e) {
			LOG.error("unable to perform reindex",e);
			return Response.serverError().build();
		}
	}

	@GET
	@Path("/status")
	public Response getReindexStatus() {
		// Not wrapped in try, so an exception here is left to the JAX-RS runtime instead of
		// becoming the bare 500 used elsewhere.
		ServerReindexStatus serverReindexStatus = reindexManager.getReindexStatus();
		return Response.ok(serverReindexStatus).build();
	}

}
