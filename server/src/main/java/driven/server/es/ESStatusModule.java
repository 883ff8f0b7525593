/*
 * Creates ESStatusService as an eager singleton when the injector starts.
 */
package driven.server.es;

import com.google.inject.Binder;
import com.google.inject.Module;

public class ESStatusModule implements Module {
  public void configure(Binder binder) {
    binder.bind(ESStatusService.class).asEagerSingleton();
  }
}
