/*
 * Runtime-visible annotation for classes or fields that names an adapter class in value; nullSafe
 * defaults to true.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface TypeAdapterBinding {
   boolean nullSafe() default true;

   Class<?> value();
}
