/*
 * Runtime-visible marker on a plugin class, carrying that plugin's name as its value.
 */
package com.zallero.crowdcontrol.dorsatix.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DeprecatedMachinePlugin {
    String value();
}
