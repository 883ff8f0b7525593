/*
 * Keeps a license consumer manager in step with license text persisted through a data-store
 * client. At construction it installs any stored license and then verifies, and find() reinstalls
 * from storage when verification fails. store() installs new text before persisting it, so text
 * that fails to decode or install never overwrites the stored copy. delete() removes the stored
 * copy before uninstalling.
 */
package driven.server.license;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.LicenseClient;
import driven.management.license.keymgr.LicensingSchema;
import driven.management.util.LicenseUtil;

import java.io.IOException;

import net.java.truelicense.core.License;
import net.java.truelicense.core.LicenseConsumerManager;
import net.java.truelicense.core.LicenseManagementException;
import net.java.truelicense.core.io.MemoryStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseService
{
static final Logger LOG = LoggerFactory.getLogger( LicenseService.class );

final LicenseConsumerManager manager;
final ESClientProvider clientProvider;

  @Inject
  public LicenseService( ESClientProvider clientProvider )
    {
    this.clientProvider = clientProvider;
    this.manager = LicensingSchema.manager();

    this.installPersistedLicense();
    find();
    }

  /**
   * Returns false when the installed license verifies and nothing is reloaded; otherwise returns
   * whether a stored license was installed.
   */
  public boolean find()
  {
  try
    {
    manager.verify();
    return false;
    }
  catch( LicenseManagementException exception )
    {
    LOG.warn( "installed license is missing or invalid, trying to read from data store" );
    return installPersistedLicense();
    }
  }

  /**
   * Returns false when nothing is stored or when decoding, installing or viewing throws. The log
   * uses the exception message, or its class name when the message is null.
   */
  private boolean installPersistedLicense() {
  LicenseClient client = new LicenseClient( clientProvider.get() );

  try
    {
    String text = client.read();
    if( text == null )
      return false;

    byte[] key = LicenseUtil.decode( text );
    MemoryStore store = new MemoryStore();
    store.data( key );

    manager.install( store );
    License license = view();
    LOG.info( "{} expires {}", license.getHolder().getName(), license.getNotAfter() );
    return true;
    }
  catch( Exception e )
    {
    LOG.error( "error loading stored license: {}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getClass().getName() );
    return false;
    }
  }

  public void store( String licenseText ) throws IOException, LicenseManagementException
    {
    byte[] key = LicenseUtil.decode( licenseText );
    MemoryStore store = new MemoryStore();
    store.data( key );

    manager.install( store );

    LicenseClient client = new LicenseClient( clientProvider.get() );

    // Only the trimmed text is persisted, and only after install succeeded.
    client.write( licenseText.trim() );
    }

  public void delete() throws IOException, LicenseManagementException
    {
    // The stored copy goes first; if client.delete() throws, the license stays installed.
    LicenseClient client = new LicenseClient( clientProvider.get() );

    client.delete();
    manager.uninstall();
    }

  public void verify() throws LicenseManagementException
    {
    manager.verify();
    }

  public License view() throws LicenseManagementException
    {
    return manager.view();
    }
}
