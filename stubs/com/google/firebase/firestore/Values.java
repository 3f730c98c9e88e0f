// Part of the Firestore stand-in (see FirebaseFirestore.java): stores values as Firestore does
// (whole numbers as Long, decimals as Double, Date as Timestamp, enums by name, objects as maps of
// their fields), compares them for queries and maps documents back onto classes.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {
    private Values() {}

    @SuppressWarnings("unchecked")
    static Map<String, Object> encodeDocument(Object data) {
        Object encoded = encodeValue(data);
        if (!(encoded instanceof Map)) throw new IllegalArgumentException("A document must be a map or an object");
        return (Map<String, Object>) encoded;
    }

    static Object encodeValue(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Timestamp
                || v instanceof FieldValue || v instanceof Long || v instanceof Double) return v;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Enum) return ((Enum<?>) v).name();
        // A reference is stored as its path string, so it reads back and compares as a string;
        // Firestore stores a reference value.
        if (v instanceof DocumentReference) return ((DocumentReference) v).path;
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            // Non-string keys are turned into strings with String.valueOf; the SDK's class mapper
            // rejects maps whose keys are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put(String.valueOf(e.getKey()), encodeValue(e.getValue()));
            return out;
        }
        if (v instanceof Iterable) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Iterable<?>) v) out.add(encodeValue(o));
            return out;
        }
        if (v.getClass().isArray()) throw new IllegalArgumentException("Arrays are not supported; use a List");
        // Objects are encoded from their instance fields, private ones included, read directly;
        // the SDK's mapper uses public getters and public fields.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Field f : fields(v.getClass())) {
            try {
                f.setAccessible(true);
                out.put(propertyName(f), encodeValue(f.get(v)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    /** The data with its FieldValue sentinels resolved, merged into old when old is given. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> resolve(Map<String, Object> data, Map<String, Object> old) {
        Map<String, Object> out = old == null ? new LinkedHashMap<>() : copyMap(old);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object prior = out.get(e.getKey());
            Object value = e.getValue();
            if (value instanceof Map) {
                value = resolve((Map<String, Object>) value, old != null && prior instanceof Map ? (Map<String, Object>) prior : null);
            } else {
                value = resolveValue(value, prior);
            }
            out.put(e.getKey(), value);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object resolveValue(Object value, Object prior) {
        if (value instanceof FieldValue) return ((FieldValue) value).resolve(prior);
        if (value instanceof Map) return resolve((Map<String, Object>) value, null);
        return value;
    }

    /** Writes each field path ("a.b") of fields into a copy of old. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> update(Map<String, Object> old, Map<String, Object> fields) {
        Map<String, Object> out = copyMap(old);
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String[] parts = e.getKey().split("\\.");
            Map<String, Object> target = out;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = target.get(parts[i]);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    target.put(parts[i], next);
                }
                target = (Map<String, Object>) next;
            }
            String last = parts[parts.length - 1];
            target.put(last, resolveValue(e.getValue(), target.get(last)));
        }
        return out;
    }

    static Object getPath(Map<String, Object> data, String path) {
        Object value = data;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> map) {
        return (Map<String, Object>) copy(map);
    }

    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) out.add(copy(o));
            return out;
        }
        return v;
    }

    /** Firestore's order of value types, for values that cannot be compared with each other. */
    static int typeRank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        return 6;
    }

    /** Compares two stored values of the same kind; null when they cannot be compared. */
    static Integer compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : null;
        if (a instanceof Number && b instanceof Number) {
            // Comparing through double loses precision beyond 2^53, so 9007199254740993 and
            // 9007199254740992 compare equal here; Firestore compares whole numbers exactly.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Timestamp && b instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        // This is UTF-16 order; Firestore orders strings by their UTF-8 bytes, which differs for
        // characters outside the Basic Multilingual Plane.
        if (a instanceof String && b instanceof String) return Integer.signum(((String) a).compareTo((String) b));
        if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        // Lists and maps are only equal or not comparable, so range filters never match them and
        // ordering ties them; Firestore orders them element by element.
        return a.equals(b) ? 0 : null;
    }

    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T instance = constructor.newInstance();
            for (Field f : fields(type)) {
                String name = propertyName(f);
                if (!data.containsKey(name)) continue;
                // A value of the wrong type converts to null, so the field becomes null or, when
                // primitive, keeps its default; the SDK throws instead.
                Object value = convert(data.get(name), f.getType(), f.getGenericType());
                if (value == null && f.getType().isPrimitive()) continue;
                f.setAccessible(true);
                f.set(instance, value);
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of type " + type.getName(), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object v, Class<?> type, Type generic) {
        if (v == null) return null;
        if (type == long.class || type == Long.class) return v instanceof Number ? ((Number) v).longValue() : null;
        // Out-of-range values wrap silently through intValue; the SDK throws.
        if (type == int.class || type == Integer.class) return v instanceof Number ? ((Number) v).intValue() : null;
        if (type == double.class || type == Double.class) return v instanceof Number ? ((Number) v).doubleValue() : null;
        if (type == float.class || type == Float.class) return v instanceof Number ? ((Number) v).floatValue() : null;
        if (type == boolean.class || type == Boolean.class) return v instanceof Boolean ? v : null;
        if (type == String.class) return v instanceof String ? v : null;
        if (type == Timestamp.class) return v instanceof Timestamp ? v : null;
        if (type == Date.class) return v instanceof Timestamp ? ((Timestamp) v).toDate() : null;
        if (type.isEnum()) return v instanceof String ? Enum.valueOf((Class<Enum>) type, (String) v) : null;
        if (List.class.isAssignableFrom(type) && v instanceof List) {
            Type element = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[0] : Object.class;
            if (element instanceof java.lang.reflect.WildcardType) element = ((java.lang.reflect.WildcardType) element).getUpperBounds()[0];
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) {
                out.add(element instanceof Class ? convert(o, (Class<?>) element, element) : copy(o));
            }
            return out;
        }
        // Map fields get a plain copy, their values not converted to the declared value type as
        // the SDK does.
        if (type.isInstance(v)) return copy(v);
        if (v instanceof Map) return toObject((Map<String, Object>) v, type);
        return null;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> out = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) out.add(f);
            }
        }
        return out;
    }

    /** The stored name of a field: its @PropertyName (on the field or its getter), else its own name. */
    private static String propertyName(Field f) {
        PropertyName onField = f.getAnnotation(PropertyName.class);
        if (onField != null) return onField.value();
        String name = f.getName();
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[] {"get" + cap, "is" + cap, name}) {
            try {
                Method m = f.getDeclaringClass().getDeclaredMethod(getter);
                PropertyName p = m.getAnnotation(PropertyName.class);
                if (p != null) return p.value();
            } catch (NoSuchMethodException ignored) {
                // no such getter
            }
        }
        return name;
    }
}
