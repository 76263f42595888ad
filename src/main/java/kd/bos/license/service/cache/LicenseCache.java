/*
 * Serves license-control data from a shared cache managed by LicenseCacheMrg, and rebuilds a cache
 * section from database tables, license metadata or runtime utilities when it is found empty. Read
 * methods consult cached control lists, group and module runtime info, and per-group user bitmaps.
 * Reload methods query the sources, replace a whole section (most add a DATA_LOADED marker entry)
 * and return the fresh value. Circuit-breaker flags, memoised per thread, make some reads return
 * empty results after a failed rebuild. Distributed locks guard the lazy rebuilds with a second
 * check under the lock, and in high-availability mode a page-bound read/write flag protocol keeps
 * license updates apart from pages that hold read locks.
 */
package kd.bos.license.service.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.LicenseUpdateService;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.bean.LicModuleRuntime;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.bean.LicenseGroupInfo;
import kd.bos.license.bean.LicenseGroupType;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.RangeDate;
import kd.bos.license.bean.UserIndex;
import kd.bos.license.config.AESUtil;
import kd.bos.license.config.AppBizObjGroupCollection;
import kd.bos.license.config.AppBizObjGroupInfo;
import kd.bos.license.config.LicenseConfig;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.pojo.LicGroupCtrlDB;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.license.util.LicModuleRuntimeUtil;
import kd.bos.license.util.LicenseConfigUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseEnvironmentUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseMCApiUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserIndexUtil;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.roaringbitmap.RoaringBitmap;

public class LicenseCache {
	private static Log logger = LogFactory.getLog(LicenseCache.class);

	/**
	 * Public entity names; LIC_GROUP is loaded by getAllGroup and LIC_ISV_PROD is queried by
	 * getAllISVProd.
	 */
	public static final String LIC_GROUP = "lic_group";
	public static final String LIC_CTRL_GROUP = "lic_licensegroupctrl";
	public static final String USER_LIC_GROUP = "lic_userlicensegroup";
	public static final String LIC_ISV_PROD = "lic_isvprod";
	
	/**
	 * Private entity names; ENTITY_SNAPSHOT feeds reloadTemporaryLicenseCache, and LIC_MODULE is
	 * read by getAllModulesFromDB and written by getModule when a module number is new.
	 */
	private static final String ENTITY_USER_TIAL = "lic_userlicgroup_trial";
	private static final String ENTITY_USER = "lic_userlicensegroup";
	private static final String ENTITY_SNAPSHOT = "lic_snapshot";
	private static final String LIC_MODULE = "lic_module";
	/**
	 * A license content whose regUsers field equals this value is treated as temporary by
	 * reloadTemporaryLicenseCache.
	 */
	private static final String MCTEMPORARYLICENSE = "MCTEMPORARYLICENSE";
	
	// 这些租户始终按数量控制
	private static final List<String> ignoreTenantIds = Arrays.asList("asiasymbol",
			"bigdata",
			"cqswhyfls",
			"dxgt",
			"hexie",
			"hlsjy",
			"hnxtkg",
			"jlsgroup",
			"joru",
			"kangyu",
			"lockin",
			"luenmei",
			"luenmeilz",
			"sxjhjt",
			"sxlqjt",
			"tgjt",
			"tjjzzb",
			"yaduo",
			"yidatf",
			"zycangqiong");


	/**
	 * Every member is static and no instance state exists.
	 */
	public LicenseCache() {
	}

	/**
	 * Returns every license group as a map with id, number and name. If the group cache section
	 * has entries, each cached JSON value is parsed back into a map. Otherwise all lic_group
	 * records are loaded, returned, and written to the cache keyed by number, so that the next
	 * call takes the cache path.
	 */
	public static List<Map<String,Object>> getAllGroup() {
		List<Map<String,Object>> allGroup = new ArrayList<Map<String,Object>>();
		String type = LicenseCacheMrg.getType4Group();
		Map<String, String> allGroupMap = LicenseCacheMrg.getCache(type);
		// An empty section counts as not loaded, and no DATA_LOADED marker is written here. A
		// tenant with no groups therefore reaches the database on every call.
		if (allGroupMap != null && allGroupMap.size() > 0) {
			Map<String,Object> groupMap = null;
			for(String value: allGroupMap.values()) {
				groupMap = SerializationUtils.fromJsonString(value, Map.class);
				allGroup.add(groupMap);
			}
		} else {		
			DynamicObject[] groups = BusinessDataServiceHelper.load(LIC_GROUP, "id, number, name", null);
			Map<String,Object> groupMap = null;
			String groupStr = null;
			for (DynamicObject group : groups) {
				groupMap = new HashMap<>();
				groupMap.put("id", group.getPkValue());
				groupMap.put("number", group.getString("number"));
				groupMap.put("name", group.getString("name"));
				allGroup.add(groupMap);	
				groupStr = SerializationUtils.toJsonString(groupMap);
				// Keyed by number, so two groups with the same number overwrite each other in the
				// cache, while both still appear in this call's result.
				LicenseCacheMrg.putCache(type, group.getString("number"), groupStr);
			}
		}	
		return allGroup;
	}
	


	
	/**
	 * Returns one group id taken from getGroups, or 0 when there is none. When there are several
	 * groups, the pick follows HashSet iteration order, which is not tied to the order of the ids.
	 */
	@Deprecated
	public static Long getGroupID(String bizAppID, String bizObjID) {
		Set<Long> groups = LicenseCache.getGroups(bizAppID, bizObjID);
		if(groups == null || groups.isEmpty()){
			return 0L;
		}
		return new ArrayList<Long>(groups).get(0);
	}
	/**
	 * 先获取当前缓存中对应的授权分组,如果为空并且当前为2.0-4.0版本且应用不在当前控制清单中,则获取最新缓存中的授权分组
	 */
	@Deprecated
	public static Set<Long> getGroups(String bizAppID, String bizObjID) {
	    // The key is the plain concatenation of app id and object id, built the same way as the
	    // appId+bizObjId keys that updateLicCtrlListCache writes.
	    String key = bizAppID + bizObjID;
		// 是否是2.0-4.0版本
		String productVersion = LicenseServiceHelper.getProductVersion();
		// The version list is written out here, whereas getLicenseGroupCtrl checks
		// LicenseDefauleDataUtil.OLD_LIC_VERSION_SET.
		boolean isPreviousLicense = "2.0".equals(productVersion) || "3.0".equals(productVersion)
				|| "4.0".equals(productVersion);
		// 先从当前缓存中获取
		String groupIdStr = LicenseConfigUtil.getCurrLicenseConfig(key);
		// The fallback to the latest configuration applies only to old versions, and only when the
		// app has no entry in the current app configuration. An app that is controlled now but has
		// no key for this object gets no groups.
		if (isPreviousLicense && StringUtils.isEmpty(groupIdStr)) {
			// 如果当前版本为2.0-4.0并且当前缓存不存在时,获取准备更新的版本再获取
			String appGroupStr = checkAppInLicenseCtrl(bizAppID);
			if (StringUtils.isBlank(appGroupStr)) {
				groupIdStr = LicenseConfigUtil.getLatestLicenseConfig(key);
			}
		}
		if (StringUtils.isEmpty(groupIdStr)) {
			logger.info("key : " + key + " group cache is null");
			return new HashSet<>(0);
		}
		Set<Long> result = new HashSet<>(2);
		// Entries look like groupId_module and are joined by semicolons; only the text before the
		// first underscore is parsed. Example: "101_GL;102_AP" gives {101, 102}. A non-numeric id
		// throws NumberFormatException.
		String[] groupIds = groupIdStr.split(";");
		for(String groupId : groupIds){
			String[] arr = groupId.split("_");
			result.add(Long.parseLong(arr[0]));
		}
		return result;
	}

	/**
	 * True when any non-blank value is stored under the bitmap-update cache type. The value is
	 * read from the shared cache on every call, with no per-thread memo.
	 */
	public static boolean isUpdateLicByBitMap() {
		return !StringUtils.isBlank(LicenseCacheMrg.getCache(LicenseCacheMrg.getUpdateLicByBitMapType()));
	}

	/**
	 * 根据业务领域和具体业务类型获取授权管控信息
	 * @param bizAppID
	 * @param bizObjID
	 * @return
	 */
	public static LicenseGroupCtrl getLicenseGroupCtrl(String bizAppID, String bizObjID) {
		// The result starts empty and is returned unchanged when no configuration string exists,
		// so callers always receive empty sets rather than null.
		LicenseGroupCtrl licenseGroupCtrl = new LicenseGroupCtrl();
		String key = bizAppID + bizObjID;
		boolean isLatest = false;
		String productVersion = LicenseServiceHelper.getProductVersion();
		boolean isPreviousLicense = LicenseDefauleDataUtil.OLD_LIC_VERSION_SET.contains(productVersion);
		String groupIdModuleStr = LicenseConfigUtil.getCurrLicenseConfig(key);
		if (isPreviousLicense && StringUtils.isEmpty(groupIdModuleStr)) {
			// 如果当前版本为2.0-4.0并且当前缓存不存在时,获取准备更新的版本再获取
			String appGroupStr = checkAppInLicenseCtrl(bizAppID);
			if (StringUtils.isBlank(appGroupStr)) {
				groupIdModuleStr = LicenseConfigUtil.getLatestLicenseConfig(key);
				// isLatest records which source supplied the string, so the parsed groups go into
				// the latest-version set instead of the current-version set.
				isLatest = true;
			}
		}
		if (StringUtils.isEmpty(groupIdModuleStr)) {
			return licenseGroupCtrl;
		}
		String[] groupIdModules = groupIdModuleStr.split(";");
		String groupId = null;
		String module = null;
		for(String groupIdModule : groupIdModules){
			module = null;
			// The entry is split at the first underscore only: "101_GL" gives group 101 and module
			// GL, and a bare "101" gives group 101 with no module.
			if(groupIdModule != null && groupIdModule.contains("_")) {
				groupId = groupIdModule.substring(0, groupIdModule.indexOf("_"));
				module = groupIdModule.substring(groupIdModule.indexOf("_") + 1);
			}else {
				groupId = groupIdModule;
			}
			if(isLatest) {
				if (groupId != null) {
					licenseGroupCtrl.getLatestVersionGroups().add(Long.parseLong(groupId));
				}
			}else {
				if (groupId != null) {
					licenseGroupCtrl.getCurVersionGroups().add(Long.parseLong(groupId));
				}
			}
			if (StringUtils.isNotEmpty(module)) {
				licenseGroupCtrl.getModules().add(module);
			}
		}
		
		return licenseGroupCtrl;
	}
	
	/**
	 * Any non-blank cached value means the breaker is open. The answer is memoised per thread
	 * under a key made from the type and the account id, so the shared cache is read once per type
	 * per thread until clearCircuitBreaker removes the memo. A flag set elsewhere after that first
	 * read is not seen by this thread. Types used in this class are "ctrl", "bitMap" and "module".
	 */
	public static boolean isCircuitBreaker(String type){
		// 熔断器状态按线程缓存
		String key = String.format("%s%s%s", "LicenseCache#isCircuitBreakerFromThreadCache_", type, RequestContext.get().getAccountId());
		return (Boolean) ThreadCache.get(key, () -> !StringUtils.isBlank(LicenseCacheMrg.getCache(LicenseCacheMrg.getLicenseCircuitBreakerType(),type)));
	}

	/**
	 * Clears the shared flag and the calling thread's memo. Memos already held by other threads
	 * keep their old value.
	 */
	public static void clearCircuitBreaker(String type){
		String key = String.format("%s%s%s", "LicenseCache#isCircuitBreakerFromThreadCache_", type, RequestContext.get().getAccountId());
		ThreadCache.remove(key);
		LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicenseCircuitBreakerType(),type);
	}
	
	/**
	 * Rebuilds the control lists. The current and latest configurations are written to their cache
	 * sections, and then the rows from the current configuration replace the contents of
	 * t_lic_licensegroupctrl. The cache sections are updated before the database, so the caches
	 * hold the new lists even if saving fails.
	 */
	public static void reloadCtrlGroup() {
		
		LicenseConfig licenseConfig=null;
		try {
			 licenseConfig = LicenseConfigHelper.getLicenseConfig();
			// 1. 刷新完成能控清单熔断器
			LicenseCache.clearCircuitBreaker("ctrl");
		} catch (Exception e) {
			// 2. 刷新能控清单失败,重新打开熔断器,并记录异常日志
			AppLogInfo appLogInfo = new AppLogInfo();
			appLogInfo.setBizAppID("83bfebc8000037ac");
			appLogInfo.setBizObjID("lic_license");
			appLogInfo
				.setOpDescription(ResManager.loadKDString("重建许可控制清单缓存失败。", "LicenseCache_3", "bos-license-business"));
			appLogInfo.setOpName(ResManager.loadKDString("重建许可清单", "LicenseCache_4", "bos-license-business"));
			LogServiceHelper.addLog(appLogInfo);
			// Opening the ctrl breaker makes isCircuitBreaker("ctrl") true, which stops
			// getAllControlApps from calling this rebuild again until the breaker is cleared. The
			// exception is then rethrown to the caller.
			LicenseCacheMrg.putCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "ctrl", "DATA_LOADED");
			logger.error("ctrlCircuitBreaker.please check error message and updateLicense.", e);
			throw e;
		}
		
		// This set is shared by both passes. A combination of app, object, group and module
		// already seen in the current configuration is skipped in the latest pass, so the latest
		// sections and list hold only combinations that are not already current.
		Set<String> allLicCtrlSet = new HashSet<String>(16);
		
		AppBizObjGroupCollection appBizObjGroupCollection = licenseConfig.getAppBizObjGroupCol();
		// Only the rows from the current pass are saved. The latest pass is run for its cache
		// writes, and its returned list is discarded.
		List<LicGroupCtrlDB> groupCtrlList=updateLicCtrlListCache(appBizObjGroupCollection,allLicCtrlSet,false);
		
		
		AppBizObjGroupCollection lastestAppBizObjGroupCol = licenseConfig.getLastestAppBizObjGroupCol();
		updateLicCtrlListCache(lastestAppBizObjGroupCol,allLicCtrlSet,true);
		
		logger.info("LicenseConfigUtil.reloadCtrlGroup updateRedisCache.");
		// Runs in a new transaction under a reentrant lock named per account. A caller that fails
		// tryLock returns without saving and leaves the table to the lock holder.
		try(TXHandle h = TX.requiresNew()){
			try(DLock dlock = DLock.createReentrant("LicenseGroupConfig_"+RequestContext.get().getAccountId())){
				if(!dlock.tryLock()){
					logger.debug("存在并发更新控制清单");
					return;
				}
				// With an empty list, the table is left as it is instead of being truncated.
				if(CollectionUtils.isEmpty(groupCtrlList)){
					return ;
				}
				//保存
				String truncateTableSql=" truncate table t_lic_licensegroupctrl ";
				// The table is emptied and then fully rewritten from groupCtrlList.
				DB.execute(DBRoute.basedata, truncateTableSql);
				// One pre-generated id per row, used in list order through index.
				long[] longIds = DB.genLongIds("t_lic_licensegroupctrl", groupCtrlList.size());
				

				List<Object[]> params=new ArrayList<>(200);
				Object[] one=null;
				int index=0;
				for(LicGroupCtrlDB licGroupCtrlDB:groupCtrlList) {
					// Array positions follow the insert column list: id, group, app, object,
					// module.
					one=new Object[5];
					one[0]=longIds[index++];
					one[1]=licGroupCtrlDB.getGroupId();
					one[2]=licGroupCtrlDB.getAppId();
					one[3]=licGroupCtrlDB.getObjId();
					one[4]=licGroupCtrlDB.getModuleId();
					params.add(one);
				}
				DB.executeBatch(DBRoute.basedata, "insert into t_lic_licensegroupctrl (fid,fgroupid,fbizappid,fbizobjectid,fmoduleid) values(?,?,?,?,?)", params);
			}catch(Exception ex) {
				logger.error("保存许可分组到数据库异常", ex);
				// 必须手动回滚事务
				h.markRollback();
			}
		}
	}

	/**
	 * Writes two sections from one configuration. The type section maps appId+bizObjId to
	 * "group_module" entries, and the licenseGroupConfig section maps appId to group ids, both
	 * joined with semicolons. It returns one LicGroupCtrlDB for each new combination. The
	 * isLatestLicCtrl flag chooses between the current and latest section types.
	 */
	private static List<LicGroupCtrlDB> updateLicCtrlListCache(AppBizObjGroupCollection appBizObjGroupCollection, Set<String> allLicCtrlSet,boolean isLatestLicCtrl) {
		String type = isLatestLicCtrl?LicenseCacheMrg.getLatestTypeCtrlGroup():LicenseCacheMrg.getType4CtrlGroup();
		String licenseGroupConfig = isLatestLicCtrl?LicenseCacheMrg.getLatestTypeLicenseGroupConfig():LicenseCacheMrg.getType4LicenseGroupConfig();
		// For an empty configuration, both sections are still replaced with just a DATA_LOADED
		// marker. Readers then see a loaded but empty section instead of triggering another
		// rebuild.
		if (appBizObjGroupCollection == null || appBizObjGroupCollection.isEmpty()) {
			LicenseCacheMrg.clearCache(type);
			LicenseCacheMrg.putCache(type, "DATA_LOADED", "DATA_LOADED");
			LicenseCacheMrg.clearCache(licenseGroupConfig);
			LicenseCacheMrg.putCache(licenseGroupConfig, "DATA_LOADED", "DATA_LOADED");
			
			return Collections.EMPTY_LIST;
		}
		
		List<LicGroupCtrlDB> groupCtrlList=new ArrayList<>(appBizObjGroupCollection.size());
		
		
		Map<String, Set<String>> infoMap = new HashMap<>(16);
		Map<String, Set<String>> configMap = new HashMap<>(16);
		// 获取所有的lic_module数据
		Map<String, DynamicObject> allMmodules = getAllModulesFromDB();	
		// Business app id to app number; getModule uses it when an entry has no module number.
		Map<String, String> bizAppId2Nums = new HashMap<String, String>(1024);
		DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
		if(allBizApps != null && !allBizApps.isEmpty()) {
			for(DynamicObject bizapp : allBizApps) {
				bizAppId2Nums.put(bizapp.getString("id"), bizapp.getString("number"));
			}
		}
		for (AppBizObjGroupInfo appBizObjGroupInfo : appBizObjGroupCollection) {
			String appId = appBizObjGroupInfo.getAppID();
			String bizObjId = appBizObjGroupInfo.getBizObjID();
			String groupId = appBizObjGroupInfo.getGroupID();
			String moduleNumber = appBizObjGroupInfo.getModule();
			
			// May save a new lic_module record as a side effect.
			DynamicObject module = getModule(appId, groupId, moduleNumber, allMmodules, bizAppId2Nums); // 获取lic_module
			// When the configuration gives no module number, the number of the module that was
			// found is used. That module came from the app-number fallback in getModule.
			if (StringUtils.isEmpty(moduleNumber) && module != null) {
				moduleNumber = module.getString("number");
			}

			logger.debug("LicenseCtrl info appId: " + appId + ", bizObjId: " + bizObjId + ", groupId: " + groupId + ", moduleNumber: " + moduleNumber);
			
			// The dedup key is the four parts concatenated without separators. Example: app A1,
			// object O1, group 101 and module GL give "A1O1101GL".
			String licCtrl = String.join("", appId, bizObjId, groupId, moduleNumber);
			if (allLicCtrlSet.contains(licCtrl)) {
				continue;
			}
			// Example: two entries for A1 and O1, with 101/GL and 102/AP, give configMap A1O1 ->
			// {101_GL, 102_AP} and infoMap A1 -> {101, 102}.
			configMap.computeIfAbsent(appId+bizObjId, k -> new HashSet<>(1)).add(groupId+"_"+moduleNumber );
			infoMap.computeIfAbsent(appId, k -> new HashSet<>(1)).add(groupId);
			allLicCtrlSet.add(licCtrl);
			
			LicGroupCtrlDB licGroupCtrlDB=null;
			try {
			 // The group id must parse as a long. A non-numeric id is logged and the row is left
			 // out of the database list, while the cache entries added above are kept. A missing
			 // module is stored as module id 0.
			 licGroupCtrlDB=new LicGroupCtrlDB(appId, bizObjId, Long.valueOf(groupId), (null==module?Long.valueOf(0L):(Long)module.getPkValue()));
			}catch(Exception e) {
				logger.error("LicGroupCtrlDB error. appId: " + appId + ", bizObjId: " + bizObjId + ", groupId: " + groupId);
			}
			if(null!=licGroupCtrlDB) {
				groupCtrlList.add(licGroupCtrlDB);
			}
			
		}
		
		// generateCacheDataByCtrlMap always adds the DATA_LOADED entry, so the section is cleared
		// and rewritten on each call. A newly generated string id is then recorded as the
		// section's version.
		Map<String, String> config = generateCacheDataByCtrlMap(configMap);
		if (!CollectionUtils.isEmpty(config)) {
			LicenseCacheMrg.clearCache(type);
			LicenseCacheMrg.putCache(type, config);
			LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(type), DB.genStringId(""));
		}
		
		Map<String, String> info = generateCacheDataByCtrlMap(infoMap);
		if (!CollectionUtils.isEmpty(info)) {
			LicenseCacheMrg.clearCache(licenseGroupConfig);
			LicenseCacheMrg.putCache(licenseGroupConfig, info);
			LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(licenseGroupConfig), DB.genStringId(""));
		}
		return groupCtrlList;
	}

	/**
	 * Loads every lic_module record with only its number field, keyed by the number upper-cased
	 * under English locale rules so that lookups ignore case. Returns an empty map when there are
	 * no records. Two numbers that differ only in case collapse to whichever is loaded last.
	 */
	private static Map<String, DynamicObject> getAllModulesFromDB() {
		Map<String, DynamicObject> result = new HashMap<>(512);
		
		DynamicObject[] load = BusinessDataServiceHelper.load(LIC_MODULE, "number", null);
		if(load == null || load.length == 0) {
			return result;
		}
		for(DynamicObject module : load) {
			result.put(module.getString("number").toUpperCase(Locale.ENGLISH), module);
		}
		
		return result;
	}
	
	/**
	 * Resolves the module for one entry. It uses moduleNumber, or the number of the app with id
	 * appId when moduleNumber is blank, and looks it up ignoring case. If the module is not found,
	 * it creates and saves one named after the app, or after the number when the app cannot be
	 * found, linked to groupId. Returns null only when neither number is available.
	 */
	private static DynamicObject getModule(String appId, String groupId, String moduleNumber, Map<String, DynamicObject> allModules, Map<String, String> bizAppId2Nums) {
		
		if(StringUtils.isBlank(moduleNumber)) {
			moduleNumber = bizAppId2Nums.get(appId);
			if(!StringUtils.isBlank(moduleNumber)) {
				moduleNumber = moduleNumber.toUpperCase(Locale.ENGLISH);
			}
		}
		
		// 如果没有填应用，则从biz_appid去获取，如果还没有则不插入
		if(StringUtils.isBlank(moduleNumber)) {
			return null;
		}
		
		// A number taken from the app map is already upper-cased, and one from the configuration
		// is upper-cased here, so both match the keys built by getAllModulesFromDB.
		DynamicObject module = allModules.get(moduleNumber.toUpperCase(Locale.ENGLISH));
		if(module == null) {
			LocaleString moduleName = null;
			AppInfo appInfo = null;
			try {
				// App metadata is looked up by the lower-cased number. A lookup failure is logged
				// and then handled like an unknown app.
				appInfo = AppMetadataCache.getAppInfoByNumber(moduleNumber.toLowerCase(Locale.ENGLISH));
			}catch(Exception e){
				logger.error("编码为"+moduleNumber+"的应用找不到", e);
			}
			if(appInfo == null) {
				moduleName = new LocaleString(moduleNumber);
			}else {
				moduleName = appInfo.getName();
			}
			module = BusinessDataServiceHelper.newDynamicObject(LIC_MODULE);
			// The id comes from the global id generator. updateLicCtrlListCache stores this id as
			// the module id of the row.
			module.set("id", DB.genGlobalLongId());
			module.set("number", moduleNumber);
			module.set("name", moduleName);
			module.set("group", groupId);
			SaveServiceHelper.save(new DynamicObject[]{module});
			
			// Registered in the shared map so that a second entry with the same number does not
			// save a duplicate module.
			allModules.put(moduleNumber.toUpperCase(Locale.ENGLISH), module);
		}
		return module;
	}
	
	
	/**
	 * Joins each value set with semicolons, in HashSet iteration order, and appends the marker.
	 * Example: {A1 -> {101, 102}} gives {A1 -> "101;102" (either order), DATA_LOADED ->
	 * DATA_LOADED}.
	 */
	private static Map<String, String> generateCacheDataByCtrlMap(Map<String, Set<String>> licenseCtrlMap) {
		Map<String, String> result = new HashMap<>(licenseCtrlMap.size()); 
		for(Map.Entry<String, Set<String>> entry: licenseCtrlMap.entrySet()) {
			String groupIdStr = String.join(";", entry.getValue());
			result.put(entry.getKey(), groupIdStr);
		}
		result.put("DATA_LOADED", "DATA_LOADED");
		return result;
	}
	

	/**
	 * Returns the current app configuration's entry for appId, or null when the app is absent. The
	 * old-version fallbacks in getGroups and getLicenseGroupCtrl treat a blank result as "not
	 * controlled now".
	 */
	public static String checkAppInLicenseCtrl(String appId){
		Map<String, String> map = LicenseConfigUtil.getCurrAppConfig();
		return map.get(appId);
	}

	/**
	 * Reads the app-to-groups section for the current version. For old license versions with an
	 * empty section, it falls back to the latest section. The version is read from getProductInfo
	 * here, not from getProductVersion.
	 */
	private static Map<String, String> getAPPLicenseConfig() {
		String licenseGroupConfig = LicenseCacheMrg.getType4LicenseGroupConfig();
		Map<String, String> map = LicenseCacheMrg.getCache(licenseGroupConfig);
		String productVersion = (String) LicenseServiceHelper.getProductInfo().get("productversion");
		boolean isPreviousLicense = LicenseDefauleDataUtil.OLD_LIC_VERSION_SET.contains(productVersion);
		if(isPreviousLicense && CollectionUtils.isEmpty(map)) {
			map = LicenseCacheMrg.getCache(LicenseCacheMrg.getLatestTypeLicenseGroupConfig());
		}
		return map;
	}

	/**
	 * Returns the controlled app ids, taken as the keys of the app-to-groups section. When the
	 * section is empty, it checks again under a distributed lock, and only the caller that still
	 * finds it empty rebuilds it through reloadCtrlGroup, and only while the ctrl breaker is
	 * closed. A section written by updateLicCtrlListCache also contains the DATA_LOADED key, which
	 * appears in the returned set.
	 */
	public static Set<String> getAllControlApps() {
		Map<String, String> map = getAPPLicenseConfig();
		if (CollectionUtils.isEmpty(map)) {
			// The lock is released in finally, including when reloadCtrlGroup throws.
			DLock dl = DLock.create("AppInLicenseCtrl");
			dl.lock();
			try {
				map = getAPPLicenseConfig();
				if (CollectionUtils.isEmpty(map) && (!LicenseCache.isCircuitBreaker("ctrl"))) {
					//加载控制清单
					reloadCtrlGroup();
					map = getAPPLicenseConfig();
				}
			} finally {
				dl.unlock();
			}
			// If the section is still empty after the rebuild attempt (breaker open, or the reload
			// wrote nothing), an immutable empty set is returned.
			if(CollectionUtils.isEmpty(map)) {
				return Collections.EMPTY_SET;
			}
			return map.keySet();
		}
		return map.keySet();
	}

	/**
	 * Builds a lic_group object from LicenseGroupUtil's group info. If the info map is empty or
	 * has no entry for this id, it queries lic_group for id, number, name and type instead.
	 */
	public static DynamicObject getGroupByID(Long groupID) {
		DynamicObject group = null;
		List<String> groupIds = new ArrayList<String>(1);
		groupIds.add(String.valueOf(groupID));
		Map<String, LicenseGroupInfo> groupInfoMap = LicenseGroupUtil.getLicenseGroupInfos(groupIds);
		if(CollectionUtils.isEmpty(groupInfoMap)) {
			group = QueryServiceHelper.queryOne("lic_group", "id, number, name, type", new QFilter[] {new QFilter("id", "=", groupID)});
			return group;
		}
		
		LicenseGroupInfo licenseGroupInfo = groupInfoMap.get(String.valueOf(groupID));
		if(null == licenseGroupInfo) {
			group = QueryServiceHelper.queryOne("lic_group", "id, number, name, type", new QFilter[] {new QFilter("id", "=", groupID)});
			return group;
		}
		group = BusinessDataServiceHelper.newDynamicObject("lic_group");
		group.set("id",licenseGroupInfo.getId());
		group.set("number",licenseGroupInfo.getNumber());
		group.set("name", licenseGroupInfo.getName());
		LicenseGroupType type = licenseGroupInfo.getType();
		// On the cached path, type is "1" for REUSER and "2" for every other group type.
		group.set("type", LicenseGroupType.REUSER==type ? "1":"2");
		
		return group;

	}

	/**
	 * Returns, as strings, the ids of the groups in groupIds whose current license bitmap contains
	 * the user's bitmap index. A null, 0 or -1 user id, an empty id list, an open bitMap breaker,
	 * or a user with no index all give an empty set. Example: index 42 with bitmaps {101: {3, 42},
	 * 102: {7}} gives {"101"}.
	 */
	public static Set<String> getUserLicenseGroups(Long userID, List<Long> groupIds) {

		if(userID == null || userID.equals(0L) || userID.equals(-1L) ) {
			return Collections.emptySet();
		}
		if (groupIds==null ||groupIds.isEmpty()) {
			return Collections.emptySet();
		}
		
		if(isCircuitBreaker("bitMap")) {
			return Collections.emptySet();
		}
		Set<String> userLicenseGroups=new HashSet<>(16);
		// The user id is first turned into its bitmap index, because the bitmaps are indexed by
		// that integer and not by user id.
		Map<Long, UserIndex> userIndexListBySet = UserIndexUtil.getUserIndexListBySet(Collections.singleton(userID));
		if(CollectionUtils.isEmpty(userIndexListBySet)) {
			return Collections.emptySet();
		}
		int index = userIndexListBySet.get(userID).getIndex();	
		
		//key:分组id,value:授权位图对象
		Map<Long, RoaringBitmap> currLicRelBitByVersionMode = LicenseUserRelEngine.getCurrLicRelBitByVersionMode(groupIds);
		if(CollectionUtils.isEmpty(currLicRelBitByVersionMode)) {
			logger.error("getUserLicenseGroups: allroaringBitmap is Empty. return empty;");
			return Collections.emptySet();
		}
		
		for(Map.Entry<Long, RoaringBitmap> currLicRelBitByVersionModeDatas:currLicRelBitByVersionMode.entrySet()) {
			Long groupId = currLicRelBitByVersionModeDatas.getKey();
			RoaringBitmap bit = currLicRelBitByVersionModeDatas.getValue();
			// A group with no bitmap is skipped rather than treated as an empty bitmap.
			if(null==bit) {
				continue;
			}
			if(bit.contains(index)) {
				userLicenseGroups.add(String.valueOf(groupId));
			}
		}
		
		logger.debug("LicenseCache.getUserLicenseGroups:GroupCacheuserID :userID={},index={},userLicenseGroups={}",userID,index,userLicenseGroups);
		
		return userLicenseGroups;
	}
	
	/**
	 * Same lookup as the two-argument form, but it passes null as the group list to
	 * getCurrLicRelBitByVersionMode and has no group-list check.
	 */
	@Deprecated
	public static Set<String> getUserLicenseGroups(Long userID) {
		Set<String> userLicenseGroups=new HashSet<>(16);
		if(userID == null || userID.equals(0L) || userID.equals(-1L) ) {
			return Collections.emptySet();
		}
		if(isCircuitBreaker("bitMap")) {
			return Collections.emptySet();
		}
		Map<Long, UserIndex> userIndexListBySet = UserIndexUtil.getUserIndexListBySet(Collections.singleton(userID));
		if(CollectionUtils.isEmpty(userIndexListBySet)) {
			return Collections.emptySet();
		}
		int index = userIndexListBySet.get(userID).getIndex();
		
		//key:分组id,value:授权位图对象
		Map<Long, RoaringBitmap> currLicRelBitByVersionMode = LicenseUserRelEngine.getCurrLicRelBitByVersionMode(null);
		if(CollectionUtils.isEmpty(currLicRelBitByVersionMode)) {
			logger.error("getUserLicenseGroups: allroaringBitmap is Empty. return empty;");
			return Collections.emptySet();
		}
		
		for(Map.Entry<Long, RoaringBitmap> currLicRelBitByVersionModeDatas:currLicRelBitByVersionMode.entrySet()) {
			Long groupId = currLicRelBitByVersionModeDatas.getKey();
			RoaringBitmap bit = currLicRelBitByVersionModeDatas.getValue();
			if(null==bit) {
				continue;
			}
			if(bit.contains(index)) {
				userLicenseGroups.add(String.valueOf(groupId));
			}
		}
		
		logger.info("LicenseCache.getUserLicenseGroups -- GroupCacheuserID : " + userLicenseGroups + " -- userID : " + userID);
		return userLicenseGroups;
	}
	
	
	/**
	 * Downloads and applies the license through UpdateLicGroupUser. An exception from that call is
	 * logged and leaves the result false, so a thrown error and a false return both end in the
	 * same KDBizException.
	 */
	private static void downloadAndUpdateLic(boolean isHighAvailabilityMode, LicenseSyncLog licenseSyncLog) {
		UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
		boolean updateLicenseResult = false;
		try {
			updateLicenseResult = updateLicGroupUser.downloadAndUpdateLicUser(true, licenseSyncLog, isHighAvailabilityMode);
		} catch (Exception e) {
			logger.error("更新许可异常",e);
		}
		// The operator is set to a fixed value whether or not the update succeeded.
		if(null!=licenseSyncLog) {
			licenseSyncLog.setOperator( -10000L );
		}
		
		if (!updateLicenseResult) {
			logger.error("更新许可异常");
			throw new KDBizException(ResManager.loadKDString("更新许可异常", "LicenseCache_0", "bos-license-business"));
		}
	}
	
	/**
	 * Delegates to reloadLicenseDetailCache.
	 */
	public static void reLoadLicenseCache() {
		reloadLicenseDetailCache();
	}

	/**
	 * Rebuilds the license-detail section, mapping each group id to its totalcount text across all
	 * lic_license records. Details without a group are skipped. A group listed under several
	 * licenses keeps the count from the last one iterated.
	 */
	public static void reloadLicenseDetailCache() {
		DynamicObject[] load = BusinessDataServiceHelper.load("lic_license",
				"lic_licensedetail.group,lic_licensedetail.totalcount", null);
		String licenseDetailType = LicenseCacheMrg.getType4LicenseDetail();
		Map<String, String> licenseDetail = new HashMap<>(16);
		// With no license records, it returns before touching the cache, so the previous section
		// stays in place.
		if (load == null || load.length ==0) {
			return;
		}
		for (DynamicObject licenseObj : load) {
			DynamicObjectCollection detail = licenseObj.getDynamicObjectCollection("lic_licensedetail");
			for (DynamicObject detailGroup : detail) {
				DynamicObject group = detailGroup.getDynamicObject("group");
				if(null == group){
					continue;
				}
				licenseDetail.put(detailGroup.getDynamicObject("group").getPkValue().toString(),
						detailGroup.getString("totalcount"));
			}
		}
		// The marker lets readers tell a loaded section with no details apart from one that was
		// never loaded.
		licenseDetail.put("DATA_LOADED", "DATA_LOADED");
		// The section is cleared before the put so that groups no longer in the license drop out
		// of the cache.
		LicenseCacheMrg.clearCache(licenseDetailType);
		LicenseCacheMrg.putCache(licenseDetailType, licenseDetail);
	}
	
	/**
	 * Returns whatever updateUploadRegUserProgress last stored under the fixed key.
	 */
	public static String getUploadRegUserProgress() {
		String uploadRegUserProgress = null;
		String cachekey = "uploadRegUserProgress";
		String type = LicenseCacheMrg.getType4UploadRegUserProgress();
		uploadRegUserProgress = LicenseCacheMrg.getCache(type, cachekey);
		return uploadRegUserProgress;
	}
	
	/**
	 * Overwrites the single value under the key that getUploadRegUserProgress reads.
	 */
	public static void updateUploadRegUserProgress(String uploadRegUserProgress) {
		
		String cachekey = "uploadRegUserProgress";
		String type = LicenseCacheMrg.getType4UploadRegUserProgress();
		LicenseCacheMrg.putCache(type, cachekey, uploadRegUserProgress);
	}
	
	/**
	 * Decides whether licenses are controlled by quantity. It is true for tenants in
	 * ignoreTenantIds, and otherwise true when runtime info exists for either of the two fixed
	 * group ids. Both branches set the same value, so the presence of either id is enough.
	 */
	public static boolean isCtrlAmount() {
		// The tenant id, not the account id, is matched against the list.
		if(LicenseCache.ignoreTenantIds.contains(RequestContext.get().getTenantId())) {
			return true;
		}
		
		boolean isCtrlAmount=false;
		List<String> groupIds=new ArrayList<>(2);
		groupIds.add("186");
		groupIds.add("187");
		Map<String, LicGroupRuntime> groupRumtimeInfosById = LicGroupRuntimeUtil.getGroupRumtimeInfosById(groupIds);
		if(CollectionUtils.isEmpty(groupRumtimeInfosById)) {
			return isCtrlAmount;
		}
		if(groupRumtimeInfosById.containsKey("187")) {
			isCtrlAmount=true;
		}else if(groupRumtimeInfosById.containsKey("186")) {
			isCtrlAmount=true;
		}
		
		if(isCtrlAmount) {
			logger.info("LicenseCache.isCtrlAmount is true");
		}
		
		return isCtrlAmount;
	}
	
	/**
	 * Delegates unchanged; neither method applies any time condition.
	 */
	public static boolean isCtrlAmountIgnoreTime() {
		return isCtrlAmount();
	}

	
	/**
	 * Overwrites the product instance stored under a fixed key; getProductInstance reads the same
	 * key.
	 */
	public static void updateProductInstance(String productInstance) {
		String cachekey = "productInstance";
		String type = LicenseCacheMrg.getType4ProductInstance();
		LicenseCacheMrg.putCache(type, cachekey, productInstance);
	}
	
	/**
	 * Returns the value last stored by updateProductInstance.
	 */
	public static String getProductInstance() {
		String productInstance = null;
		String cachekey = "productInstance";
		String type = LicenseCacheMrg.getType4ProductInstance();
		productInstance = LicenseCacheMrg.getCache(type, cachekey);
		return productInstance;
	}

	/**
	 * Queries every lic_isvprod row and maps it to ISVProdInfo, leaving out rows whose isvnumber
	 * equals the fixed vendor number in the check below. Returns a new empty list when there are
	 * no rows. Nothing is cached here.
	 */
	public static List<ISVProdInfo> getAllISVProd() {
		String selectFeild = "prodnumber, prodname, isvnumber, isvname, version";
		DynamicObjectCollection isvProds = QueryServiceHelper.query(LIC_ISV_PROD, selectFeild, null);
		if(isvProds != null && !isvProds.isEmpty()) {
			List<ISVProdInfo> allISVProd=new ArrayList<ISVProdInfo>(isvProds.size());
			ISVProdInfo isvPordInfo = null;
			for(DynamicObject isvPord : isvProds) {
				isvPordInfo = new ISVProdInfo();
				isvPordInfo.setProdNumber(isvPord.getString("prodnumber"));
				isvPordInfo.setProdName(isvPord.getString("prodname"));
				isvPordInfo.setIsvNumber(isvPord.getString("isvnumber"));
				isvPordInfo.setIsvName(isvPord.getString("isvname"));
				isvPordInfo.setVersion(isvPord.getString("version"));
				if(!"kingdee".equals(isvPord.getString("isvnumber"))) {
					allISVProd.add(isvPordInfo);
				}
			}
			return allISVProd;
		}
		return new ArrayList<ISVProdInfo>(0);
	}
	
	/**
	 * Stores the list in an in-process local memory cache region named "license" for the current
	 * account, created on first use with a timeout of 3600 and a maximum memory size of 300. This
	 * store is separate from the LicenseCacheMrg sections.
	 */
	public static void updateAllISVProd(List<ISVProdInfo> allISVProd) {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(3600);
		info.setMaxMemSize(300);
		LocalMemoryCache localCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), "license", info);
		localCache.put("ALL_ISV_PROD", allISVProd);
	}

	
	/**
	 * Parses the mode type from LicenseEnvironmentUtil. Any parse failure, including a null value,
	 * is logged and gives 3.
	 */
	public static int getModelType() {
		String modeType = LicenseEnvironmentUtil.getModeType();
		try {
			return Integer.parseInt(modeType);
		}catch(Exception e) {
			logger.error("modeType is not int.modeType : "+modeType);
			return 3;
		}
	}
	
	public static void clearCache4AvailableApp() {
		LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4AvailableApp());
	}
	
	public static void clearCache4Group() {
		LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4GroupByID());
	}
	
	public static void clearLicUpdateCache() {
		LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicUpdate());
	}
	
	/**
	 * Drops every breaker flag in the shared cache. Values that isCircuitBreaker memoised per
	 * thread are not removed here; clearCircuitBreaker does that for one type and the current
	 * thread.
	 */
	public static void clearCircuitBreakerCache() {
		LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicenseCircuitBreakerType());
	}


	
	/**
	 * Returns the module keys that have runtime info. An open module breaker or missing runtime
	 * info gives an immutable empty set.
	 */
	public static Set<String> getLicenseModules() {
		if(isCircuitBreaker("module")) {
			return Collections.EMPTY_SET;
		}
		Map<String, LicModuleRuntime> allModuleRuntimeInfos = LicModuleRuntimeUtil.getAllModuleRuntimeInfos();
		if(CollectionUtils.isEmpty(allModuleRuntimeInfos)) {
			return Collections.EMPTY_SET;
		}
		return allModuleRuntimeInfos.keySet();
	}
	
	/**
	 * Collects the module numbers linked to license group apps, then adds the ids of bizapps whose
	 * number equals a module number in lower case. The set therefore mixes module numbers and app
	 * ids. Example: module GL and app gl with id 123 give {GL, 123}. The set is cached as one JSON
	 * string, under a key equal to its section type.
	 */
	public static Set<String> reloadLicenseModules(){
		String sql = " SELECT m.fnumber fnumber FROM T_LIC_LICENSEGROUPAPPS l inner join t_lic_module m on l.fmoduleid = m.fid ";
		Set<String> licenseModules = DB.query(DBRoute.base, sql, new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws Exception {
				Set<String> modules = new HashSet<String>(16);
				Set<String> bizAppNum = new HashSet<String>(16);
				while(rs.next()) {
					String moduleNum = rs.getString("fnumber");
					modules.add(moduleNum);
					// Lower-cased copy used for the bizapp number filter; the original case is
					// kept in modules.
					bizAppNum.add(moduleNum.toLowerCase(Locale.ENGLISH));
				}
				if(!bizAppNum.isEmpty()) {
					DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_bizapp", "number", new QFilter("number", "in", bizAppNum).toArray());
					// When no app matches, the module numbers alone are still returned and cached.
					if(load == null || load.length == 0) {
						return modules;
					}
					for(DynamicObject appObj : load) {
						String appId = appObj.getPkValue().toString();
						modules.add(appId);
					}
				}
				return modules;
			}
		});
		String type4LicenseModules = LicenseCacheMrg.getType4LicenseModules();
		LicenseCacheMrg.putCache(type4LicenseModules, type4LicenseModules, SerializationUtils.toJsonString(licenseModules));
		return licenseModules;
	}
	
	
	
	
	/**
	 * With no group, returns the end of day of the expiry date in the first license row returned,
	 * or now when no license exists. With a group, returns the end date of the first range in its
	 * runtime info, or null when the info or its ranges are missing.
	 */
	public static Date getExpireDateByGroup(Long groupId) {
		if(groupId == null) {
			// 未指定分组时取许可的到期时间,没有许可则取当前时间
			return (Date) DB.query(DBRoute.base, "select fexpdate expdate from t_lic_license ", rs ->{
				if (rs.next()) {
					return LicenseUtil.getDateEndTime(rs.getDate("expdate"));
				}
				return TimeServiceHelper.now();
			});
		}
		
		String groupIdStr = String.valueOf(groupId);
		Map<String, LicGroupRuntime> groupRumtimeInfosById = LicGroupRuntimeUtil.getGroupRumtimeInfosById(Collections.singletonList(groupIdStr));
		// Missing runtime info for this id is handled the same way as an empty map.
		if(CollectionUtils.isEmpty(groupRumtimeInfosById) || null==groupRumtimeInfosById.get(groupIdStr)) {
			logger.debug("LicenseCache.getExpireDateByGroup:groupId={},dateStr={}",groupId,null);
			return null;
		}
		LicGroupRuntime licGroupRuntime = groupRumtimeInfosById.get(groupIdStr);
		List<RangeDate> rangeDateList = licGroupRuntime.getRangeDateList();
		if(CollectionUtils.isEmpty(rangeDateList)) {
			logger.debug("LicenseCache.getExpireDateByGroup:groupId={},dateStr={}",groupId,null);
			return null;
		}
		// Only the first range is used, even when several exist.
		RangeDate rangeDate = rangeDateList.get(0);
		if(null==rangeDate) {
			logger.debug("LicenseCache.getExpireDateByGroup:groupId={},dateStr={}",groupId,null);
			return null;
		}
		Date endDate = rangeDate.getEndDate();
		logger.debug("LicenseCache.getExpireDateByGroup:groupId={},dateStr={}",groupId,endDate);
		return endDate;
	}
	

	/**
	 * Rebuilds the expiry section. Each detail row maps its group id to the detail end date at
	 * 23:59:59, and key "0" to the license expiry date at 23:59:59, both formatted as yyyy-MM-dd
	 * HH:mm:ss. Returns the entry for groupId, or null when that group has no row. A null date in
	 * any row makes Calendar.setTime throw, which ends the reload before the cache is written.
	 */
	public static String reloadExpireDateCache(Long groupId) {
		String sql = "SELECT ld.FGROUPID FGROUPID, ld.FENDDATE FENDDATE, l.FEXPDATE FEXPDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID ";
		
		Map<String, String> result = DB.query(DBRoute.base, sql, new ResultSetHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(ResultSet rs) throws Exception {
				Map<String, String> groupExpDate = new HashMap<String, String>(16);
				Date date = null;
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String dateStr = null;
				Calendar calendar = null;
				while (rs.next()) {
					String groupId = rs.getString("FGROUPID");
					date = (Date)rs.getDate("FENDDATE");
					calendar=Calendar.getInstance();
					calendar.setTime(date);
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 59);
					date = calendar.getTime();
					dateStr = sdf.format(date);
					groupExpDate.put(groupId, dateStr);
					
					//"0"用于存储许可的到期时间
					date = (Date)rs.getDate("FEXPDATE");
					// The same Calendar is reused for the license date; only its date and time
					// fields change.
					calendar.setTime(date);
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 59);
					date = calendar.getTime();
					dateStr  = sdf.format(date);
					// Key "0" is overwritten on every row, so the last row's license expiry wins
					// when details come from several licenses.
					groupExpDate.put("0", dateStr);
				}
				return groupExpDate;
			}
		});
		
		result.put("DATA_LOADED", "DATA_LOADED");
		String type4LicenseExpireDate = LicenseCacheMrg.getType4LicenseExpireDate();
		LicenseCacheMrg.clearCache(type4LicenseExpireDate);
		LicenseCacheMrg.putCache(type4LicenseExpireDate, result);
		return result.get(groupId.toString());
	}
	
	
	/**
	 * Begin-date counterpart of getExpireDateByGroup, with the same null and missing-info
	 * handling. With no group, the first license row's activation date goes through
	 * LicenseUtil.getDateEndTime, and now is returned when no license exists.
	 */
	public static Date getBeginDateByGroup(Long groupId){
		if(groupId == null) {
			// 未指定分组时取许可的生效时间,没有许可则取当前时间
			return (Date) DB.query(DBRoute.base, "select factivedate begindate from t_lic_license ", rs ->{
				if (rs.next()) {
					return LicenseUtil.getDateEndTime(rs.getDate("begindate"));
				}
				return TimeServiceHelper.now();
			});
		}
		String groupIdStr = String.valueOf(groupId);
		Map<String, LicGroupRuntime> groupRumtimeInfosById = LicGroupRuntimeUtil.getGroupRumtimeInfosById(Collections.singletonList(groupIdStr));
		if(CollectionUtils.isEmpty(groupRumtimeInfosById) || null==groupRumtimeInfosById.get(groupIdStr)) {
			logger.debug("LicenseCache.getBeginDateByGroup:groupId={},dateStr={}",groupId,null);
			return null;
		}
		LicGroupRuntime licGroupRuntime = groupRumtimeInfosById.get(groupIdStr);
		List<RangeDate> rangeDateList = licGroupRuntime.getRangeDateList();
		if(CollectionUtils.isEmpty(rangeDateList)) {
			logger.debug("LicenseCache.getBeginDateByGroup:groupId={},dateStr={}",groupId,null);
			return null;
		}
		RangeDate rangeDate = rangeDateList.get(0);
		if(null==rangeDate) {
			logger.debug("LicenseCache.getBeginDateByGroup:groupId={},dateStr={}",groupId,null);
			return null;
		}
		Date endDate = rangeDate.getBeginDate();
		logger.debug("LicenseCache.getBeginDateByGroup:groupId={},dateStr={}",groupId,endDate);
		return endDate;
	}
	
	/**
	 * Same layout as reloadExpireDateCache, but times are set to 00:00:00. Each group id maps to
	 * its detail begin date, and key "0" maps to the license activation date, which the last row
	 * overwrites.
	 */
	public static String reloadBeginDateCache(Long groupId) {
		String sql = "SELECT ld.FGROUPID FGROUPID, ld.FBEGINDATE FBEGINDATE, l.FACTIVEDATE FACTIVEDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID ";
		
		Map<String, String> result = DB.query(DBRoute.base, sql, new ResultSetHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(ResultSet rs) throws Exception {
				Map<String, String> groupBeginDate = new HashMap<String, String>(16);
				Date date = null;
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar calendar = null;
				String dateStr = null;
				while (rs.next()) {
					//分组下的许可生效时间
					String groupId = rs.getString("FGROUPID");
					date = (Date)rs.getDate("FBEGINDATE");
					calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					date = calendar.getTime();
					dateStr = sdf.format(date);
					groupBeginDate.put(groupId, dateStr);
					
					//默认分组"0"用于存储许可的生效时间
					date = (Date)rs.getDate("FACTIVEDATE");
					calendar.setTime(date);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					date = calendar.getTime();
					dateStr = sdf.format(date);
					groupBeginDate.put("0", dateStr);
				}
				return groupBeginDate;
			}
		});
		
		result.put("DATA_LOADED", "DATA_LOADED");
		String type4LicenseBeginDate = LicenseCacheMrg.getType4LicenseBeginDate();
		LicenseCacheMrg.clearCache(type4LicenseBeginDate);
		LicenseCacheMrg.putCache(type4LicenseBeginDate, result);
		return result.get(groupId.toString());
	}
	
	/**
	 * Returns the raw current control section: appId+bizObjId keys to "group_module" strings, plus
	 * the DATA_LOADED marker. Nothing is rebuilt when the section is empty.
	 */
	public static Map<String, String> getLicenseCtrl(){
		String type4CtrlGroup = LicenseCacheMrg.getType4CtrlGroup();
		return LicenseCacheMrg.getCache(type4CtrlGroup);
	}
	
	/**
	 * Returns the shared bitmap index counter. A cached 0 means it was never set, so under a
	 * per-tenant lock the method checks again and seeds it with one more than the largest index
	 * stored across all of the tenant's accounts. Example: account maxima 10 and 25 seed 26. Any
	 * failure is rethrown as KDBizException.
	 */
	public static int getMaxUserBitMapIndex() {
		int maxUserBitMapIndex = LicenseCacheMrg.getMaxUserBitMapIndex();
		if (0 == maxUserBitMapIndex) {
			try {
				try ( DLock dLock = DLock.create("MAXUSERBITMAPINDEX_" + RequestContext.get().getTenantId()) ) {
					dLock.lock();

					maxUserBitMapIndex = LicenseCacheMrg.getMaxUserBitMapIndex();
					if (0 == maxUserBitMapIndex) {
						maxUserBitMapIndex = getMaxIndexFromDB() + 1;
						setMaxUserBitMapIndex(maxUserBitMapIndex);
					}
				}
			} catch (Exception e) {
				logger.error("GenerateUserIndexCache error.", e);
				throw new KDBizException(
						ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。", "LicenseCache_2", "bos-license-business"));
			}
		}
		
		return maxUserBitMapIndex;
	}
	
	
	/**
	 * Runs max(fbitmapindex) on t_lic_userbitmapindex in each account database of the tenant over
	 * a direct connection and keeps the largest value. An empty table reads as 0, because getInt
	 * returns 0 for SQL NULL. A missing database configuration or any query error stops the scan
	 * with a KDException.
	 */
	private static int getMaxIndexFromDB(){
		String tenantId = RequestContext.get().getTenantId();
		List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
		int maxIndex = 0;
		int bitmapIndex;
		for (Account account : accounts) {
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);
			if (dataBaseProperties == null) {
				logger.error(ErrorCodeUtils.getDBIntralError());
				throw new KDException(BosErrorCode.configNotFound, new Object[]{ErrorCodeUtils.getDBIntralError()});
			}
			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				conn = MCDBUtil.getConnection(account, dataBaseProperties);
				String sql = "select max(fbitmapindex) maxIndex from t_lic_userbitmapindex";
				pstmt = conn.prepareStatement(sql);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					bitmapIndex = rs.getInt("maxIndex");
					// Running maximum across accounts: 10, then 25, then 7 leaves 25.
					maxIndex = maxIndex > bitmapIndex ? maxIndex : bitmapIndex;
				}
			}catch (Exception exp) {
				logger.error(exp);
				throw new KDException(exp, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + exp.getMessage()});
			} finally {
				// Result set, statement and connection are released for each account, including
				// when the query fails.
				SQLUtils.cleanup(rs, pstmt, conn);
			}
		}
		return maxIndex;
	}
	
	
	/**
	 * Increments the shared counter directly, without the zero check and seeding done in
	 * getMaxUserBitMapIndex.
	 */
	public static void IncrMaxUserBitMapIndex() {
		LicenseCacheMrg.IncrMaxUserBitMapIndex();
	}
	
	public static void IncrStepMaxUserBitMapIndex(int step) {
		LicenseCacheMrg.IncrStepMaxUserBitMapIndex(step);
	}
	
	/**
	 * Overwrites the shared counter; getMaxUserBitMapIndex uses it to seed the value.
	 */
	public static void setMaxUserBitMapIndex(int value) {
		LicenseCacheMrg.setMaxUserBitMapIndex(value);
	}
	
	/**
	 * 获取写锁,防止出现并发问题
	 * 如果能申请到写锁（此时读锁没被占用），则允许进行更新操作。
	 * 如果此时读锁被占用，则根据绑定的页面判断页面是否存在，不存在的页面释放读锁，读锁全部释放时允许更新
	 * 写锁申请失败，不允许进行更新操作
	 * @return
	 */
	public static boolean requireWriteLock() {
		// Outside high-availability mode no flags are kept, and updates are always allowed.
		if(!LicenseUtil.isHighAvailabilityMode()) {
			return true;
		}
		try {
			// Per-account lock around checking and setting the write and read entries of the
			// update section.
			try ( DLock dlock = DLock.create("requireWriteLock" + RequestContext.get().getAccountId()) ) {
				dlock.lock();
				String type = LicenseCacheMrg.getTypeLicUpdate();
				String write = LicenseCacheMrg.getCache(type, "write");
				// A write flag that is already set means another update holds the lock, so the
				// request is refused.
				if (StringUtils.isNotEmpty(write)) {
					return false;
				}
				String pageIdsStr = LicenseCacheMrg.getCache(type, "read");
				if (StringUtils.isEmpty(pageIdsStr)) {
					LicenseCacheMrg.putCache(type, "write", "true");
					return true;
				}
				// Read holders are page ids joined by the literal word "separator". Example:
				// "p1separatorp2" splits into p1 and p2.
				String[] pageIds = pageIdsStr.split("separator");
				StringBuilder pageIdSB = new StringBuilder();
				boolean isFirst = true;
				for (String pageId : pageIds) {
					// Pages no longer present in the current session are pruned, and the pruned
					// list is written back. When every page is gone, the method returns true with
					// an empty read entry and does not set the write flag on this path.
					if (SessionManager.getCurrent().existView(pageId)) {
						pageIdSB.append(isFirst ? pageId : "separator" + pageId);
						isFirst = false;
					}
				}
				LicenseCacheMrg.putCache(type, "read", pageIdSB.toString());
				return StringUtils.isEmpty(pageIdSB);
			}
		}catch(Exception e) {
			// Any failure is treated as the lock being granted, so business operations continue.
			logger.info("获取许可更新写锁异常,为了不影响业务，按照无锁处理",e);
		}
		return true;
	}
	
	
	/**
	 * 释放写锁
	 */
	public static void releaseWriteLock() {
		// Clears only the write flag; the read entries are left untouched.
		if(!LicenseUtil.isHighAvailabilityMode()) {
			return;
		}
		try (DLock dlock = DLock.create("releaseWriteLock" + RequestContext.get().getAccountId())) {
			dlock.lock();
			String type = LicenseCacheMrg.getTypeLicUpdate();
			LicenseCacheMrg.clearCache(type, "write");
		}
	}
	
	
	/**
	 * 释放读锁
	 * 释放当前读锁对应的pageId，同时判断是否存在现有的pageId是否存在，不存在也一起清理走
	 * @param pageId
	 */
	public static void releaseReadLock(String pageId) {
		if(!LicenseUtil.isHighAvailabilityMode()) {
			return;
		}
		try (DLock dlock = DLock.create("releaseReadLock" + RequestContext.get().getAccountId())) {
			dlock.lock();
			String type = LicenseCacheMrg.getTypeLicUpdate();
			String pageIdsStr = LicenseCacheMrg.getCache(type, "read");
			// Rewrites the read list without pageId and without pages that are no longer in the
			// current session. Example: releasing p2 from "p1separatorp2separatorp3" while p3 is
			// closed leaves "p1".
			if (StringUtils.isNotEmpty(pageIdsStr)) {
				String[] pageIds = pageIdsStr.split("separator");
				StringBuilder pageIdSB = new StringBuilder();
				boolean isFirst = true;
				for (String pageIdStr : pageIds) {
					if ( (!pageIdStr.equals(pageId)) && SessionManager.getCurrent().existView(pageIdStr)) {
						pageIdSB.append(isFirst ? pageIdStr : "separator" + pageIdStr);
						isFirst = false;
					}
				}
				LicenseCacheMrg.putCache(type, "read", pageIdSB.toString());
			}
		}
	}
	
	
	/**
	 * 获取读锁，防治更新的时候被许可刷新覆盖
	 * @param pageId
	 * @return
	 */
	public static boolean requireReadLock(String pageId) {
		// Refuses while a write flag is set. Otherwise pageId is added to the read list, and the
		// lock counts as acquired.
		if(!LicenseUtil.isHighAvailabilityMode()) {
			return true;
		}
		try {
			try ( DLock dlock = DLock.create("requireReadLock" + RequestContext.get().getAccountId()) ) {
				dlock.lock();
				String type = LicenseCacheMrg.getTypeLicUpdate();
				String write = LicenseCacheMrg.getCache(type, "write");
				if (StringUtils.isNotEmpty(write)) {
					return false;
				}
				String pageIdsStr = LicenseCacheMrg.getCache(type, "read");
				if (StringUtils.isEmpty(pageIdsStr)) {
					LicenseCacheMrg.putCache(type, "read", pageId);
				} else {
					// The same page id can be appended twice; releaseReadLock removes every copy
					// at once because it filters by equality.
					LicenseCacheMrg.putCache(type, "read", pageIdsStr + "separator" + pageId);
				}

				return true;
			}
		}catch(Exception e) {
			logger.info("获取许可更新读锁异常,为了不影响业务，按照无锁处理",e);
		}
		return true;
	}
	
	/**
	 * 生成试算redis数据
	 * 先查询t_lic_userlicgroup_trial表数据，如果该表没有数据则查询t_lic_userlicensegroup数据
	 * 缓存值格式：groupId:所试算的位图下标集合，用来判断用户是否被加入了试算
	 */
	public static void generateTrialRedisMap() {
		// Builds, for each group, the set of bitmap indexes of users with status '1' in the trial
		// table. When the trial query is empty it uses the regular user-group table instead. The
		// result is stored as JSON under the account id. Users without a bitmap index are left
		// out. Example: group 101 with users whose indexes are 3 and 9 gives 101 -> {3, 9}.
		Set<Long> userIds = new HashSet<Long>(16);
		// key: groupid, value : set<Long>  userId list.
		Map<Long, Set<Long>> groupAndUser = new HashMap<Long, Set<Long>>(32);
		// key groupId, value:userIndex
		Map<Long, Set<Integer>> groupAndIndex = new HashMap<Long, Set<Integer>>(32);
		DataSet userGroupTrial = null;
		try {
			userGroupTrial = DB.queryDataSet("selectUserGroupTrial", DBRoute.base,
					"select fuserid userId,fgroupid groupId from T_LIC_USERLICGROUP_TRIAL where fstatus ='1'");
			Row userGroup;
			Long userId;
			Long groupId;
			if (null == userGroupTrial || userGroupTrial.isEmpty()) {
				logger.info("试算表为空，可能已经失败，为了显示数据的准确读取非试算表中的数据生成试算位图");
				userGroupTrial = DB.queryDataSet("selectUserGroup", DBRoute.base,
						"select fuserid userId,fgroupid groupId from T_LIC_USERLICENSEGROUP where fstatus ='1'");
			}
			if (null != userGroupTrial && !userGroupTrial.isEmpty()) {
				while (userGroupTrial.hasNext()) {
					userGroup = userGroupTrial.next();
					userId = userGroup.getLong("userId");
					groupId = userGroup.getLong("groupId");
					groupAndUser.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
					userIds.add(userId);
				}
			} else {
				logger.info("无可用分配数据");
			}
		} finally {
			if (null != userGroupTrial) {
				userGroupTrial.close();
			}
		}

		// Indexes are resolved in one batch for all the users collected.
		Map<Long, Integer> userBitMapIndex = LicenseUserRelEngine.getUserBitMapIndex(userIds);
		for (Map.Entry<Long, Set<Long>> groupUser : groupAndUser.entrySet()) {
			Long groupId = groupUser.getKey();
			Set<Long> users = groupUser.getValue();
			for (Long user : users) {
				Integer index = userBitMapIndex.get(user);
				if (index == null) {
					continue;
				}
				groupAndIndex.computeIfAbsent(groupId, k -> new HashSet<>()).add(index);
			}
		}
		String type = LicenseCacheMrg.getTypeLicenseTrialRedisMap();
		// Overwrites the account's entry; a run with no assignments stores an empty JSON object.
		LicenseCacheMrg.putCache(type, RequestContext.get().getAccountId(), JSON.toJSONString(groupAndIndex));
	}

	
	/**
	 * 从缓存中获取用户位图下标
	 * @return
	 */
	public static Map<String, Integer> getUserIndexFromCache(List<String> characteristics){
		// Maps each characteristic (a value of the configured unique user field) to its bitmap
		// index. When the user-index section is empty, it is loaded in full under a per-tenant
		// lock. Unknown characteristics map to 0 instead of being left out, and a null list gives
		// an immutable empty map.
		if(characteristics == null) {
			return Collections.EMPTY_MAP;
		}
		String type4LicenseUserIndex = LicenseCacheMrg.getType4LicenseUserIndex();
		Map<String, String>  userIndexCache = LicenseCacheMrg.getCache(type4LicenseUserIndex);
		if(userIndexCache == null || userIndexCache.isEmpty()) {
			//加载全量用户数据
			try (DLock dLock = DLock.create("GENERATEUSERINDEXCACHE_" + RequestContext.get().getTenantId())) {
				dLock.lock();
				userIndexCache = LicenseCacheMrg.getCache(type4LicenseUserIndex);
				if (userIndexCache == null || userIndexCache.isEmpty()) {
					// Checked again under the lock so that only one caller reloads all account
					// databases.
					userIndexCache = reloadUserIndexCache();
				}
			} catch (Exception e) {
				logger.error("GenerateUserIndexCache error.", e);
				throw new KDBizException(
						ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。", "LicenseCache_2", "bos-license-business"));
			}
		}
		String indexStr;
		Map<String, Integer> result = new HashMap<String, Integer>(characteristics.size());
		for(String characteristic : characteristics) {
			indexStr = userIndexCache.get(characteristic);
			if(indexStr == null) {
				// A missing entry becomes index 0. Example: ["user1", "user2"] with only user1
				// cached as "57" gives {user1: 57, user2: 0}.
				indexStr="0";
			}
			result.put(characteristic, Integer.valueOf(indexStr));
		}
		return result;
	}

	/**
	 * 生成用户位图下标缓存
	 * @return
	 */
	private static Map<String, String> reloadUserIndexCache(){
		// Reads every t_lic_userbitmapindex row from each account database of the tenant and maps
		// the configured unique field's value to its index string, skipping blank values. When the
		// same value appears in two accounts, the later account wins. The map and a DATA_LOADED
		// marker are written to the section, and the map is returned.
		String property = LicenseUtil.getUniqueCharacteristic().get("field");
		String sql = "select fid,fphone,femail,fusername,fbitmapindex from t_lic_userbitmapindex";
		
		String tenantId = RequestContext.get().getTenantId();
		List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
		String uniqueVal = null;
		Map<String, String> result = new HashMap<String, String>(1024);
		for (Account account : accounts) {
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);	
			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				conn = MCDBUtil.getConnection(account, dataBaseProperties);
				pstmt = conn.prepareStatement(sql);
				rs = pstmt.executeQuery();
				while(rs.next()) {
					// The column comes from the unique-characteristic configuration. It has to be
					// one of the selected columns (fid, fphone, femail, fusername), or getString
					// fails and the reload ends with a KDException.
					uniqueVal = rs.getString(property);
					if(StringUtils.isBlank(uniqueVal)){
						continue;
					}
					result.put(uniqueVal, rs.getString("fbitmapindex"));
				}
				
			}catch (SQLException sqlExp) {
				logger.error(sqlExp);
				throw new KDException(sqlExp, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + sqlExp.getMessage()});
			}catch (Exception exp) {
				logger.error(exp);
				throw new KDException(exp, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + exp.getMessage()});
			} finally {
				SQLUtils.cleanup(rs, pstmt, conn);
			}
		}
		String type4LicenseUserIndex = LicenseCacheMrg.getType4LicenseUserIndex();
		LicenseCacheMrg.putCache(type4LicenseUserIndex, result);
		LicenseCacheMrg.putCache(type4LicenseUserIndex, "DATA_LOADED", "DATA_LOADED");
		return result;
	}
	
	/**
	 * 将新增的用户位图下标写入双向缓存
	 * @param userIndexCache
	 */
	public static void addUserIndex(Map<String, Integer> userIndexCache) {
		// Merges new characteristic-to-index pairs into two sections: user index (characteristic
		// -> index) and index user (index -> characteristic). Each section is loaded in full under
		// its own per-tenant lock when empty, then rewritten with the merged map. Example: {user1:
		// 57} adds user1 -> "57" and "57" -> user1.
		if(userIndexCache == null) {
			return;
		}
		String type4LicenseUserIndex = LicenseCacheMrg.getType4LicenseUserIndex();
		Map<String, String> userIndexCacheFromCache = LicenseCacheMrg.getCache(type4LicenseUserIndex);
		if(userIndexCacheFromCache == null || userIndexCacheFromCache.isEmpty()) {
			//加载全量用户数据
			try (DLock dLock = DLock.create("GENERATEUSERINDEXCACHE_" + RequestContext.get().getTenantId())) {
				dLock.lock();
				userIndexCacheFromCache = LicenseCacheMrg.getCache(type4LicenseUserIndex);
				if (userIndexCacheFromCache == null || userIndexCacheFromCache.isEmpty()) {
					userIndexCacheFromCache = reloadUserIndexCache();
				}
			} catch (Exception e) {
				logger.error("GenerateUserIndexCache error.", e);
				throw new KDBizException(
						ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。", "LicenseCache_2", "bos-license-business"));
			}
		}
		for(Map.Entry<String, Integer> entry : userIndexCache.entrySet()) {
			// Indexes are stored as decimal strings, matching the format written by
			// reloadUserIndexCache.
			userIndexCacheFromCache.put(entry.getKey(), entry.getValue().toString());
		}
		LicenseCacheMrg.putCache(type4LicenseUserIndex, userIndexCacheFromCache);
		String type4LicenseIndexUser = LicenseCacheMrg.getType4LicenseIndexUser();
		Map<String, String> indexUserCache = LicenseCacheMrg.getCache(type4LicenseIndexUser);
		if(indexUserCache == null || indexUserCache.isEmpty()) {
			//加载全量用户数据
			try (DLock dLock = DLock.create("GENERATEINDEXUSERCACHE_" + RequestContext.get().getTenantId())) {
				dLock.lock();
				indexUserCache = LicenseCacheMrg.getCache(type4LicenseIndexUser);
				if (indexUserCache == null || indexUserCache.isEmpty()) {
					indexUserCache = reloadUserCharacteristicsIndexCache();
				}
			} catch (Exception e) {
				logger.error("GenerateIndexUserCache error.", e);
				throw new KDBizException(
						ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。", "LicenseCache_2", "bos-license-business"));
			}
		}
		// Reverse direction; an index already present is overwritten by the new characteristic.
		for(Map.Entry<String, Integer> entry : userIndexCache.entrySet()) {
			indexUserCache.put(entry.getValue().toString(), entry.getKey());
		}
		LicenseCacheMrg.putCache(type4LicenseIndexUser, indexUserCache);
	}
	
	/**
	 * 从缓存中获取用户唯一标识
	 * @return
	 */
	@Deprecated
	public static Map<Integer, String> getUserCharacteristicsFromCache(List<Integer> indexs) {
		// Reverse lookup from bitmap index to characteristic. Unknown indexes are left out of the
		// result, unlike getUserIndexFromCache, which fills in 0.
		if(indexs == null) {
			return Collections.EMPTY_MAP;
		}
		String type4LicenseIndexUser = LicenseCacheMrg.getType4LicenseIndexUser();
		Map<String, String> indexUserCache = LicenseCacheMrg.getCache(type4LicenseIndexUser);
		if(indexUserCache == null || indexUserCache.isEmpty()) {
			//加载全量用户数据
			try (DLock dLock = DLock.create("GENERATEINDEXUSERCACHE_" + RequestContext.get().getTenantId())) {
				dLock.lock();
				indexUserCache = LicenseCacheMrg.getCache(type4LicenseIndexUser);
				if (indexUserCache == null || indexUserCache.isEmpty()) {
					indexUserCache = reloadUserCharacteristicsIndexCache();
				}
			} catch (Exception e) {
				logger.error("GenerateIndexUserCache error.", e);
				throw new KDBizException(
						ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。", "LicenseCache_2", "bos-license-business"));
			}
		}
		String characteristicStr;
		Map<Integer, String> result = new HashMap<Integer, String>(indexs.size());
		for(Integer index : indexs) {
			characteristicStr = indexUserCache.get(String.valueOf(index));
			if(characteristicStr == null) {
				continue;
			}
			result.put(index, characteristicStr);
		}
		return result;
	}

	/**
	 * 生成位图下标到用户唯一标识的缓存
	 * @return
	 */
	private static Map<String, String> reloadUserCharacteristicsIndexCache(){
		// Builds index -> characteristic from every account database. Unlike reloadUserIndexCache,
		// blank characteristic values are kept here. When two accounts share an index, the later
		// account's value wins.
		String property = LicenseUtil.getUniqueCharacteristic().get("field");
		String sql = "select fid,fphone,femail,fusername,fbitmapindex from t_lic_userbitmapindex";
		
		String tenantId = RequestContext.get().getTenantId();
		List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
		Map<String, String> result = new HashMap<String, String>(1024);
		for (Account account : accounts) {
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);	
			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				conn = MCDBUtil.getConnection(account, dataBaseProperties);
				pstmt = conn.prepareStatement(sql);
				rs = pstmt.executeQuery();
				while(rs.next()) {
					result.put(rs.getString("fbitmapindex"), rs.getString(property));
				}
				
			}catch (SQLException sqlExp) {
				logger.error(sqlExp);
				throw new KDException(sqlExp, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + sqlExp.getMessage()});
			}catch (Exception exp) {
				logger.error(exp);
				throw new KDException(exp, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + exp.getMessage()});
			} finally {
				SQLUtils.cleanup(rs, pstmt, conn);
			}
		}
		String type4LicenseIndexUser = LicenseCacheMrg.getType4LicenseIndexUser();
		LicenseCacheMrg.putCache(type4LicenseIndexUser, result);
		LicenseCacheMrg.putCache(type4LicenseIndexUser, "DATA_LOADED", "DATA_LOADED");
		return result;
	}

	/**
	 * Converts each group's runtime info into group id -> total number, skipping null info and
	 * blank ids. A non-numeric id throws NumberFormatException.
	 */
	public static Map<Long, Integer> getGroupTotal() {
		Map<String, LicGroupRuntime> allGroupRumtimeInfos = LicGroupRuntimeUtil.getAllGroupRumtimeInfos();
		if(CollectionUtils.isEmpty(allGroupRumtimeInfos)) {
			return Collections.EMPTY_MAP;
		}
		Map<Long,Integer> result= new HashMap<>(16);
		for(Map.Entry<String,LicGroupRuntime> info:allGroupRumtimeInfos.entrySet()) {
			LicGroupRuntime licGroupRuntime = info.getValue();
			String groupId = info.getKey();
			if(null==licGroupRuntime || StringUtils.isBlank(groupId)) {
				continue;
			}
			result.put(Long.parseLong(groupId), licGroupRuntime.getTotalNumber());
		}
		return result;
	}
	


	/**
	 * 获取临时授权缓存
	 *
	 * @return
	 */
	public static Map<String, String> getTempLicenseCache() {
		// Reads the flags live from LicenseEnvironmentUtil, not from the section that
		// reloadTemporaryLicenseCache writes. Booleans are encoded as "1" or "0".
		Map<String, String> cacheMap = new HashMap<>(3);
		cacheMap.put("isTemLic", LicenseEnvironmentUtil.isTemLic() ? "1" : "0");
		cacheMap.put("isShowWaterMark", LicenseEnvironmentUtil.isShowWaterMark() ? "1" : "0");
		cacheMap.put("sceneType", LicenseEnvironmentUtil.getSceneType());
		return cacheMap;
	}

	/**
	 * 刷新临时授权缓存
	 * 更新带有水印标志
	 */
	private static Map<String, String> reloadTemporaryLicenseCache() {
		// Works out whether the license is temporary, whether to show a watermark, and the scene
		// type, then caches them as "1"/"0" flags plus a scene string. In high-availability mode
		// with snapshots, it reads the decrypted snapshot with the highest snapshottype. Otherwise
		// it parses the license file fetched through LicenseMCApiUtil. Any failure returns an
		// empty map and leaves the cache unchanged.
		boolean isTemporaryLicense = false;
		boolean isShowWaterMark = false;
		String sceneType;
		try {
			DynamicObjectCollection snapshotDoc = QueryServiceHelper.query(ENTITY_SNAPSHOT, "data, snapshottype", null);

			if (LicenseUtil.isHighAvailabilityMode() && snapshotDoc != null && snapshotDoc.size() > 0) {
				// An ascending numeric sort puts the highest snapshottype last, which is the
				// snapshot read. Example: types 1, 3, 2 select the type-3 snapshot. A non-numeric
				// type throws and ends in the empty result.
				snapshotDoc.sort((o1, o2) -> {
					int type1 = Integer.parseInt(o1.getString("snapshottype"));
					int type2 = Integer.parseInt(o2.getString("snapshottype"));
					return type1 - type2;
				});
				String data = snapshotDoc.get(snapshotDoc.size() - 1).getString("data");
				String snapshotStr = AESUtil.decrypt(data);
				LicenseGeneralSnapshot snapshot = SerializationUtils.fromJsonString(snapshotStr, LicenseGeneralSnapshot.class);
				isTemporaryLicense = snapshot.isTempLic();
				isShowWaterMark = snapshot.isShowWaterMark();
				// A temporary snapshot with no scene type gets TEMP; otherwise the snapshot's own
				// scene type is used, even when blank.
				sceneType = StringUtils.isBlank(snapshot.getSceneType()) && isTemporaryLicense ? "TEMP" : snapshot.getSceneType();
			} else {
				// The queue comes from LicenseUpdateService, and its ordering decides which
				// collected scene type poll returns.
				PriorityQueue<String> sceneTypePriorityQueue = LicenseUpdateService.buildSceneTypePriorityQueue();

				Map<?, ?> parseObject = LicenseMCApiUtil.JsonToMap(LicenseMCApiUtil.getLicFileFromMc());
				Object dataJson = parseObject.get("data");

				String licenseData = String.valueOf(dataJson);
				if (Encrypters.isEncrypted(licenseData)) {
					licenseData = Encrypters.decode(licenseData);
				}
				logger.info("LicenseData : " + LicenseUtil.removeAllRegUsers(licenseData));
				List<?> dataList = JSONObject.parseObject(licenseData, List.class);
				for (Object dataMapJson : dataList) {
					JSONObject jsonObject = JSON.parseObject(dataMapJson.toString());
					JSONObject content = jsonObject.getJSONObject("content");
					Object source = content.get("source");
					// The flag passed to isTrial depends only on whether the source text contains
					// the fixed marker.
					boolean isFromKBC = source != null && source.toString().contains("KBC");
					// isTemporaryLicense stays true once set: after one content is temporary,
					// every later content is also recorded with scene type TEMP.
					isTemporaryLicense = isTemporaryLicense || MCTEMPORARYLICENSE.equals(content.get("regUsers")) || LicenseUpdateService.isTrial(content, isFromKBC);
					Object showWatermarkObj = content.get("showWatermark");
					// A missing showWatermark counts as true. Contents with false add no scene
					// type and do not turn the watermark on.
					boolean showWatermark = showWatermarkObj == null || Boolean.parseBoolean(showWatermarkObj.toString());
					if (!showWatermark) {
						continue;
					}
					isShowWaterMark = true;
					String tempSceneType = isTemporaryLicense ? "TEMP" : content.getString("sceneType");
					sceneTypePriorityQueue.add(tempSceneType);
					logger.info("LicenseCache#reloadTemporaryLicenseCache:sceneType={}", content.getString("sceneType"));
				}
				logger.info("LicenseCache#reloadTemporaryLicenseCache#sceneTypePriorityQueue={}", sceneTypePriorityQueue.toString());
				// An empty queue gives null, which is stored as an empty scene string below.
				sceneType = sceneTypePriorityQueue.poll();
				// A winning PRD scene turns the watermark off, even if some content asked for one.
				if (isShowWaterMark && "PRD".equals(sceneType)) {
					isShowWaterMark = false;
				}
			}
		} catch (Exception e) {
			logger.error("LicenseCache.reloadTemporaryLicenseCache get license failed.", e);
			return Collections.EMPTY_MAP;
		}
		String type4isTemporaryLicense = LicenseCacheMrg.getType4isTemporaryLicense();

		Map<String, String> cacheMap = new HashMap<>(2);
		cacheMap.put("isTemLic", (isTemporaryLicense ? "1" : "0"));
		cacheMap.put("isShowWaterMark", isShowWaterMark ? "1" : "0");
		cacheMap.put("sceneType", sceneType == null ? "" : sceneType);
		LicenseCacheMrg.putCache(type4isTemporaryLicense, cacheMap);
		return cacheMap;
	}

	/**
	 * Drops the whole module validity section written by reloadModuleValidDateCache.
	 */
	public static void clearLicenseModuleValidDateCache(){
		String type4ModuleValidDate = LicenseCacheMrg.getType4ModuleValidDate();
		LicenseCacheMrg.clearCache(type4ModuleValidDate);
	}

	/**
	 * Returns module key -> a single [begin, end] pair taken from the first range of each module's
	 * runtime info. Modules with null info, a null range list, or a null first range are skipped.
	 * An open module breaker gives an immutable empty map.
	 */
	public static Map<String, List<Date[]>> getLicenseModuleValidDateCache() {
		if(isCircuitBreaker("module")) {
			return Collections.EMPTY_MAP;
		}
		//key:moduleNumber,value:list<date>(startTime,endTime)
		Map<String, LicModuleRuntime> allModuleRuntimeInfos = LicModuleRuntimeUtil.getAllModuleRuntimeInfos();
		if(CollectionUtils.isEmpty(allModuleRuntimeInfos)) {
			return Collections.EMPTY_MAP;
		}
		Map<String, List<Date[]>> result = new HashMap<>(16);
		for(Map.Entry<String,LicModuleRuntime> info:allModuleRuntimeInfos.entrySet()) {
			String key = info.getKey();
			LicModuleRuntime licModuleRuntime = info.getValue();
			if(null==licModuleRuntime) {
				continue;
			}
			
			List<RangeDate> rangeDates = licModuleRuntime.getRangeDates();
			if(null==rangeDates) {
				continue;
			}
			// Only the first range is used, so each list holds exactly one pair.
			RangeDate rangeDate = rangeDates.get(0);
			if(null==rangeDate) {
				continue;
			}
			List<Date[]> dates=new ArrayList<>(1);
			dates.add(new Date[]{rangeDate.getBeginDate(),rangeDate.getEndDate()});
			result.put(key,dates);
		}
		return result;
	}


	/**
	 * 重新加载模块的有效期缓存
	 * @return
	 */
	public static Map<String, List<Date[]>> reloadModuleValidDateCache() {
		// Reads module validity from license details joined to group apps and modules.
		// Module-level dates are preferred, with the detail's dates as fallback, normalised to
		// start and end of day. Returns module number -> one [begin, end] per row. It caches
		// module number -> "begin_end;" strings concatenated in row order.
		String sql = "select lm.fnumber,ld.fbegindate,ld.fenddate,lga.fmodulebegindate,lga.fmoduleenddate " +
				" from t_lic_licensedetail ld inner join t_lic_licensegroupapps lga on ld.fentryid = lga.fentryid INNER JOIN t_lic_module lm ON lga.fmoduleid = lm.fid;";
		//key:moduleNumber,value:list<date>(startTime,endTime)
		Map<String, List<Date[]>> res = new HashMap<>(16);
		/*
		key:moduleNumber
		value：开始时间_结束时间;开始时间_结束时间;
		*/
		Map<String, String> module2ValidDate = new HashMap<>(16);
		DB.query(DBRoute.base, sql, rs -> {
			while (rs.next()) {
				// Upper-cased with the default locale, whereas getAllModulesFromDB uses English
				// locale rules.
				String moduleNumber = rs.getString("fnumber").toUpperCase();
				Date beginDate = rs.getDate("fmodulebegindate");
				if(beginDate == null) {
					beginDate = rs.getDate("fbegindate");
				}
				Date endDate = rs.getDate("fmoduleenddate");
				if(endDate == null) {
					endDate = rs.getDate("fenddate");
				}
				// Rows still missing a date after the fallback are left out of both the returned
				// map and the cached string.
				if(beginDate == null || endDate == null){
					logger.info("module {} begindate or enddate is empty", moduleNumber);
					continue;
				}
				beginDate = LicenseUtil.getDateStartTime(beginDate);
				endDate = LicenseUtil.getDateEndTime(endDate);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String beginStr = dateFormat.format(beginDate);
				String endStr = dateFormat.format(endDate);
				String existBeginEnd = module2ValidDate.get(moduleNumber);
				if(StringUtils.isBlank(existBeginEnd)) {
					module2ValidDate.put(moduleNumber, String.format("%s_%s;", beginStr, endStr));
				}else {
					// Example: two rows for GL give "b1_e1;b2_e2;", where each b and e is
					// formatted as yyyy-MM-dd HH:mm:ss.
					module2ValidDate.put(moduleNumber, String.format("%s%s_%s;", existBeginEnd, beginStr, endStr));
				}
				List<Date[]> dates = res.computeIfAbsent(moduleNumber, v -> new ArrayList<>());
				Date[] beginEndDate = new Date[]{beginDate, endDate};
				dates.add(beginEndDate);
			}
			return true;
		});
		String type4ModuleValidDate = LicenseCacheMrg.getType4ModuleValidDate();
		// The section is cleared before the put, so modules without rows drop out.
		LicenseCacheMrg.clearCache(type4ModuleValidDate);
		LicenseCacheMrg.putCache(type4ModuleValidDate, module2ValidDate);
		return res;
	}

	/**
	 * 获取缓存的时间，每个Object保存一个日期开始日期和到结束日期
	 * @return
	 */
	public static List<Object[]> getGroupLicFileValidDateCache( Long groupId) {
		// Returns at most one [licBeginDate, licEndDate] pair from the group's runtime info, or an
		// empty list when the info is missing. A null groupId becomes the string "null" in the
		// lookup.
		String groupIdStr = String.valueOf(groupId);
		
		List<Object[]> res = new ArrayList<>(16);
		Map<String, LicGroupRuntime> groupRumtimeInfosById = LicGroupRuntimeUtil.getGroupRumtimeInfosById(Collections.singleton(groupIdStr));
		
		if(CollectionUtils.isEmpty(groupRumtimeInfosById)) {
			return res;
		}
		
		LicGroupRuntime licGroupRuntime = groupRumtimeInfosById.get(groupIdStr);
		if(null==licGroupRuntime) {
			return res;
		}
		
		Date licBeginDate = licGroupRuntime.getLicBeginDate();
		Date licEndDate = licGroupRuntime.getLicEndDate();
		res.add(new Object[] {licBeginDate,licEndDate});
		return res;
	}

	/**
	 * Caches group id -> "prodId_begin_end;" entries, one per detail row, using the license
	 * activation and expiry dates set to start and end of day. Rows missing the product id or
	 * either date are logged and skipped. Returns the string for groupId, or null when the group
	 * has none.
	 */
	public static String reloadGroupLicFileValidDateCache(Long groupId) {
		String sql = "SELECT ld.FGROUPID FGROUPID, l.FPRODID FPRODID, l.FACTIVEDATE FACTIVEDATE,l.FEXPDATE FEXPDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID ";
		//key：groupId
		//value：prodId_开始时间_结束时间;prodId_开始时间_结束时间;
		Map<String, String> prodId2ValidDateStr = new HashMap<>(8);
		DB.query(DBRoute.base, sql, rs -> {
			while (rs.next()) {
				// ResultSet column lookup ignores case, so these lower-case names match the
				// upper-case aliases in the SQL.
				String groupIdStr = rs.getString("fgroupid");
				String prodId = rs.getString("fprodid");
				Date beginDate = rs.getDate("factivedate");
				Date endDate = rs.getDate("fexpdate");
				if(prodId == null || beginDate == null || endDate == null){
					logger.info("LicenseCache.reloadGroupLicFileValidDateCache:prodId={},beginDate={},endDate={}",prodId,beginDate,endDate);
					continue;
				}
				beginDate = LicenseUtil.getDateStartTime(beginDate);
				endDate = LicenseUtil.getDateEndTime(endDate);

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String beginStr = dateFormat.format(beginDate);
				String endStr = dateFormat.format(endDate);
				String beginStr_EndStr = prodId2ValidDateStr.get(groupIdStr);
				if(StringUtils.isBlank(beginStr_EndStr)) {
					prodId2ValidDateStr.put(groupIdStr, String.format("%s_%s_%s;", prodId, beginStr, endStr));
				}else {
					prodId2ValidDateStr.put(groupIdStr, String.format("%s%s_%s_%s;",beginStr_EndStr, prodId, beginStr, endStr));
				}
			}
			return true;
		});
		String type4LicFileValidDate = LicenseCacheMrg.getType4GroupLicFileValidDate();
		LicenseCacheMrg.clearCache(type4LicFileValidDate);
		LicenseCacheMrg.putCache(type4LicFileValidDate, prodId2ValidDateStr);
		// A group listed under two licenses ends up with two entries, for example
		// "P1_b1_e1;P2_b2_e2;".
		return prodId2ValidDateStr.get(groupId.toString());
	}
	
}
