/*
 * Stand-in for the host platform's gray black-list service (stubs/: not the real host). The black
 * lists live in this process only, keyed by kind, number and product.
 */
package kd.bos.servicehelper.runmode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.devportal.grayblacklist.bean.GrayAppBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayCloudBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayEntityBLInfo;

public class GrayBlackListServiceHelper {

    private static final Map<String, Object> BLACK_LISTS = new ConcurrentHashMap<>();

    public static Map<String, Object> saveCloudBlackList(List<GrayCloudBLInfo> infos) {
        infos.forEach(info -> BLACK_LISTS.put(key(info), info));
        return success();
    }

    public static Map<String, Object> saveAppBlackList(List<GrayAppBLInfo> infos) {
        infos.forEach(info -> BLACK_LISTS.put(key(info), info));
        return success();
    }

    public static Map<String, Object> saveEntityBlackList(List<GrayEntityBLInfo> infos) {
        infos.forEach(info -> BLACK_LISTS.put(key(info), info));
        return success();
    }

    public static Map<String, Object> deleteCloudBlackList(List<GrayCloudBLInfo> infos) {
        infos.forEach(info -> BLACK_LISTS.remove(key(info)));
        return success();
    }

    public static Map<String, Object> deleteAppBlackList(List<GrayAppBLInfo> infos) {
        infos.forEach(info -> BLACK_LISTS.remove(key(info)));
        return success();
    }

    public static Map<String, Object> deleteEntityBlackList(List<GrayEntityBLInfo> infos) {
        infos.forEach(info -> BLACK_LISTS.remove(key(info)));
        return success();
    }

    private static String key(GrayCloudBLInfo info) {
        return "cloud/" + info.getCloudNumber() + "/" + info.getProduct();
    }

    private static String key(GrayAppBLInfo info) {
        return "app/" + info.getAppNumber() + "/" + info.getProduct();
    }

    private static String key(GrayEntityBLInfo info) {
        return "entity/" + info.getEntityNumber() + "/" + info.getProduct();
    }

    private static Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>(1);
        result.put("success", true);
        return result;
    }
}
