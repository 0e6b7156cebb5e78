/*
 * writes beans to JSON by reflection through a JsonWriter. marshall collects an object's public
 * no-argument getters, names each property after its getter and writes the values in name order.
 * writeValue picks the JSON form of each value and recurses into marshall or marshallArray for
 * nested beans and arrays. JSONUnmarshaller turns these property names back into setter names, so
 * the two must agree. The caller owns the writer.
 */
package de.melnorix.android.jsonmarshaller;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

/**
 * writes java beans as JSON objects, one property per getter
 */
public class JSONMarshaller {

    /**
     * writes bean properties (getX / isX) of object
     */
    public static void marshall(JsonWriter writer, Object object) throws IOException,
            InvocationTargetException, IllegalAccessException {
        // sorted by property name, so the same bean always gives the same text
        Map<String, Method> getters = new TreeMap<String, Method>();
        for (Method method : object.getClass().getMethods()) {
            String name = method.getName();
            // getters take no arguments; getClass is dropped so no "class" property leads into the
            // Class object.
            if (method.getParameterTypes().length > 0 || "getClass".equals(name)) {
                continue;
            }
            // "getPoints" gives "points"; a bare "get" or "is" is no property, and isX counts only
            // when it returns primitive boolean, so a Boolean-returning isX is left out.
            if (name.startsWith("get") && name.length() > 3) {
                // if a bean has both getX and isX, whichever comes later in getMethods order wins,
                // and that order is not fixed.
                getters.put(propertyName(name.substring(3)), method);
            } else if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
                getters.put(propertyName(name.substring(2)), method);
            }
        }
        writer.beginObject();
        for (Map.Entry<String, Method> getter : getters.entrySet()) {
            writer.name(getter.getKey());
            writeValue(writer, getter.getValue().invoke(object));
        }
        writer.endObject();
    }

    /**
     * writes array of beans as JSON array
     */
    public static void marshallArray(JsonWriter writer, Object[] objects) throws IOException,
            InvocationTargetException, IllegalAccessException {
        writer.beginArray();
        for (Object object : objects) {
            writeValue(writer, object);
        }
        writer.endArray();
    }

    private static void writeValue(JsonWriter writer, Object value) throws IOException,
            InvocationTargetException, IllegalAccessException {
        if (value == null) {
            writer.nullValue();
        } else if (value instanceof String) {
            writer.value((String) value);
        } else if (value instanceof Number) {
            writer.value((Number) value);
        } else if (value instanceof Boolean) {
            writer.value((Boolean) value);
        } else if (value instanceof int[]) {
            writer.beginArray();
            for (int i : (int[]) value) {
                writer.value(i);
            }
            writer.endArray();
        } else if (value instanceof Object[]) {
            marshallArray(writer, (Object[]) value);
        } else {
            // anything not matched above is written as a nested bean object.
            marshall(writer, value);
        }
    }

    /**
     * lowercases only the first character: "SubmitDate" gives "submitDate"; the argument must be
     * non-empty.
     */
    static String propertyName(String capitalized) {
        return Character.toLowerCase(capitalized.charAt(0)) + capitalized.substring(1);
    }
}
