/*
 * Retainer whose passes only write a debug line; the base constructor still schedules them
 * whenever archiving is enabled.
 */
package driven.server.journal.retention;

import driven.server.DrivenServerProps;

public class NoOpJournalRetainer extends JournalRetainer
{
  public NoOpJournalRetainer( DrivenServerProps drivenServerProps )
    {
    super( drivenServerProps );

    LOG.info( "no-op journal archive retention is enabled" );
    }

  @Override
  public void retain()
    {
    LOG.debug( "intentional no-op" );
    }

}
