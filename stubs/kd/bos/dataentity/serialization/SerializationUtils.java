/*
 * Stand-in for the host platform's JSON serializer (stubs/: not the real host), through fastjson
 * 1.x with its default settings (dates as epoch milliseconds, which read back as java.util.Date
 * or java.sql.Date by the field type).
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
