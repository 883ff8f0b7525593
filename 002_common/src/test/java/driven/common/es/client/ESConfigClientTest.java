package driven.common.es.client;

import driven.common.es.ESNodeTestBase;
import driven.management.config.Configuration;
import driven.management.config.Property;
import driven.management.config.UpdateMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/** Configurations stored in the cascading index: a child read back resolved over its parent, and the tags counted. */
public class ESConfigClientTest extends ESNodeTestBase
  {
  @Test
  public void storeResolveAndCountTags() throws Exception
    {
    ESConfigClient configs = new ESConfigClient( client );
    Configuration parent = configs.createRecord( Configuration.builder().withName( "hadoop-defaults" ).withUserId( "u1" ).addTag( "hadoop" )
      .addProperty( Property.builder( "classpath" ).updateMethod( UpdateMethod.append ).withValues( "a.jar" ).build() )
      .addProperty( Property.builder( "opts" ).updateMethod( UpdateMethod.prepend ).withValues( "-Xmx1g" ).build() )
      .addProperty( Property.builder( "queue" ).withValues( "default" ).build() )
      .addProperty( Property.builder( "user" ).immutable( true ).withValues( "hdfs" ).build() )
      .build() );

    Configuration child = configs.createRecord( Configuration.builder().withName( "nightly" ).withUserId( "u1" ).addParent( parent.getId() ).addTag( "batch" )
      .addProperty( Property.builder( "classpath" ).withValues( "b.jar" ).build() )
      .addProperty( Property.builder( "opts" ).withValues( "-ea" ).build() )
      .addProperty( Property.builder( "queue" ).withValues( "night" ).build() )
      .addProperty( Property.builder( "user" ).withValues( "etl" ).build() )
      .build() );
    assertTrue( configs.exists( "nightly" ) );
    assertEquals( child.getId(), configs.forName( "nightly" ).getId() );

    Configuration resolved = configs.resolve( child.getId() );
    assertEquals( Arrays.asList( "a.jar", "b.jar" ), resolved.get( "classpath" ).getValue() );
    assertEquals( Arrays.asList( "-ea", "-Xmx1g" ), resolved.get( "opts" ).getValue() );
    assertEquals( Arrays.asList( "night" ), resolved.get( "queue" ).getValue() );
    assertEquals( Arrays.asList( "hdfs" ), resolved.get( "user" ).getValue() );
    assertEquals( Arrays.asList( "batch", "hadoop" ), new ArrayList<String>( resolved.getTags() ) );
    assertEquals( Arrays.asList( parent.getId() ), resolved.getParentIds() );

    Map<String, Integer> tags = configs.findAllTags();
    assertEquals( Integer.valueOf( 1 ), tags.get( "hadoop" ) );
    assertEquals( Integer.valueOf( 1 ), tags.get( "batch" ) );
    }
  }
