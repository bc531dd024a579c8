// Stand-in for Velocity's com.velocitypowered.api.plugin.Plugin.
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike Velocity's Plugin, name, version and authors have no defaults, and description, url and
 * dependencies are absent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
    String id();
    String name();
    String version();
    String[] authors();
}
