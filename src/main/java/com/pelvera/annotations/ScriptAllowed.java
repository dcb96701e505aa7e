package com.pelvera.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the classes, methods, fields and constructors that scripts may see. Read by reflection at
 * run time (scripting.ScriptEngine, app.javascript.ScriptClassShutter, Reflect.getAnnotatedMethods).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface ScriptAllowed {
}
