// Stand-in for the maker's library org.corebounce (not available): marks a getter/setter pair as an editable field.
package org.corebounce.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdaptableField {
	String name();

	float min() default 0;

	float max() default 0;

	int digits() default 0;

	/** Orders the fields; set on the getter. */
	String prefix() default "";
}
