package eu.velvevo.commons.actlog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or a no-arg method whose value is logged under the given key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ActLogField
{
	// RUNTIME retention keeps the key visible to reflection.
	String value();
}
