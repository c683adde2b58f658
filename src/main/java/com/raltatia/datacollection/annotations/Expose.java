package com.raltatia.datacollection.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks the types and methods that make up the SDK's public surface.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Expose {
}
