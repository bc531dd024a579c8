// Stand-in for Velocity's com.velocitypowered.api.event.Subscribe.
package com.velocitypowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike Velocity's Subscribe, it declares no order or async element, so only the bare annotation
 * compiles.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {}
