// Stand-in for the platform's SDK: marks a class as a cloud-provider plug-in the host can find.
package com.bralelor.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface F2CPlugin {
}
