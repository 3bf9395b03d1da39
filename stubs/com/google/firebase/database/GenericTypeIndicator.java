// Stand-in for Firebase Realtime Database's GenericTypeIndicator: an anonymous subclass names a generic type
// (e.g. Map<String, Object>) for DataSnapshot.getValue.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class GenericTypeIndicator<T> {

    Type getType() {
        Type t = getClass().getGenericSuperclass();
        if (!(t instanceof ParameterizedType))
            throw new DatabaseException("GenericTypeIndicator must be subclassed with a type argument");
        return ((ParameterizedType) t).getActualTypeArguments()[0];
    }
}
