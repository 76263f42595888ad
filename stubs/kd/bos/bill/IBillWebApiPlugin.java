/*
 * Stand-in for the host platform's web API plug-in type (stubs/: not the real host).
 */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/** A custom web API: the host calls doCustomService with the request parameters. */
public interface IBillWebApiPlugin {

    ApiResult doCustomService(Map<String, Object> params);
}
