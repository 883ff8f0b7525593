/*
 * Shows, installs and removes the server license through LicenseService. Reading verifies the
 * license before viewing it and turns a license error into 404. Installing takes the license from
 * an HTML form and answers with a temporary redirect: to the index page on success, or to the
 * license page with an error flag on any failure. Removal requires an admin session.
 */
package driven.server.rest;

import com.google.inject.servlet.RequestScoped;

import driven.DrivenException;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;
import driven.server.license.LicenseService;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.java.truelicense.core.License;
import net.java.truelicense.core.LicenseManagementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("license")
@Produces(MediaType.APPLICATION_JSON)
@RequestScoped
public class LicenseHandler {
	static final Logger LOG = LoggerFactory.getLogger(LicenseHandler.class);
	final LicenseService licenseService;

	/**
	 * Fixed redirect targets, built once in the static block; URISyntaxException is checked, so it
	 * is rethrown as DrivenException, which would fail class loading.
	 */
	private static final URI INDEX;
	private static final URI LICENSE_WITH_ERROR;

	static {
		try {
			INDEX = new URI("/index.html");
			LICENSE_WITH_ERROR = new URI("/license.html?error=true");
		} catch (URISyntaxException e) {
			throw new DrivenException(e);
		};
	}

	@Inject
	public LicenseHandler(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	@GET
	public Response get() throws LicenseManagementException {
        try {
            // verify the license when we first ask for it
            licenseService.verify();
            // view runs only after verify has returned, so an invalid or absent license gives 404
            // rather than license details.
            License license = licenseService.view();
            return Response.ok(license).build();
        }
        catch (LicenseManagementException e) {
            LOG.warn("error verifying license: {}", e.getMessage());
            return Response.status(Response.Status.NOT_FOUND).build();
        }
	}

	@POST
	public Response post(@FormParam("license") String licenseText) {
	    try {
			licenseService.store(licenseText);
			LOG.info("installed license");
		}
		catch (LicenseManagementException e) {
			LOG.error(e.getMessage());
			// Both failure branches redirect to the same error page; only the logged detail
			// differs.
			return Response.temporaryRedirect(LICENSE_WITH_ERROR).build();
		}
		catch (Throwable t) {
	    	LOG.error("error installing license", t);
	        return Response.temporaryRedirect(LICENSE_WITH_ERROR).build();
        }
		// temporaryRedirect sends 307, so after a successful store the browser goes to the index
		// page.
		return Response.temporaryRedirect(INDEX).build();
	}

	@POST
	@Path("/delete")
	@RequiresSession(SessionType.ADMIN)
	public Response delete() {
		try {
			licenseService.delete();
			LOG.info("uninstalled license");
		} catch (Exception e) {
			// Failures are only logged, so the caller gets 204 whether or not the license was
			// removed.
			LOG.error("error uninstalling license: {}", e.getMessage());
		}
		return Response.noContent().build();
	}
}
