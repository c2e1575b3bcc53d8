/*
 * Stand-in for the Android support library's android.support.annotation.Nullable,
 * which no reachable registry serves. It marks a value that may be null.
 */
package android.support.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Nullable {
}
