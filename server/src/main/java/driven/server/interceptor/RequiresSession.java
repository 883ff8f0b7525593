package driven.server.interceptor;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This {@link BindingAnnotation} specifies whether a {@link Method} requires an
 * authenticated session.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@BindingAnnotation
public @interface RequiresSession {

	/**
	 * Specifies the type of authenticated session that must be present before
	 * a method can be executed.
	 * 
	 * @return required {@link SessionType} for the request to be processed
	 * 
	 * @see SessionType
	 */
	public SessionType value();

}
