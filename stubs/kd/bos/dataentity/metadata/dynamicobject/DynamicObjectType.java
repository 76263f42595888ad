/*
 * Stand-in for the host platform's entity type (stubs/: not the real host). It holds the mapping
 * of one entity, entry or sub-entry read from src/main/resources/metadata/entities.json.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class DynamicObjectType {

    /** Entity or entry name. */
    public final String name;
    public final String table;
    /** Primary key column (property "id"): "fid", or "pk" of the metadata. */
    public final String pkColumn;
    /** Column holding the parent row's id (property "_parent"), null on a main entity. */
    public final String parentColumn;
    /**
     * Property → column. A column written "table.column" lives in a table joined 1:1 on fid; a
     * table ending in "_l" holds the zh_CN text of a multi-language property.
     */
    public final Map<String, String> columns = new LinkedHashMap<>();
    /** Reference property → target entity; its column holds the target's id. */
    public final Map<String, String> refs = new LinkedHashMap<>();
    /** Reference property without entity → column holding the target's number (read as "prop.number"). */
    public final Map<String, String> numbers = new LinkedHashMap<>();
    /** Entry property → row type of the entry. */
    public final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name, JSONObject meta) {
        this.name = name;
        this.table = meta.getString("table");
        this.pkColumn = meta.containsKey("pk") ? meta.getString("pk") : "fid";
        this.parentColumn = meta.getString("parent");
        columns.put("id", pkColumn);
        if (parentColumn != null) {
            columns.put("_parent", parentColumn);
        }
        putAll(columns, meta.getJSONObject("props"));
        putAll(refs, meta.getJSONObject("refs"));
        putAll(numbers, meta.getJSONObject("numbers"));
        JSONObject entryMeta = meta.getJSONObject("entries");
        if (entryMeta != null) {
            for (String entry : entryMeta.keySet()) {
                entries.put(entry, new DynamicObjectType(entry, entryMeta.getJSONObject(entry)));
            }
        }
    }

    private static void putAll(Map<String, String> target, JSONObject source) {
        if (source != null) {
            for (String key : source.keySet()) {
                target.put(key, source.getString(key));
            }
        }
    }
}
