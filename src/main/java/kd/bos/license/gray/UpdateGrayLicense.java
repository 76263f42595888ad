package kd.bos.license.gray;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

public class UpdateGrayLicense {
    private static final Log logger = LogFactory.getLog(UpdateGrayLicense.class);

    private static final String GETGRAYLIC = "/kapi/app/mc/getgraylicensebytenantid";

    /**
     * Asks the management center for the tenant's gray licence (tenantId null = current tenant).
     * The management center of this build refuses every licence request, so the result is always
     * {"success":"false","message": the server's description or the error}; no licence data is
     * produced and no cache is filled. reloadCache is true when called from the cache reload.
     */
    public Map<String, String> downloadAndUpdateGrayLicense(String tenantId, boolean reloadCache) {
        Map<String, String> result = new HashMap<>(2);
        result.put("success", "false");
        try {
            Map<String, String> body = new HashMap<>(1);
            body.put("tenantId", tenantId == null ? RequestContext.get().getTenantId() : tenantId);
            Map<String, String> header = new HashMap<>(1);
            header.put("Content-Type", "application/json");
            String response = HttpClientUtils.postjson(System.getProperty("mc.server.url") + GETGRAYLIC, header,
                    JSONObject.toJSONString(body), 300000, 500000);
            JSONObject reply = response == null || response.isEmpty() ? null : JSONObject.parseObject(response);
            String description = reply == null ? null : reply.getString("description");
            result.put("message", description == null ? "The management center gave no gray licence." : description);
        } catch (Exception e) {
            logger.error("UpdateGrayLicense.downloadAndUpdateGrayLicense error.", e);
            result.put("message", String.valueOf(e.getMessage()));
        }
        return result;
    }
}
