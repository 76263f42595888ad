package kd.bos.license.util;

import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.login.ApiSignIn;

/**
 * Licence settings and small date, version and JSON helpers.
 */
public class LicenseUtil {

    private static final int ORM_MAX_OBJECTS_COUNT = 5000;

    /**
     * High-availability mode (setting license.ha.mode): licence updates go to the trial tables first.
     */
    public static boolean isHighAvailabilityMode() {
        return Boolean.parseBoolean(System.getProperty("license.ha.mode", "false"));
    }

    /**
     * Returns the licence JSON (a list of {"content":{...}} or one such object) without the
     * regUsers values, for logging. Text that is not JSON is returned unchanged.
     */
    public static String removeAllRegUsers(String licenseJson) {
        Object json;
        try {
            json = JSON.parse(licenseJson);
        } catch (Exception e) {
            return licenseJson;
        }
        if (json instanceof JSONArray) {
            for (Object item : (JSONArray) json) {
                removeRegUsers(item);
            }
        } else if (json instanceof JSONObject) {
            removeRegUsers(json);
        } else {
            return licenseJson;
        }
        return JSON.toJSONString(json);
    }

    private static void removeRegUsers(Object item) {
        if (!(item instanceof JSONObject)) {
            return;
        }
        JSONObject licence = (JSONObject) item;
        licence.remove("regUsers");
        Object content = licence.get("content");
        if (content instanceof JSONObject) {
            ((JSONObject) content).remove("regUsers");
        }
    }

    /**
     * The user property that identifies a person across accounts (setting
     * license.unique.characteristic: phone, email or username; default phone). "field" is the
     * column alias (fphone, femail, fusername), "fieldNum" the user property.
     */
    public static Map<String, String> getUniqueCharacteristic() {
        String fieldNum = System.getProperty("license.unique.characteristic", "phone");
        if (!"email".equals(fieldNum) && !"username".equals(fieldNum)) {
            fieldNum = "phone";
        }
        Map<String, String> result = new HashMap<>(2);
        result.put("field", "f" + fieldNum);
        result.put("fieldNum", fieldNum);
        return result;
    }

    /**
     * Most objects saved through the ORM in one call.
     */
    public static int getOrmMaxObjectsCount() {
        return ORM_MAX_OBJECTS_COUNT;
    }

    /**
     * The same day at 00:00:00.000; null stays null.
     */
    public static Date getDateStartTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The same day at 23:59:59 (milliseconds 0); null stays null.
     */
    public static Date getDateEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Calendar days from one date to the other: 0 on the same day, negative when to lies before from.
     */
    public static int differentDays(Date from, Date to) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    private static LocalDate toLocalDate(Date date) {
        // getTime also works for java.sql.Date, whose toInstant throws.
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * True when target lies in [begin, end]; a null bound is open, a null target is not valid.
     */
    public static boolean validDate(Date begin, Date end, Date target) {
        if (target == null) {
            return false;
        }
        if (begin != null && target.before(begin)) {
            return false;
        }
        return end == null || !target.after(end);
    }

    /**
     * True when dotted version a is later than b ("7.0" against "6.5.1"). Numeric parts compare
     * as numbers, other parts as text; missing parts count as 0. A null a is never later.
     */
    public static boolean compareVersion(String a, String b) {
        if (a == null) {
            return false;
        }
        if (b == null) {
            return true;
        }
        String[] partsA = a.trim().split("\\.");
        String[] partsB = b.trim().split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            String partA = i < partsA.length ? partsA[i] : "0";
            String partB = i < partsB.length ? partsB[i] : "0";
            int result;
            if (partA.matches("\\d+") && partB.matches("\\d+")) {
                result = new BigInteger(partA).compareTo(new BigInteger(partB));
            } else {
                result = partA.compareTo(partB);
            }
            if (result != 0) {
                return result > 0;
            }
        }
        return false;
    }

    /**
     * Token for the licence API of another data centre: the host's sign-in to that account.
     */
    public static String getAccessToken4LicApi(String contextPath, String tenantId, String accountId) {
        return ApiSignIn.signIn(contextPath, tenantId, accountId);
    }
}
