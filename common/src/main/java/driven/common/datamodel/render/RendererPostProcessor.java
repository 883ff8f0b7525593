package driven.common.datamodel.render;

import com.google.common.collect.Sets;

import driven.common.es.client.entity.EntityManager;
import driven.management.entity.Team;
import driven.management.render.Visibility;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Post-process result of templating by identifying scope visibility and removing
 * pieces that should not show in the results.
 * <p/>
 * Visibility logic:
 * <ul>
 * <li>if not authenticated, use AnonymousVisibility</li>
 * <li>if authenticated but not a member of the project, use AuthenticatedVisibility</li>
 * <li>if authenticated and is a leader of one of the teams, use LeaderVisibility</li>
 * <li>if authenticated and is a member only, use MemberVisibility</li>
 * </ul>
 */
public class RendererPostProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(RendererPostProcessor.class);
	final RenderContext context;
	final Client client;
	
	public RendererPostProcessor(Client client, RenderContext context){
		this.client = client;
		this.context = context;
	}
	
	public void process(Map<String,Object> result){
		// Resolved once and applied to the whole result tree.
		Visibility visibility = resolveVisibility();
		recursivelyProcessResult(result, visibility);
	}
	
	private Visibility resolveVisibility(){
		if(context.getAppId() != null){
			EntityManager manager = new EntityManager(client);
			try {
				Set<String> teamIds = manager.getEntityIds(context.getAppId());
				//does user have overlap with an entity?
				if(Sets.intersection(teamIds,context.getUserTeamMap().keySet()).size() > 0){
					// Leader beats member: being a leader of any team bound to the app is enough.
					for(String teamId : teamIds){
						Team team = manager.getTeam(teamId);
						if(team.isLeader(context.getUser())){
							return context.getVisibilityConfig().getLeaderVisibility();
						}
					}
					return context.getVisibilityConfig().getMemberVisibility();
				} else {
					//not a member, but is a user?
					if(!context.getUser().isEmpty()){
						return context.getVisibilityConfig().getAuthenticatedVisibility();
					} else {
						return context.getVisibilityConfig().getAnonymousVisibility();
					}
				}
			} catch (IOException e) {
				LOG.warn("error resolving app team binding, default to anonymous", e);
			}
		}
		// Reached when there is no app id or the team lookup failed, so anonymous is the fallback.
		return context.getVisibilityConfig().getAnonymousVisibility();
	}
	
	private static String PROPERTIES_KEY = "properties";
	private static String VISIBILITY_KEY = "visibility";
	private static String STORED_VALUES_KEY = "values";
	private static String TRANSMITTED_VALUE_KEY = "value";
	
	/**
	 * Mutates lists and maps in place; other values are left untouched. Only maps inside a
	 * properties list are filtered.
	 */
	static void recursivelyProcessResult(Object object, Visibility visibility){
		  if(object instanceof List){
		    List list = (List)object;
		    for(Object obj: list){
		      recursivelyProcessResult(obj, visibility);
		    }
		  }else if(object instanceof Map){
		    Map map = (Map)object;
		    for(Object key: map.keySet()){
		      if(PROPERTIES_KEY.equals(key)){
		        Object items = map.get(PROPERTIES_KEY);
		        if(items instanceof List){
		        	List list = (List) items;
		        	// An explicit iterator lets properties be dropped while walking the list
		        	// without a ConcurrentModificationException.
		        	Iterator itr = list.iterator();
		        	while(itr.hasNext()){
		        		Object item = itr.next();
		        		if(item instanceof Map){
		        			Map property = (Map)item;
		        			if(property.containsKey(VISIBILITY_KEY)
		        				&& property.containsKey(STORED_VALUES_KEY)){
		        				
		        				// The stored per-level values are always removed, so none of them
		        				// reach the output whatever the outcome. The entry must be a Map
		        				// or the cast fails.
		        				Map values = (Map)property.remove(STORED_VALUES_KEY);
		        				// A null visibility drops every property that carries stored
		        				// values.
		        				if(visibility != null && values.containsKey(visibility.name())){
			        				property.put(TRANSMITTED_VALUE_KEY,values.get(visibility.name()));
			        				// The visibility entry is overwritten with the level that was
			        				// actually applied.
			        				property.put(VISIBILITY_KEY,visibility.name());
		        				} else {
		        					//no value for this visibility level, drop the property
		        					itr.remove();
		        				}
		        			}
		        		}else{
		        			recursivelyProcessResult(items, visibility);
		        		}
		        	}
		        }
		      }else{
		        recursivelyProcessResult(map.get(key), visibility);
		      }
		    }
		  }
	}
	
}
