package driven.common.util;

import driven.management.util.StringUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-request debug switches. Every public, non-static, non-final field is a flag, found by
 * reflection and set from query parameters named with HTTP_QUERY_PARAMETER_PREFIX plus the field
 * name.
 */
public class DebugFlags implements Serializable {

    public static final String HTTP_ATTRIBUTE_NAME = DebugFlags.class.getName() + ".attribute";
    public static final String HTTP_QUERY_PARAMETER_PREFIX = "drivenDebug.";
    public static final String HTTP_QUERY_PARAMETER_CLEAR = "drivenDebugClear";

    private static final Logger LOG = LoggerFactory.getLogger(DebugFlags.class);

    /*
     * Actual debug flag members
     */

    public Boolean useOldStacktrace;
    public Boolean showExceptionResolution;

    /**
     * Boolean flags start as null, so each one is set to FALSE here and readers need no null
     * check.
     */
    private DebugFlags() {

	// get all fields.
	Field [] fields = DebugFlags.class.getDeclaredFields();
	for (Field field : fields) { // iterate over them and set Boolean fields to false
	    if (isSettable(field) && field.getType() == Boolean.class) {
		try {
		    if (field.get(this) == null) { // no need to interfere if someone already set a value
			field.set(this, Boolean.FALSE);
		    }
		} catch (Exception exception) {
		    LOG.error("failed", exception);
		}
	    }
	}
    }
    
    public void setDebugFlagField(String fieldName, String value) throws NoSuchFieldException,IllegalAccessException {
	// An unknown name throws NoSuchFieldException here, before any check below.
	Field field = DebugFlags.class.getDeclaredField(fieldName);
	
	if (!isSettable(field)) {
	    throw new NoSuchFieldException("settable debug field '" + field.getName() + "' must be public, non-final and non-static.");
	}
	
	if (field.getType() == String.class) {
	    //set string
	    if (!field.get(this).equals(value)) {
		LOG.info("setting debug string flag for {} to {}", fieldName, value);
		field.set(this, value);
	    }
	    
	} else if (field.getType() == Boolean.class) {
	    //set boolean
	    Boolean boolVal = Boolean.TRUE; // boolean flags are always true unless value string is false
	    // A missing or empty value turns the flag on, so a bare parameter enables it. Any text
	    // other than "true" (in any case) gives false.
	    if (!StringUtil.isEmpty(value)) {
		boolVal = Boolean.valueOf(value);
	    }
	    
	    // The field is written and logged only when the value changes.
	    if (!boolVal.equals(field.get(this))) {
		LOG.info("setting debug boolean flag for {} to {}", fieldName, value);
		field.set(this, boolVal);
	    }
	    
	} else {
	    throw new NoSuchFieldException("'" + fieldName + "' can only be a String or Boolean-as-object-and-not-boolean tpye");
	}
    }
    
    /**
     * Make sure the field is public and neither final nor static.
     * 
     * @param field field to check
     * @return settable field
     */
    private static boolean isSettable(Field field) {
	    int modifiers = field.getModifiers();
	    return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers);
    }
    
    /**
     * Static fields initialize in textual order, so LOG is already set when this constructor runs.
     * Declaring DEFAULT above LOG would leave LOG null in the constructor's catch.
     */
    public static final DebugFlags DEFAULT = new DebugFlags();

    /**
     * Build instance with debug flags from the parameters and old model.
     * The old model is modified and returned unless its null.
     * @param parameters new parameters with prefix     `drivenDebug.`
     * @param oldFlags existing flags to modify, may be null
     * @return new model if old one is null otherwise it will be modified
     */
    public static DebugFlags build(Map<String, String[]> parameters, DebugFlags oldFlags) {
	try {
	    if (parameters == null || parameters.size() == 0) {
		// No parameters leaves the flags untouched. A null oldFlags gets the shared DEFAULT
		// instance.
		return oldFlags != null ? oldFlags : DEFAULT;
	    }

	    DebugFlags retVal;

	    if (oldFlags == null) {
		retVal = new DebugFlags();
	    } else {
		// Changes go into the caller's instance in place.
		retVal = oldFlags; // by reference so we can modify the existing one.
	    }
	    
	    for (Map.Entry<String, String[]> param : parameters.entrySet()) {
		// Parameters without the prefix are ignored.
		if (!param.getKey().startsWith(HTTP_QUERY_PARAMETER_PREFIX)) continue;
		
		try {
		    String firstValue = null;
		    String[] paramValues = param.getValue();
		    // Only the first value is used. No values means null, which sets a Boolean flag to
		    // true.
		    if (paramValues != null && paramValues.length > 0) {
			firstValue = paramValues[0];
		    }
		    
		    // The key starts with the prefix, so the first match is at index 0 and the rest is the
		    // field name, e.g. drivenDebug.showExceptionResolution becomes
		    // showExceptionResolution.
		    retVal.setDebugFlagField(param.getKey().replaceFirst(HTTP_QUERY_PARAMETER_PREFIX, ""), firstValue);
		}
		catch (NoSuchFieldException noSuchFieldException) {
		    // A bad parameter is logged and skipped. The others are still applied.
		    LOG.error("{} for: {}. skipping.", param.getKey(), noSuchFieldException.getMessage());
		}
		catch (Throwable t) {
		    LOG.error("unable to set debug parameter: '{}'. skipping.", param.getKey(), t);
		}
	    }
	    
	    return retVal;
	    
	} catch (Throwable t) {
	    LOG.error("unable to build debug object", t);
	    // Any failure outside the loop returns DEFAULT instead of the partly built flags.
	    return DEFAULT;
	}
    }

}
