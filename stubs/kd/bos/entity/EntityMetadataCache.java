/*
 * Stand-in for the host platform's entity metadata cache (stubs/: not the real host). The
 * entities come from the classpath resource metadata/entities.json, read once: a JSON object of
 * entity name → {"table", "pk" (default "fid"), "props" (property → column), "refs" (reference
 * property → target entity), "numbers" (reference without entity → its number column),
 * "entries" (entry name → the same shape plus "parent", the column holding the parent id)}.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class EntityMetadataCache {

    private static Map<String, MainEntityType> types;

    /** The type of the entity, null when the metadata does not know it. */
    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        if (types == null) {
            Map<String, MainEntityType> loaded = new HashMap<>();
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/entities.json")) {
                JSONObject all = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (String name : all.keySet()) {
                    loaded.put(name, new MainEntityType(name, all.getJSONObject(name)));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            types = loaded;
        }
        return types.get(entityNumber);
    }
}
