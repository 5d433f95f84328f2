// Stand-in for ObjectBox's entity annotation (its native library isn't served for Linux Arm): marks
// a class stored in a Box. The in-memory Box does not require it.
package io.objectbox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {
}
