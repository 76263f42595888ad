/*
 * Stand-in for the host platform's signing service (stubs/: not the real host). A signature is
 * the SHA-256 hex of the digest text: deterministic, with no key.
 */
package kd.bos.servicehelper.permission;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class PermissionServiceHelper {

    public static JSONObject generateSignature(Map<String, String> digests, String tenantId, String accountId) {
        return sign(digests);
    }

    public static JSONObject generateSignature(Map<String, String> digests, long schemeId) {
        return sign(digests);
    }

    public static JSONObject generateSignature(Map<String, String> digests, String schemeNumber) {
        return sign(digests);
    }

    /** {"success":true,"data":{key: signature}} for every digest, the empty one included. */
    private static JSONObject sign(Map<String, String> digests) {
        JSONObject data = new JSONObject();
        for (Map.Entry<String, String> entry : digests.entrySet()) {
            String digest = entry.getValue() == null ? "" : entry.getValue();
            data.put(entry.getKey(), sha256Hex(digest));
        }
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    private static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
