/*
 * Names the levels of the process hierarchy, with undefined as a fallback. A static block records
 * which level contains which and inverts that into childParent, and both TreeMultimaps order
 * entries by declaration order. getScopeMeta creates the meta object for a level, and only slice
 * carries a kinds enum.
 */
package driven.management.meta;

import com.google.common.collect.Multimaps;
import com.google.common.collect.TreeMultimap;

import driven.DrivenException;
import driven.management.scope.AppMeta;
import driven.management.scope.CascadeMeta;
import driven.management.scope.FlowMeta;
import driven.management.scope.NodeMeta;
import driven.management.scope.SliceMeta;
import driven.management.scope.StepMeta;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Enum for process types. See also {@link SliceKind} for slice sub types of ProcessType.
 */
@SuppressWarnings("rawtypes")
public enum ProcessType
  {
    cluster,
    app,
    cascade,
    flow,
    step,
    node,
    slice( SliceKind.class ),

  undefined;

  static final TreeMultimap<ProcessType, ProcessType> parentChild = TreeMultimap.create();
  static final TreeMultimap<ProcessType, ProcessType> childParent = TreeMultimap.create();

  Class<? extends Enum> kinds;

  static
    {
    parentChild.put(cluster, app);
    parentChild.putAll(app, Arrays.asList(cascade, flow));
    parentChild.put(cascade, flow);
    parentChild.put(flow, step);
    parentChild.put(step, node);
    parentChild.put(step, slice);

    Multimaps.invertFrom(parentChild, childParent);
    }

  /**
   * cluster and undefined reach the default branch and throw, as does null, which is rejected
   * before the switch.
   */
  public static MetaBase getScopeMeta(ProcessType type)
    {
    if (type == null)
      throw new DrivenException("Null ProcessType not allowed");

    switch (type)
      {
    case app:
      return new AppMeta();

    case flow:
      return new FlowMeta();

    case step:
      return new StepMeta();

    case node:
      return new NodeMeta();

    case slice:
      return new SliceMeta();

    case cascade:
      return new CascadeMeta();

    default:
      throw new DrivenException("Unknown or unsupported meta type: "+type);
      }
    }

  private ProcessType()
    {
    }

  private ProcessType( Class<? extends Enum> kinds )
    {
    this.kinds = kinds;
    }

  public boolean isChild( ProcessType type )
    {
    return parentChild.get( this ).contains( type );
    }

  /**
   * Returns the child declared last: app gives flow and step gives slice; types with no children
   * give null.
   */
  public ProcessType getChild()
    {
    if( parentChild.get( this ).isEmpty() )
      return null;

    return parentChild.get( this ).last();
    }

  /**
   * Returns the parent declared first: flow gives app, while cluster and undefined give null.
   */
  public ProcessType getParent()
    {
    if( childParent.get( this ).isEmpty() )
      return null;

    return childParent.get( this ).first();
    }

  public boolean hasKinds()
    {
    return kinds != null;
    }

  /**
   * Builds a new EnumSet on each call, so slice yields all four SliceKind constants; other types
   * get the immutable empty set.
   */
  public Set<? extends Enum> kinds()
    {
    if( kinds == null )
      return Collections.emptySet();

    return EnumSet.allOf( kinds );
    }

  /**
   * Matches names ignoring case, so "FLOW" gives flow; null or unknown text gives undefined.
   */
  public static ProcessType fromString( String text )
    {
    if( text == null )
      return undefined;

    for( ProcessType process : ProcessType.values() )
      {
      if( text.equalsIgnoreCase( process.name() ) )
        return process;
      }

    return undefined;
    }
  }
