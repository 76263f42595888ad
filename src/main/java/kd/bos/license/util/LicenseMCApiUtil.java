package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

/**
 * Calls the management center (setting mc.server.url), the only source of the licence.
 */
public class LicenseMCApiUtil {

    private static final Log logger = LogFactory.getLog(LicenseMCApiUtil.class);

    private static final int CONNECTION_TIME = 300000;

    private static final int READ_TIME = 500000;

    /**
     * Asks the management center for the tenant's licence and returns its raw answer.
     */
    public static String getLicFileFromMc() {
        return postTenant(UpdateLicGroupUser.GETLIC);
    }

    /**
     * Asks the management center to refresh the tenant's licence and returns its raw answer.
     */
    public static String notifyMcUpdateLicFile() {
        return postTenant(UpdateLicGroupUser.UPDATELIC);
    }

    /**
     * The JSON answer as a map; null for an empty answer. Text that is not JSON throws.
     */
    public static Map<String, Object> JsonToMap(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json);
    }

    private static String postTenant(String path) {
        Map<String, String> body = new HashMap<>(1);
        body.put("tenantId", RequestContext.get().getTenantId());
        Map<String, String> headers = new HashMap<>(1);
        headers.put("Content-Type", "application/json;charset=utf-8");
        String url = System.getProperty("mc.server.url") + path;
        logger.info("LicenseMCApiUtil.postTenant: " + url);
        return HttpClientUtils.postjson(url, headers, JSON.toJSONString(body), CONNECTION_TIME, READ_TIME);
    }
}
