package driven.common.util;

import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.*;

/** Debug flags set by request parameters, kept by later requests without any. */
public class DebugFlagsTest
  {
  @Test
  public void aRequestWithoutParametersKeepsTheFlagsItIsGiven()
    {
    DebugFlags flags = DebugFlags.build( Collections.singletonMap( "drivenDebug.useOldStacktrace", new String[]{"true"} ), null );
    assertTrue( flags.useOldStacktrace );

    // With no parameters, the given flags come back as the same instance, not a copy.
    assertSame( flags, DebugFlags.build( Collections.<String, String[]>emptyMap(), flags ) );
    }
  }
