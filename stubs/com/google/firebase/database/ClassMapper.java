// Part of the stand-in for Firebase Realtime Database: maps the app's classes to and from the tree. A class's
// properties are its public getters (getX/isX), public fields and setters; reading back uses a no-argument
// constructor of any visibility, then setters, public fields, or the field named like a getter-only property.
// Numbers are converted to the property's type; stored values with no matching property are skipped.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ClassMapper {

    private ClassMapper() {
    }

    /**
     * The properties of a POJO, by name, with their values as the getters and public fields give them.
     */
    static Map<String, Object> toMap(Object bean) {
        Map<String, Object> out = new LinkedHashMap<>();
        Class<?> c = bean.getClass();
        try {
            for (Field f : c.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()))
                    out.put(f.getName(), f.get(bean));
            }
            // No annotations such as @Exclude or @PropertyName are read here, unlike the SDK, so
            // every public getter and public field is stored under its own derived name.
            for (Method m : c.getMethods()) {
                String name = getterProperty(m);
                if (name != null) {
                    m.setAccessible(true);
                    out.put(name, m.invoke(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to read " + c.getName() + ": " + e);
        }
        return out;
    }

    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class)
            return null;
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3)
            return property(n.substring(3));
        if (n.startsWith("is") && n.length() > 2
                && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class))
            return property(n.substring(2));
        return null;
    }

    /** "Ssid" gives "ssid", "PlaceID" gives "placeID", "URL" gives "url". */
    private static String property(String s) {
        int i = 0;
        while (i < s.length() && Character.isUpperCase(s.charAt(i)))
            i++;
        return s.substring(0, i).toLowerCase() + s.substring(i);
    }

    /**
     * Converts a plain Java value (as Nodes.toJava gives) to the given type.
     */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Type type) {
        if (value == null)
            return null;
        if (type instanceof WildcardType)
            return convert(value, ((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable || type instanceof GenericArrayType)
            return type instanceof TypeVariable ? (T) value : fail(value, type);
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (raw == Object.class)
            return (T) value;
        if (raw == String.class)
            return value instanceof String ? (T) value : fail(value, type);
        if (raw == Boolean.class || raw == boolean.class)
            return value instanceof Boolean ? (T) value : fail(value, type);
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw))
            return value instanceof Number ? (T) number((Number) value, raw) : fail(value, type);
        if (raw.isEnum()) {
            if (!(value instanceof String))
                return fail(value, type);
            // An unknown constant name throws IllegalArgumentException from Enum.valueOf in this
            // stub, where the SDK throws a DatabaseException.
            return (T) Enum.valueOf(raw.asSubclass(Enum.class), (String) value);
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(value instanceof Map))
                return fail(value, type);
            Map<String, Object> out = raw.isInterface() ? new HashMap<>() : (Map<String, Object>) newInstance(raw);
            // Keys are kept as stored, whatever key type the Map declares; the SDK accepts only
            // String keys and throws a DatabaseException for any other key type.
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
                out.put(e.getKey(), convert(e.getValue(), args != null ? args[1] : Object.class));
            return (T) out;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            if (!(value instanceof List))
                throw new DatabaseException("Expected a List while deserializing, but got a " + value.getClass());
            Collection<Object> out = raw.isInterface() ? new ArrayList<>() : (Collection<Object>) newInstance(raw);
            for (Object item : (List<Object>) value)
                out.add(convert(item, args != null ? args[0] : Object.class));
            return (T) out;
        }
        if (raw.isArray())
            throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        if (!(value instanceof Map))
            return fail(value, type);
        return (T) toBean((Map<String, Object>) value, raw);
    }

    private static Object number(Number n, Class<?> raw) {
        if (raw == Long.class || raw == long.class)
            return n.longValue();
        // A long outside the int range wraps silently here, where the SDK throws a
        // DatabaseException.
        if (raw == Integer.class || raw == int.class)
            return n.intValue();
        if (raw == Double.class || raw == double.class)
            return n.doubleValue();
        if (raw == Float.class || raw == float.class)
            return n.floatValue();
        if (raw == Short.class || raw == short.class)
            return n.shortValue();
        if (raw == Byte.class || raw == byte.class)
            return n.byteValue();
        if (raw.isInstance(n))
            return n;
        throw new DatabaseException("Can't convert a number to " + raw.getName());
    }

    private static <T> T fail(Object value, Type type) {
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + type);
    }

    private static Object newInstance(Class<?> c) {
        try {
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create " + c.getName() + ": " + e);
        }
    }

    private static Object toBean(Map<String, Object> value, Class<?> c) {
        Object bean = newInstance(c);
        Map<String, Method> setters = new HashMap<>();
        Map<String, Method> getters = new HashMap<>();
        for (Method m : c.getMethods()) {
            String n = m.getName();
            if (!Modifier.isStatic(m.getModifiers()) && n.startsWith("set") && n.length() > 3
                    && m.getParameterTypes().length == 1)
                setters.put(property(n.substring(3)), m);
            String g = getterProperty(m);
            if (g != null)
                getters.put(g, m);
        }
        try {
            for (Map.Entry<String, Object> e : value.entrySet()) {
                String name = e.getKey();
                Method setter = setters.get(name);
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, (Object) convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = publicField(c, name);
                if (field == null && getters.containsKey(name))
                    field = declaredField(c, name);
                if (field != null && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to set a property of " + c.getName() + ": " + e);
        }
        return bean;
    }

    private static Field publicField(Class<?> c, String name) {
        try {
            return c.getField(name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static Field declaredField(Class<?> c, String name) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }
}
