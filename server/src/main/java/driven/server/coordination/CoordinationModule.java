/*
 * Wires coordination when the injector is created: leader election uses the Elasticsearch
 * cluster-state implementation, and the app watcher is built eagerly.
 */
package driven.server.coordination;

import com.google.inject.Binder;
import com.google.inject.Module;

public class CoordinationModule implements Module {
  public void configure(Binder binder) {
    binder.bind(LeaderElection.class).to(ElasticsearchCoordinationService.class).asEagerSingleton();
    // Eager binding matters because the watcher schedules its timer in its constructor; with a
    // lazy binding the task would stay unscheduled until something injected it.
    binder.bind(PeriodicAppWatcher.class).asEagerSingleton();
  }
}
