// Stand-in for the platform's business data: each entity's objects are read from
// <data>/<entity>.json, where the setting bos.data names the data folder (default example/data),
// and kept in memory.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    private static String loadedFrom;

    public static String dataFolder() {
        return System.getProperty("bos.data", "example/data");
    }

    /** One entity's objects, read at first use from the data folder in force. */
    public static synchronized List<DynamicObject> entities(String entity) {
        // Changing bos.data drops every cached entity, so later reads come from the new folder.
        if (!dataFolder().equals(loadedFrom)) {
            STORE.clear();
            loadedFrom = dataFolder();
        }
        return STORE.computeIfAbsent(entity, BusinessDataServiceHelper::read);
    }

    private static List<DynamicObject> read(String entity) {
        Path file = Paths.get(dataFolder(), entity + ".json");
        List<DynamicObject> objects = new ArrayList<>();
        try {
            // A missing file gives an entity with no objects.
            if (Files.exists(file)) {
                for (Object json : JSON.parseArray(Files.readString(file, StandardCharsets.UTF_8))) {
                    objects.add((DynamicObject) toValue(entity, json));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return objects;
    }

    /** A nested object is a referenced object, a nested array an entry collection. */
    private static Object toValue(String name, Object json) {
        if (json instanceof JSONObject) {
            DynamicObject obj = new DynamicObject(name);
            ((JSONObject) json).forEach((key, value) -> obj.set(key, toValue(key, value)));
            return obj;
        }
        if (json instanceof JSONArray) {
            DynamicObjectCollection entries = new DynamicObjectCollection();
            ((JSONArray) json).forEach(entry -> entries.add((DynamicObject) toValue(name, entry)));
            return entries;
        }
        // Integers are widened to Long, and other values keep fastjson's types.
        return json instanceof Integer ? Long.valueOf((Integer) json) : json;
    }

    private static List<DynamicObject> find(String entity, QFilter[] filters) {
        return entities(entity).stream().filter(obj -> QFilter.meets(obj, filters)).toList();
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        find(entity, filters).forEach(obj -> objects.put(obj.getPkValue(), obj));
        return objects;
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        // Returns the first match in file order, or null when none match.
        return find(entity, filters).stream().findFirst().orElse(null);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        // Ids are matched by their string form, so 5 and "5" are the same key.
        return entities(entity).stream().filter(obj -> String.valueOf(pk).equals(String.valueOf(obj.getPkValue()))).findFirst()
            .orElse(null);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
