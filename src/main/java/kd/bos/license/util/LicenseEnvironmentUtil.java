/*
 * Resolves the current tenant's license environment (mode type, temporary-license flag, watermark
 * flag, scene type, deployment status) through three tiers: a per-request ThreadCache entry, a
 * node-local cache, and a shared Redis hash. getLicEnvironmentalInfo compares a version string
 * stored in both the local cache and Redis to decide which tier to trust. replaceLocalCache copies
 * Redis into the local cache. reloadRedisCache rebuilds Redis from the newest encrypted
 * lic_snapshot row. Both writers run under per-account distributed locks and recheck versions
 * after locking.
 */
package kd.bos.license.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.LocalCache.LicEnvironLocalCache;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.bean.LicEnvironmentalInfo;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.config.AESUtil;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * @Description:获取许可相关信息，取自缓存及本地缓存
 * 
 */
public class LicenseEnvironmentUtil {

	
	private static Log logger = LogFactory.getLog(LicenseEnvironmentUtil.class);
	
	/**
	 * Field names of the Redis hash; replaceLocalCache reads the same keys that reloadRedisCache
	 * writes.
	 */
	private static final String MODE_TYPE_K = "ModeType";
	
	private static final String TEM_LIC_K = "isTemLic";
	
	private static final String SHOW_WATER_MARK_K = "isShowWaterMark";
	
	private static final String SCENE_TYPE_K = "sceneType";
	
	private static final String DEPLOYMENT_STATUS_K = "deploymentStatus";
	
	private static final String VERSION = "version";
	
	private static final String ENTITY_SNAPSHOT = "lic_snapshot";


	/**
	 * Five worker threads, used here only to refresh Redis in the background when Redis is empty
	 * but a stale local copy can still be served.
	 */
	private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("LIC_ENV_POOL",5);

	/**
	 * 获取授权分类
	 * @return 授权分类，无环境信息时为3
	 */
	public static String getModeType() {
		LicEnvironmentalInfo licEnvironmentalInfo = getLicEnvironmentalInfoFromThreadCache();
		// "3" is also the default mode type in reloadRedisCache when no product tag matches.
		return null == licEnvironmentalInfo ? "3" : licEnvironmentalInfo.getModeType();
	}
	
	/**
	 * 是否临时授权
	 * @return 是否临时授权，无环境信息时为false
	 */
	public static boolean isTemLic() {
		LicEnvironmentalInfo licEnvironmentalInfo = getLicEnvironmentalInfoFromThreadCache();
		return null == licEnvironmentalInfo ? false : licEnvironmentalInfo.isTemLic();
	}
	
	/**
	 * 是否显示水印
	 * @return 是否显示水印，无环境信息时为false
	 */
	public static boolean isShowWaterMark() {
		LicEnvironmentalInfo licEnvironmentalInfo = getLicEnvironmentalInfoFromThreadCache();
		return null == licEnvironmentalInfo ? false : licEnvironmentalInfo.isShowWaterMark();
	}

	/**
	 * 获取场景类型
	 * @return 场景类型，无环境信息时为空串
	 */
	public static String getSceneType() {
		LicEnvironmentalInfo licEnvironmentalInfo = getLicEnvironmentalInfoFromThreadCache();
		return null == licEnvironmentalInfo ? "" : licEnvironmentalInfo.getSceneType();
	}

	/**
	 * 放在ThreadCache中作为本次请求内的缓存
	 * @return LicEnvironment 封装对象
	 */
	private static LicEnvironmentalInfo getLicEnvironmentalInfoFromThreadCache() {
		RequestContext rc = RequestContext.get();
		// The account id is part of the key, so each tenant gets its own entry within one request;
		// reloadRedisCache builds the same key and writes to it.
		final String key = String.format("%s%s", "LicenseEnvironmentUtil#getLicEnvironmentalInfoFromThreadCache_", rc.getAccountId());
		return (LicEnvironmentalInfo) ThreadCache.get(key, () -> getLicEnvironmentalInfo());
	}


	/**
	 * 比较Redis与LocalCache中的版本号，从LocalCache、Redis或快照中获取环境信息
	 * @return LicEnvironment 封装
	 */
	private static LicEnvironmentalInfo getLicEnvironmentalInfo() {
		// Equal versions mean the local copy was built from the current Redis contents. Two nulls
		// also count as equal, for example on a fresh node with an empty Redis.
		String versionFromRedisCache = getVersionFromRedisCache();
		String verisonFromLocalCache = getVerisonFromLocalCache();
		logger.debug("LicenseEnvironmentUtil#getLicEnvironmentalInfo:versionFromRedisCache={},verisonFromLocalCache={}",versionFromRedisCache,verisonFromLocalCache);
		if (StringUtils.equals(versionFromRedisCache, verisonFromLocalCache)) {
			LicEnvironmentalInfo environmentFromLocalCache = getEnvironmentFromLocalCache();
			logger.debug("LicenseEnvironmentUtil#getLicEnvironmentalInfo:environmentFromLocalCache={}",environmentFromLocalCache);
			if (null == environmentFromLocalCache) {
				// LocalCache为空时从Redis获取，Redis也为空则重新加载
				Map<String, String> environmentFromRedisCache = getEnvironmentFromRedisCache();
				logger.debug("LicenseEnvironmentUtil#getLicEnvironmentalInfo:environmentFromRedisCache={}",environmentFromRedisCache);
				// Neither tier has data, so rebuild synchronously from the snapshot table.
				if (CollectionUtils.isEmpty(environmentFromRedisCache)){
					return reloadRedisCache(null);
				}
				//Redis 缓存存在，替换到localCache
				return replaceLocalCache(environmentFromRedisCache);
			}
			return environmentFromLocalCache;
		} else {
			// Versions differ, so Redis is treated as the newer source whenever it has data.
			Map<String, String> environmentFromRedisCache = getEnvironmentFromRedisCache();
			logger.debug("LicenseEnvironmentUtil#getLicEnvironmentalInfo:environmentFromRedisCache={}",environmentFromRedisCache);
			if (CollectionUtils.isEmpty(environmentFromRedisCache)) {
				LicEnvironmentalInfo environmentFromLocalCache = getEnvironmentFromLocalCache();
				logger.debug("LicenseEnvironmentUtil#getLicEnvironmentalInfo:environmentFromLocalCache={}",environmentFromLocalCache);
				if (null == environmentFromLocalCache) {
					return reloadRedisCache(null);
				}
				// Redis is empty but a local copy exists: serve the local copy now and let a pool
				// thread repopulate Redis with the caller's RequestContext.
				THREAD_POOL.submit(reloadRedisCacheTask(), RequestContext.get());
				return environmentFromLocalCache;
			} else {
				return replaceLocalCache(environmentFromRedisCache);
			}
		}
	}

	/**
	 * 异步刷新Redis缓存的任务
	 * @return Callable<Map<String, Object>>
	 */
	private static Callable<Map<String, Object>> reloadRedisCacheTask() {
		return () -> {
			// Passing null makes reloadRedisCache read the snapshot table itself. The Callable
			// result is unused, hence null.
			reloadRedisCache(null);
			return null;
		};
	}

	/**
	 * 用Redis缓存中的环境信息替换LocalCache
	 * @param environmentFromRedisCache Redis中的环境信息
	 * @return LicEnvironmentalInfo
	 */
	private static LicEnvironmentalInfo replaceLocalCache(Map<String, String> environmentFromRedisCache) {
		logger.info("LicenseEnvironmentUtil#replaceLocalCache:environmentFromRedisCache={}",environmentFromRedisCache);
		if (CollectionUtils.isEmpty(environmentFromRedisCache)){
			return null;
		}
		LicEnvironmentalInfo licEnvironmentalInfo = new LicEnvironmentalInfo();
		// The lock is per account and released when the try block closes. After waiting, the
		// versions are checked again, so a thread that lost the race returns what the winner
		// stored instead of rebuilding it.
		try (DLock dlock = DLock.createReentrant("replaceLocalCache_Environment" + RequestContext.get().getAccountId())) {
			dlock.lock();
			String versionFromRedisCache = getVersionFromRedisCache();
			if (StringUtils.equals(getVerisonFromLocalCache(), getVersionFromRedisCache())&&!StringUtils.isBlank(versionFromRedisCache)) {
				return getEnvironmentFromLocalCache();
			}
			licEnvironmentalInfo.setModeType(environmentFromRedisCache.get(MODE_TYPE_K));
			licEnvironmentalInfo.setSceneType(environmentFromRedisCache.get(SCENE_TYPE_K));
			// Flags are stored as "1"/"0" strings. A missing or other value reads as false.
			licEnvironmentalInfo.setTemLic(StringUtils.equals(environmentFromRedisCache.get(TEM_LIC_K), "1"));
			licEnvironmentalInfo.setShowWaterMark(StringUtils.equals(environmentFromRedisCache.get(SHOW_WATER_MARK_K), "1"));
			licEnvironmentalInfo.setDeploymentStatus((environmentFromRedisCache.get(DEPLOYMENT_STATUS_K)));
			LicEnvironLocalCache.setLicEnvironmentalInfo(licEnvironmentalInfo);
			String version = environmentFromRedisCache.get(VERSION);
			// Without a version in Redis, a fresh id is generated and written back to Redis so the
			// next comparison finds both sides equal.
			if (null == version) {
				version = DB.genStringId("");
				LicenseCacheMrg.putCache(LicenseCacheMrg.getLicEnvironmentalType(), VERSION, version);
			}
			// Set after the info object, so a reader that sees the new version also finds the
			// matching info.
			LicEnvironLocalCache.setVersion(version);
		}
		return licEnvironmentalInfo;
	}

	/**
	 * 刷新Redis缓存
	 *
	 * @param data 加密的快照数据，为空时从lic_snapshot读取
	 * @return LicEnvironmentalInfo
	 */
	public static LicEnvironmentalInfo reloadRedisCache(String data) {
		LicEnvironmentalInfo environmentalInfo = null;
		// Defaults returned when no snapshot can be read or parsed: not temporary, no watermark,
		// empty scene, mode "3".
		boolean isTemporaryLicense = false, isShowWaterMark = false;
		String sceneType = "";
		String modeType = "3";
		String deploymentStatus;
		deploymentStatus = LicenseServiceHelper.getPubTenantType();
		logger.debug("LicenseEnvironmentUtil#reloadRedisCache:data={},deploymentStatus={}",data,deploymentStatus);
		LicEnvironmentalInfo licEnvironmentalInfo = new LicEnvironmentalInfo(isTemporaryLicense, isShowWaterMark, sceneType, modeType, deploymentStatus);

		// Serialises rebuilds per account across nodes.
		try (DLock dlock = DLock.createReentrant("reloadenvironMentRedisCache" + RequestContext.get().getAccountId())) {
			dlock.lock();
			String versionFromRedisCache = getVersionFromRedisCache();
			boolean isBlankData = StringUtils.isBlank(data);
			// On the read path (blank data), a version already present means another caller
			// rebuilt Redis while this one waited, so the local copy is returned without rereading
			// snapshots. This return leaves the method directly and may yield null if the local
			// cache is empty. A non-blank data argument always forces a rebuild.
			if (!StringUtils.isBlank(versionFromRedisCache) && isBlankData) {
				return getEnvironmentFromLocalCache();
			}
			if (isBlankData) {
				DynamicObjectCollection snapshotDoc = QueryServiceHelper.query(ENTITY_SNAPSHOT, "data, snapshottype", null);
				// With no snapshot rows, a license download is attempted first. If it fails, it
				// throws, and the outer catch turns that into the default result.
				if (null == snapshotDoc || snapshotDoc.isEmpty()) {
					LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
					downloadAndUpdateLic(true, licenseSyncLog);
					snapshotDoc = QueryServiceHelper.query(ENTITY_SNAPSHOT, "data, snapshottype", null);
				}
				// Ascending by numeric snapshottype, so the last row has the highest type. For
				// types 1 and 2, data comes from the type-2 row. A non-numeric type throws into
				// the outer catch.
				snapshotDoc.sort((o1, o2) -> {
					int type1 = Integer.parseInt(o1.getString("snapshottype"));
					int type2 = Integer.parseInt(o2.getString("snapshottype"));
					return type1 - type2;
				});
				data = snapshotDoc.get(snapshotDoc.size() - 1).getString("data");
			}
			String snapshotStr = AESUtil.decrypt(data);
			LicenseGeneralSnapshot snapshot = null;
			logger.debug("LicenseEnvironmentUtil#reloadRedisCache:snapshotStr={}",snapshotStr);
			// If the platform JSON deserializer fails, fastjson is tried on the same string.
			try {
				snapshot = SerializationUtils.fromJsonString(snapshotStr, LicenseGeneralSnapshot.class);
			} catch (Exception e) {
				snapshot = JSON.parseObject(snapshotStr, LicenseGeneralSnapshot.class);
			}
			if (null == snapshot) {
				throw new KDException("LicEnvironmentUtil.reloadRedisCache：LicenseSnapshots is Empty.");
			}
			licEnvironmentalInfo.setTemLic(snapshot.isTempLic());
			licEnvironmentalInfo.setShowWaterMark(snapshot.isShowWaterMark());

			sceneType = StringUtils.isBlank(snapshot.getSceneType()) && isTemporaryLicense ? "TEMP" : snapshot.getSceneType();
			licEnvironmentalInfo.setSceneType(sceneType);
			List<LicenseSnapshot> licenseSnapshots = snapshot.getLicenseSnapshots();
			// No per-product snapshots: the mode type keeps its default "3", and the hash is
			// written including deployment status and a fresh version.
			if (licenseSnapshots == null || licenseSnapshots.isEmpty()) {
				Map<String, String> envirment = new HashMap<>(5);
				envirment.put(TEM_LIC_K, licEnvironmentalInfo.isTemLic() ? "1" : "0");
				envirment.put(MODE_TYPE_K, licEnvironmentalInfo.getModeType());
				envirment.put(SHOW_WATER_MARK_K, licEnvironmentalInfo.isShowWaterMark() ? "1" : "0");
				envirment.put(SCENE_TYPE_K, licEnvironmentalInfo.getSceneType() == null ? "" : sceneType);
				envirment.put(DEPLOYMENT_STATUS_K, licEnvironmentalInfo.getDeploymentStatus());
				// Every rebuild gets a new version id. Nodes whose local version differs will then
				// reload from Redis on their next read.
				envirment.put(VERSION, DB.genStringId(""));
				LicenseCacheMrg.putCache(LicenseCacheMrg.getLicEnvironmentalType(), envirment);
				environmentalInfo = licEnvironmentalInfo;
			} else {
				Map<String, String> licIsvprodMap = new HashMap<>(16);
				// Maps product id to product tag, so each licensed product can be matched below.
				Map<Object, DynamicObject> licIsvprod = BusinessDataServiceHelper.loadFromCache("lic_isvprod", "id,producttag", null);
				if (null != licIsvprod && !licIsvprod.isEmpty()) {
					for (DynamicObject dynamicObject : licIsvprod.values()) {
						licIsvprodMap.put(dynamicObject.getString("id"), dynamicObject.getString("producttag"));
					}
				}
				// Only the recognised tags change modeType, and a later match overwrites an
				// earlier one. For example, snapshots tagged "SBOM-2022-1005" and then
				// "PN-05-2023-0310" end with "4". With no match the mode stays "3".
				for (LicenseSnapshot licenseSnapshot : licenseSnapshots) {
					String prodid = licenseSnapshot.getProdid();
					String productTag = licIsvprodMap.get(prodid);
					if ("SBOM-2022-1005".equals(productTag)) {
						// 星空旗舰版设置为2
						modeType = "2";
						logger.info("星空旗舰版。");
					} else if ("PN-05-2021-0006".equals(productTag)|| "PN-05-2023-0310".equals(productTag)) {
						// 新版星空旗舰版设置为4
						modeType = "4";
						logger.info("新版星空旗舰版。");
					}
					else {
						continue;
					}
				}
				licEnvironmentalInfo.setModeType(modeType);
				logger.debug("LicenseEnvironmentUtil#reloadRedisCache:modeType={}",modeType);
				Map<String, String> envirment = new HashMap<>(5);
				envirment.put(TEM_LIC_K, licEnvironmentalInfo.isTemLic() ? "1" : "0");
				envirment.put(SHOW_WATER_MARK_K, licEnvironmentalInfo.isShowWaterMark() ? "1" : "0");
				envirment.put(SCENE_TYPE_K, licEnvironmentalInfo.getSceneType() == null ? "" : sceneType);
				envirment.put(MODE_TYPE_K, licEnvironmentalInfo.getModeType());
				// As above, a fresh version marks the hash as new for every node's local cache.
				envirment.put(VERSION, DB.genStringId(""));
				LicenseCacheMrg.putCache(LicenseCacheMrg.getLicEnvironmentalType(), envirment);
			}
		} catch (Exception e) {
			logger.error("LicEnvironmentalInfo.reloadRedisCache get license failed.", e);
		}
		// Reached by the second branch, or after a caught failure. The result is also stored as
		// this request's ThreadCache entry, so the rest of the request sees it without another
		// lookup.
		if (null == environmentalInfo) {
			RequestContext rc = RequestContext.get();
			final String key = String.format("%s%s", "LicenseEnvironmentUtil#getLicEnvironmentalInfoFromThreadCache_", rc.getAccountId());
			ThreadCache.put(key, licEnvironmentalInfo);
			environmentalInfo = licEnvironmentalInfo;
		}
		return environmentalInfo;
	}

	/**
	 * lic_snapshot为空时下载并更新许可
	 * @param isHighAvailabilityMode 是否高可用模式
	 * @param licenseSyncLog 更新许可日志
	 */
	private static void downloadAndUpdateLic(boolean isHighAvailabilityMode , LicenseSyncLog licenseSyncLog) {
		UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
		boolean updateLicenseResult = false;
		try {
			// The first argument is fixed to true. The caller's flag is passed as the last
			// argument.
			updateLicenseResult = updateLicGroupUser.downloadAndUpdateLicUser(true,
					licenseSyncLog, isHighAvailabilityMode);
		} catch (Exception e) {
			logger.error("更新许可异常", e);
		}
		if (null != licenseSyncLog) {
			// Set whether or not the download succeeded.
			licenseSyncLog.setOperator(-10000L);
		}
		// A thrown exception above leaves the result false, so it also ends here.
		if (!updateLicenseResult) {
			logger.error("更新许可异常");
			throw new KDBizException(ResManager.loadKDString("更新许可异常", "LicenseCache_0", "bos-license-business",
					new Object[0]));
		}
	}

	/**
	 * 获取Redis中的版本号
	 * @return Redis中许可环境信息的版本号
	 */
	private static String getVersionFromRedisCache() {
		// Reads the single version field of the environment hash.
		return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicEnvironmentalType(), VERSION);
	}

	/**
	 * 获取Redis中的环境信息
	 * @return Redis Map<String, String>
	 *
	 */
	private static Map<String, String> getEnvironmentFromRedisCache() {
		// Returns the whole hash. Emptiness is checked with CollectionUtils.isEmpty by callers.
		return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicEnvironmentalType());
	}

	/**
	 * 获取LocalCache中的版本号
	 * @return LocalCache中许可环境信息的版本号
	 */
	private static String getVerisonFromLocalCache() {
		// The node-local counterpart of the Redis version; replaceLocalCache sets it.
		return LicEnvironLocalCache.getVersion();
	}

	/**
	 * 获取LocalCache中的环境信息
	 * @return LicEnvironmentalInfo
	 */
	private static LicEnvironmentalInfo getEnvironmentFromLocalCache() {
		// Null on a node where replaceLocalCache has not yet stored anything.
		return LicEnvironLocalCache.getLicEnvironmentalInfo();
	}
}
