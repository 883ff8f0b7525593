/*
 * Provides admin-only JSON endpoints that create user accounts and query them, all through an
 * EntityManager built from the Elasticsearch client provider. The POST endpoint refuses an email
 * that already exists as a username and otherwise calls the static provision method. That method
 * creates the user with a random temporary password, a team named after the user, and a key for
 * that team. It then makes the user the team's leader and sends a welcome email. The GET endpoints
 * report whether a username exists and list users added since a given time, each paired with its
 * teams.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.datamodel.entity.UserUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.management.entity.Key;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.management.entity.UserBuilder;
import driven.management.util.ProvisionType;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;
import driven.server.smtp.SMTPService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path( "provision" )
@Consumes( "application/json" )
@Produces( "application/json" )
@RequestScoped
public class Provision {

    /**
     * Shared by the instance endpoints and the static provision method.
     */
    static final Logger LOG = LoggerFactory.getLogger( Provision.class );

    final EntityManager manager;
    final SMTPService smtpService;

    /**
     * Request field that names the ProvisionType. When the field is absent, the type defaults to
     * io.
     */
    static final String PROVISION_TYPE_KEY = "src";

    @Inject
    public Provision( ESClientProvider client, SMTPService smtpService ) {
        this.manager = new EntityManager( client.get() );
        this.smtpService = smtpService;
    }

    @POST
    @RequiresSession( SessionType.ADMIN )
    public Response provision( Map<String,Object> params ) {
        String email = (String) params.get( "email" );
        // valueOf throws IllegalArgumentException for a name that is not a ProvisionType constant.
        // Neither catch below handles it, so it leaves this method.
        ProvisionType type = params.containsKey( PROVISION_TYPE_KEY )
                             ? ProvisionType.valueOf( (String) params.get( PROVISION_TYPE_KEY ) )
                             : ProvisionType.io;
        try {
            // The email doubles as the username, so this rejects with 400 any email already taken
            // as a name.
            if( manager.usernameExists( email ) ) {
                LOG.error( "user {} already exists, cannot provision", email );
                return Response.status( Response.Status.BAD_REQUEST).build();
            }else {
                User user = Provision.provision( manager, smtpService, email, type );
                // The Location header is the new user's id, parsed as a URI. The 201 body simply
                // echoes the request parameters.
                URI uri = new URI( user.getId() );
                return Response.created( uri ).entity( params ).build();
            }
        } catch( IOException exception ) {
            LOG.error( "error creating user", exception);
            return Response.serverError().build();
        } catch( URISyntaxException exception ) {
            LOG.error( "error creating user", exception);
            return Response.serverError().build();
        }
    }

    public static User provision( EntityManager entities, SMTPService smtp, String email, ProvisionType type ) throws IOException {
        // random password
        String password = UUID.randomUUID().toString().substring( 0, 8 );
        User user = UserBuilder.builder()
            .withName( email )
            .withEmail( email )
            .withPassword( password )
            .markCreated().markModified()
            .mustChangePassword( true )
        .build();
        // Each create call can throw IOException, which ends the method. Nothing here undoes
        // entities already created by earlier steps.
        entities.create( user );
        LOG.info( "created user {}", user.getName() );

        // The team needs its own create call before a key can be made for it and before the user
        // can be set as its leader.
        Team userTeam = Team.newTeam( user.getName() );
        entities.create( userTeam );
        LOG.info( "created team {}", userTeam.getName() );

        Key key = entities.createKey( userTeam );
        LOG.info( "created team key [{}] for team {}", key.getId(), userTeam.getName() );

        // add user as leader of their own self team
        entities.setLeader( userTeam, user );
        LOG.info( "added user {} as leader of self team", user.getName() );

        // A failed email is only logged. The user and team still exist and are returned, so the
        // caller sees success.
        if( !smtp.welcomeEmail( user, password, type ) ) {
            LOG.error( "Could not send welcome email to {}", user.getEmail() );
        }

        return user;
    }

    @GET
    @Path( "/exists/{username}" )
    @RequiresSession( SessionType.ADMIN )
    public Response exists( @PathParam( value = "username" ) String username ) {
        // Uses the status alone to report the result: 200 with no body if the name exists, 404 if
        // not.
        if( manager.usernameExists( username ) ) {
            return Response.ok().build();
        }else {
            return Response.status( Response.Status.NOT_FOUND ).build();
        }
    }

    @GET
    @Path( "/added-since/{date}" )
    @RequiresSession( SessionType.ADMIN )
    public Response addedSince( @PathParam( value = "date" ) Long dateVal ) {
        // The path value is read as milliseconds since the Unix epoch.
        Date date = new Date( dateVal );
        List<Map> data = new ArrayList<Map>();
        try {
            // The users go through UserUtil.publicView before they are put into the response. Each
            // item then pairs one user under "user" with its teams under "teams".
            List<User> users = UserUtil.publicView( manager.addedSince( date ) );
            for( User user : users ) {
                Map<String,Object> item = new HashMap<String,Object>();
                item.put("user", user);
                item.put("teams", manager.getTeamsForUser( user ));
                data.add( item );
            }
        } catch( IOException exception ) {
            // One IOException, from either the user query or any team lookup, discards the whole
            // list and returns 500.
            LOG.error( "{} {}", exception.toString(), exception );
            return Response.serverError().build();
        }
        return Response.ok( data ).build();
    }

}
