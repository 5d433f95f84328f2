// Stand-in for ObjectBox's id annotation (its native library isn't served for Linux Arm): marks the
// long field that keys an entity in the in-memory Box. From Kotlin: @field:Id(assignable = true).
package io.objectbox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
    /** True when the app sets the ids itself; an id of 0 is then still given a new one by put. */
    boolean assignable() default false;
}
