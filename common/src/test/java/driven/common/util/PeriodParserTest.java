package driven.common.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The unit length of a period, as a period term of a query reads it. */
public class PeriodParserTest
  {
  @Test
  public void monthsAndYearsHaveAUnitLength()
    {
    // Only the unit's length counts, not how many units there are: P2M gives one month of 365.2425
    // / 12 days.
    assertEquals( 2629746000L, PeriodParser.toTypeMillis( PeriodParser.convert( "P2M" ) ) ); // an average month
    // The largest unit decides, so P1Y6M gives one year of 365.2425 days.
    assertEquals( 31556952000L, PeriodParser.toTypeMillis( PeriodParser.convert( "P1Y6M" ) ) ); // an average year
    }
  }
