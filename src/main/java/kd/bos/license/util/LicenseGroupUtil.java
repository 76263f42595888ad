package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.bean.LicenseGroupInfo;
import kd.bos.license.bean.LicenseGroupType;
import kd.bos.license.service.cache.LicenseCache;

/**
 * Look-ups on the licence groups (t_lic_group: fid, fnumber, fname, ftype '1' assignable / '2'
 * feature group).
 */
public class LicenseGroupUtil {

    /**
     * Group id to group number.
     */
    public static Map<Long, String> getAllGroupIdAndNumber() {
        return DB.query(DBRoute.base, "select fid, fnumber from t_lic_group", rs -> {
            Map<Long, String> result = new HashMap<>(64);
            while (rs.next()) {
                result.put(rs.getLong("fid"), rs.getString("fnumber"));
            }
            return result;
        });
    }

    /**
     * Group id to group name, for the groups of the given type (null = all). A missing name
     * gives "".
     */
    public static Map<Long, String> getAllGroupIdAndName(String type) {
        Map<Long, String> result = new HashMap<>(64);
        for (Map.Entry<String, String> entry : getLicenseGroup(type).entrySet()) {
            result.put(Long.parseLong(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /**
     * Group id (as text) to group name, for the groups of the given type (null = all). A missing
     * name gives "", so callers may collect the values with Collectors.toMap.
     */
    public static Map<String, String> getLicenseGroup(String type) {
        return DB.query(DBRoute.base, selectGroups("fid, fname", type), rs -> {
            Map<String, String> result = new HashMap<>(64);
            while (rs.next()) {
                String name = rs.getString("fname");
                result.put(String.valueOf(rs.getLong("fid")), name == null ? "" : name);
            }
            return result;
        });
    }

    /**
     * Group number to group id (as text), read through the shared group cache.
     */
    public static Map<String, String> getAllLicGroupNumberAndId() {
        Map<String, String> result = new HashMap<>(64);
        for (Map<String, Object> group : LicenseCache.getAllGroup()) {
            result.put(String.valueOf(group.get("number")), String.valueOf(group.get("id")));
        }
        return result;
    }

    /**
     * Group number to group id (as text), read from the database.
     */
    public static Map<String, String> getAllLicGroupNumberAndIdFromDB() {
        Map<String, String> result = new HashMap<>(64);
        for (Map.Entry<Long, String> entry : getAllGroupIdAndNumber().entrySet()) {
            result.put(entry.getValue(), String.valueOf(entry.getKey()));
        }
        return result;
    }

    /**
     * Group number to group name, for the groups of the given type (null = all).
     */
    public static Map<String, String> getLicenseNumAndGroupInfo(String type) {
        return DB.query(DBRoute.base, selectGroups("fnumber, fname", type), rs -> {
            Map<String, String> result = new HashMap<>(64);
            while (rs.next()) {
                result.put(rs.getString("fnumber"), rs.getString("fname"));
            }
            return result;
        });
    }

    /**
     * Selects the columns of the groups of the given type (null = all).
     */
    private static SqlBuilder selectGroups(String columns, String type) {
        SqlBuilder sql = new SqlBuilder().append("select " + columns + " from t_lic_group");
        if (type != null) {
            sql.append(" where ftype = ?", type);
        }
        return sql;
    }

    /**
     * Group id (as text) to group info for the given ids; unknown ids are absent.
     */
    public static Map<String, LicenseGroupInfo> getLicenseGroupInfos(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyMap();
        }
        List<Long> groupIds = new ArrayList<>(ids.size());
        for (String id : ids) {
            groupIds.add(Long.valueOf(id));
        }
        SqlBuilder sql = new SqlBuilder().append("select fid, fnumber, fname, ftype from t_lic_group where")
                .appendIn("fid", groupIds);
        return DB.query(DBRoute.base, sql, rs -> {
            Map<String, LicenseGroupInfo> result = new HashMap<>(ids.size());
            while (rs.next()) {
                long id = rs.getLong("fid");
                LicenseGroupType type = "1".equals(rs.getString("ftype")) ? LicenseGroupType.REUSER : LicenseGroupType.FEATURE;
                result.put(String.valueOf(id), new LicenseGroupInfo(id, rs.getString("fnumber"), rs.getString("fname"), type));
            }
            return result;
        });
    }
}
