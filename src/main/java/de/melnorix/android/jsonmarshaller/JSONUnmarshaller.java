/*
 * builds beans from JSON by reflection, the reverse of JSONMarshaller. unmarshall creates an
 * instance with the no-argument constructor. For each JSON name it finds a setter with findSetter,
 * and readValue reads the value as that setter's parameter type, recursing into arrays and nested
 * beans. Names without a setter and JSON nulls are skipped, so those properties keep the values
 * the constructor gave them.
 */
package de.melnorix.android.jsonmarshaller;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * reads JSON objects into java beans through their setters; names without a setter are skipped
 */
public class JSONUnmarshaller {

    /**
     * reads one JSON object into a new instance of clazz
     */
    public static <T> T unmarshall(JsonReader reader, Class<T> clazz) throws IOException,
            ReflectiveOperationException {
        // clazz needs a no-argument constructor, and so does every bean type a setter takes, since
        // readValue hands those back here.
        T result = clazz.getDeclaredConstructor().newInstance();
        reader.beginObject();
        while (reader.hasNext()) {
            Method setter = findSetter(clazz, reader.nextName());
            // skipValue skips a whole nested object or array, e.g. {"x":[1]} under an unknown
            // name; skipping nulls keeps null away from primitive setters.
            if (setter == null || reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else {
                setter.invoke(result, readValue(reader, setter.getParameterTypes()[0]));
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * reads JSON array of objects into list of clazz instances
     */
    public static <T> List<T> unmarshallArray(JsonReader reader, Class<T> clazz) throws IOException,
            ReflectiveOperationException {
        List<T> result = new ArrayList<T>();
        reader.beginArray();
        while (reader.hasNext()) {
            result.add(unmarshall(reader, clazz));
        }
        reader.endArray();
        return result;
    }

    /**
     * only String, int, long, boolean and arrays are read directly; any other type, boxed ones
     * included, is read as a nested JSON object.
     */
    private static Object readValue(JsonReader reader, Class<?> type) throws IOException,
            ReflectiveOperationException {
        if (type == String.class) {
            return reader.nextString();
        } else if (type == int.class) {
            return reader.nextInt();
        } else if (type == long.class) {
            return reader.nextLong();
        } else if (type == boolean.class) {
            return reader.nextBoolean();
        } else if (type.isArray()) {
            // the array length is unknown until endArray, so elements are gathered first;
            // Array.set then unboxes them into a primitive array where the component is primitive,
            // and an int[][] recurses once per int[] row.
            List<Object> elements = new ArrayList<Object>();
            reader.beginArray();
            while (reader.hasNext()) {
                elements.add(readValue(reader, type.getComponentType()));
            }
            reader.endArray();
            Object array = java.lang.reflect.Array.newInstance(type.getComponentType(), elements.size());
            for (int i = 0; i < elements.size(); i++) {
                java.lang.reflect.Array.set(array, i, elements.get(i));
            }
            return array;
        }
        return unmarshall(reader, type);
    }

    private static Method findSetter(Class<?> clazz, String name) {
        // "submitDate" looks for setSubmitDate, so the JSON name must be non-empty; among
        // overloaded one-argument setters, the first in getMethods order is used.
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterTypes().length == 1) {
                return method;
            }
        }
        return null;
    }
}
