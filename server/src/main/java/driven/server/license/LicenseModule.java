/*
 * Guice module binding LicenseService as a singleton, so its license loading runs once per
 * injector.
 */
package driven.server.license;

import com.google.inject.Binder;
import com.google.inject.Module;

import javax.inject.Singleton;

public class LicenseModule implements Module
{
  public LicenseModule()
  {
  }

  @Override
  public void configure( Binder binder )
  {
  binder.bind( LicenseService.class ).in( Singleton.class );
  }
}
