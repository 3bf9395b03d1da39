// Stand-in for Firebase Realtime Database's @IgnoreExtraProperties: marks a class whose stored values may hold
// properties it lacks. This stand-in always skips such values quietly, so the mark changes nothing here.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
