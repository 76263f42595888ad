/*
 * Writes parsed license file content into license records: for each content map it derives group
 * begin and end dates from module details and rent ranges. It then inserts a license, or updates
 * those whose product instance code matches, rewriting detail counts and module app rows. The
 * update paths add ids to the caller's exceptionGroupIds set, which analysisExceptionLicense turns
 * into exceptionGroupMsg. group2Module2Info must be set beforehand for module rows to appear, and
 * isTest switches this instance's entity and table names to trial ones for good. Afterwards it
 * schedules a re-sync, caches watermark flags, recomputes legal-person assignment and can remap
 * user groups for 4.0.
 */
package kd.bos.license;

import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseTaskUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 用于更新许可信息的类
 */
public class LicenseUpdateService {

	/**
	 * Properties loaded for every license query here, including the detail entry and its nested
	 * group-app entry; any field read later from a loaded license, such as prodinstcode,
	 * productversion or the detail counts, has to appear in this list.
	 */
	private static final String SELECT_LICENSE_FIELDS = "tid,name,softwarename,prodinstcode,productno,type,activedate,expdate,industry,productversion,prodid,scenetype,"
			+ "lic_licensedetail.group,"
			+ "lic_licensedetail.totalcount,"
			+ "lic_licensedetail.assignedcount,"
			+ "lic_licensedetail.remaincount,"
			+ "lic_licensedetail.begindate,"
			+ "lic_licensedetail.enddate,"
			+ "licensegroupapps,"
			+ "licensegroupapps.bizapp,"
			+ "licensegroupapps.module,"
			+ "licensegroupapps.modulebegindate,"
			+ "licensegroupapps.moduleenddate";
	private static final String SELECT_USER_LIC_FIELDS = "user,group.number,syncstatus,status";
	/**
	 * Value of regUsers that marks a temporary license; it is compared with equals on the
	 * constant, so a null regUsers simply counts as not temporary.
	 */
	private static final String MCTEMPORARYLICENSE = "MCTEMPORARYLICENSE";
	private static final String PROP_REMAINCOUNT = "remaincount";
	private static final String PROP_ASSIGNEDCOUNT = "assignedcount";
	private static final String PROP_TOTALCOUNT = "totalcount";
	private static final String PROP_BEGINDATE = "begindate";
	private static final String PROP_ENDDATE = "enddate";
	private static final String PROP_GROUP = "group";
	private static final String PROP_EXPDATE = "expdate";
	private static final String PROP_PROD = "prodid";
	private static final String PROP_BIZAPP = "bizapp";
	private static final String PROP_MODULE = "module";
	/**
	 * These names are instance fields rather than constants because saveOrUpdateLicInfo with
	 * isTest overwrites the entity and table names with trial variants, and the change stays in
	 * force for every later call on the same instance.
	 */
	private String userLicenseGroupEntity = "lic_userlicensegroup";
	private String userLicenseGroupTable = "t_lic_userlicensegroup";
	private String licenseEntity = "lic_license";
	private String licenseDetailEntity = "lic_licensedetail";
	private String licenseDetailTable = "t_lic_licensedetail";
	private String licenseGroupAppsEntity = "licensegroupapps";
	private String licenseGroupAppsTable = "T_LIC_LICENSEGROUPAPPS";
	private static final String PROP_NUMBER = "number";
	private static final String PROP_SYNC_STATUS = "syncstatus";
	private static final String LIC_GROUP = "lic_group";
	private static final String LIC_MODULE = "lic_module";
	private static final Log logger = LogFactory.getLog(LicenseUpdateService.class);
	/**
	 * Caller-owned result map; the constructor seeds it, the update paths add group ids to its
	 * exceptionGroupIds set, and analysisExceptionLicense converts that set into exceptionGroupMsg
	 * and then replaces it with an empty set.
	 */
	private Map<String, Object> result;
	/**
	 * 外层key为计算后的分组编码，内层key为计算后的模块编码
	 */
	private Map<String, Map<String, Map<String, Object>>> group2Module2Info = new HashMap<>();

	public Map<String, Map<String, Map<String, Object>>> getGroup2Module2Info() {
		return group2Module2Info;
	}

	/**
	 * Stores the given map itself, keyed by group number and then module number; the three detail
	 * writers read it, and while it is empty none of them adds module app rows, so it has to be
	 * set before saveOrUpdateLicInfo runs.
	 */
	public void setGroup2Module2Info(Map<String, Map<String, Map<String, Object>>> group2Module2Info) {
		this.group2Module2Info = group2Module2Info;
	}

	/**
	 * Module numbers whose ids initailizeModuleRel loads in one query to build its fixed alias
	 * mapping; a number absent from lic_module leaves a null id in that mapping.
	 */
	private static final String[] presetModuleNumbers = new String[] {
			"DPA", "OCBMALL", "BBC", "OCBSOC", "MDR", "DMA", "OCDMA", "TRA",
			"KDEM", "EXP", "SAA", "OCSAA"
	};

	/**
	 * 构造方法
	 *
	 */
	public LicenseUpdateService(Map<String, Object> result) {
		// Seeds the caller's map before keeping it, so the map must be mutable and non-null, and
		// any earlier values under these two keys are overwritten; the id set is a HashSet because
		// later code casts it to one.
		result.put("exceptionGroupMsg", "");
		result.put("exceptionGroupIds", new HashSet<>(16));
		this.result = result;
	}

	/**
	 * 更新许可文件信息
	 * 
	 * @param contentMaps    许可信息
	 * @param licGroupInfo   分组信息
	 * @param groupAll       分组及数量
	 * @param groupCount     分组及许可分配数量
	 * @param groupModules   分组及模块信息
	 * @return List<String> 产品实例编号
	 */
	public List<String> saveOrUpdateLicInfo(List<Map<String, Object>> contentMaps, Map<String, Long> licGroupInfo, Map<String, Object> groupAll,
			Map<String, Integer> groupCount, Map<String, Set<String>> groupModules) throws ParseException {
		// Defaults the test flag to the high-availability check, so in that mode the trial
		// entities and tables are written.
		return saveOrUpdateLicInfo(contentMaps,licGroupInfo,groupAll,groupCount,groupModules, LicenseUtil.isHighAvailabilityMode());
	}

	/**
	 * 更新许可文件信息
	 * @param contentMaps    许可信息
	 * @param licGroupInfo   分组信息
	 * @param groupAll       分组及数量
	 * @param groupCount     分组及许可分配数量
	 * @param groupModules   分组及模块信息
	 * @param isTest         true:测试 false：正式
	 * @return List<String> 产品实例编号
	 */
	public List<String> saveOrUpdateLicInfo(List<Map<String, Object>> contentMaps, Map<String, Long> licGroupInfo, Map<String, Object> groupAll,
			Map<String, Integer> groupCount, Map<String, Set<String>> groupModules, boolean isTest) throws ParseException {
		// Passes no sync log, so computeLegalPersonAssign records no detail entries and stamps 0
		// as the sync log id.
		return saveOrUpdateLicInfo(contentMaps,licGroupInfo,groupAll,groupCount,groupModules,isTest,null);
	}

	/**
	 * 更新许可文件信息
	 * @param contentMaps    许可信息
	 * @param licGroupInfo   分组信息
	 * @param groupAll       分组及数量
	 * @param groupCount     分组及许可分配数量
	 * @param groupModules   分组及模块信息
	 * @param isTest         true:测试 false：正式
	 * @return List<String> 产品实例编号
	 */
	public List<String> saveOrUpdateLicInfo(List<Map<String, Object>> contentMaps, Map<String, Long> licGroupInfo, Map<String, Object> groupAll,
			Map<String, Integer> groupCount, Map<String, Set<String>> groupModules, boolean isTest,LicenseSyncLog licenseSyncLog) throws ParseException {
		// Only entity and table names are swapped; the property names licenseDetailEntity and
		// licenseGroupAppsEntity stay the same because the trial entity exposes its collections
		// under the same names.
		if (isTest) {
			// 高可用环境
			licenseEntity = "lic_license_trial";
			licenseDetailTable = "t_lic_licdetail_trial";
			licenseGroupAppsTable = "t_lic_licgroupapps_trial";
			userLicenseGroupEntity = "lic_userlicgroup_trial";
			userLicenseGroupTable = "t_lic_userlicgroup_trial";
		}
		List<String> productInstCodes = new ArrayList<>(contentMaps.size());
		boolean isTemporaryLicense = false;
		boolean isShowWaterMark = false;
		// Scene types of watermarked maps are queued so that poll at the end yields the one with
		// the highest WaterMarkPriority.
		PriorityQueue<String> sceneTypePriorityQueue = buildSceneTypePriorityQueue();
		//查询当前许可的版本
		DynamicObject[] licenses = BusinessDataServiceHelper.load(licenseEntity, SELECT_LICENSE_FIELDS, null);
		String srcVer = "";
		// 目标版本
		String desVer = "";
		// With several licenses, srcVer ends as the version of the last one in load order; it
		// stays empty when there are none.
		if(licenses != null && licenses.length>0){
			for (DynamicObject licenseObj : licenses){
				srcVer = licenseObj.getString("productversion");
			}
		}

		// Tracks the earliest rent-range begin date that lies after a module's chosen period,
		// across all modules and maps, together with the product instance that owns it; a non-null
		// value schedules a later re-sync.
		Date    latestUpdateDate=null;
		String  latestUpdateProdinstcode=null;

		for (Map<String,Object> contentMap : contentMaps) {
			Object source = contentMap.get("source");
			// KBC origin is a substring test on source, and it changes both the trial type codes
			// and the product lookup in setLicenseProperties.
			boolean isFromKBC = source != null && source.toString().contains("KBC");
			// A map counts as temporary if regUsers carries the marker or isTrial holds; the OR
			// keeps the overall flag true once any map sets it.
			boolean isTemporaryLicenseCurr = MCTEMPORARYLICENSE.equals(contentMap.get("regUsers")) || isTrial(contentMap, isFromKBC);
			isTemporaryLicense = isTemporaryLicense || isTemporaryLicenseCurr;
			Object showWatermarkObj = contentMap.get("showWatermark");
			// A missing showWatermark means true, while any string other than a case-insensitive
			// "true" parses to false.
			boolean showWatermark = showWatermarkObj == null ? true : Boolean.parseBoolean(showWatermarkObj.toString());
			if (showWatermark) {
				isShowWaterMark = true;
				String tempSceneType;
				// A temporary map queues TEMP, which ranks above PRD but below DEV, SIT and UAT; a
				// missing sceneType queues an empty string that ranks 0.
				if (isTemporaryLicenseCurr) {
					tempSceneType = "TEMP";
				} else {
					tempSceneType = contentMap.get("sceneType") == null ? "" : contentMap.get("sceneType").toString();
				}
				sceneTypePriorityQueue.add(tempSceneType);
			}
			boolean isContainCriGroup = false;
			// desVer ends as the version of the last map that carries one, and it is compared with
			// srcVer after the loop.
			Object versionObj = contentMap.get("productVersion");
			if(versionObj != null){
				desVer = versionObj.toString();
			}
			//产品实例编号
			String productInstanceID = contentMap.get("productInstanceID").toString();
			// 授权模块信息
			Object moduleDetails = contentMap.get("moduleDetails");
			// moduleDetails must be present and hold a JSON array of objects; each object's
			// moduleName is used as a group number in the maps below.
			List<Map<String, Object>> moduleList = (List<Map<String, Object>>) JSONObject.parseObject(moduleDetails.toString(), List.class);

			int size = moduleList.size();
			// 分组
			Set<String> licenseDetail = new HashSet<>(size);
			// 许可生效日期
			Object createDate = contentMap.get("createDate");
			// 许可过期日期
			Object expireDate = contentMap.get("expireDate");
			// 分组开始日期Map 判断是否有模块级别的设置的授权期限
			Map<String, Date> groupBeginDate = new HashMap<>(size);
			// 分组结束日期Map 判断是否有模块级别的设置的授权期限
			Map<String, Date> groupEndDate = new HashMap<>(size);

			for (Map<String, Object> moduleInfo : moduleList) {
                // Entries that are null or lack moduleName are skipped entirely, so they get no
                // dates and are not added to licenseDetail.
                if (null!=moduleInfo && null!=moduleInfo.get("moduleName")) {
					String moduleName = moduleInfo.get("moduleName").toString();
					// Blank names become the empty string and others are trimmed, so " G_X " and
					// "G_X" land on the same key.
					moduleName = StringUtils.isBlank(moduleName) ? "" : moduleName.trim();
					// Seeing the G_RSRI group anywhere in the map later triggers
					// putLicExpireTimeCache for formal syncs.
					isContainCriGroup = isContainCriGroup || "G_RSRI".equals(moduleName);
					licenseDetail.add(moduleName);
					// 若模块没有设置授权期限则使用许可的授权期限
					Object beginDateObj = moduleInfo.get("beginDate");
					if (beginDateObj == null) {
						beginDateObj = createDate;
					}
					Object endDateObj = moduleInfo.get("endDate");
					if (endDateObj == null) {
						endDateObj = expireDate;
					}
					// A malformed begin date throws ParseException out of the whole sync, while
					// parseObject2EndDate logs a malformed or missing end and yields the current
					// time instead.
					groupBeginDate.put(moduleName, parseObject2Date(beginDateObj));
					groupEndDate.put(moduleName, parseObject2EndDate(endDateObj));
					// An optional rentRange JSON array of beginDate and endDate pairs overrides
					// the dates set above when one of its periods can be used.
					Object rentRange = moduleInfo.get("rentRange");
					if (rentRange == null) {
						continue;
					}
					// Current time is read once per module so every range of that module is tested
					// against the same instant.
					Date now = TimeServiceHelper.now();
					List<Map<String, Object>> rentRangeList = (List<Map<String, Object>>) JSONObject
							.parseObject(rentRange.toString(), List.class);
					if (rentRangeList == null || rentRangeList.isEmpty()) {
						continue;
					}
					boolean isHit = false;
					Date hitBeginDate=null;
					// A range is active when its begin is strictly before now and its end strictly
					// after; if several are active, the last one in the list wins. Example: ranges
					// from 40 to 10 days ago and from 10 days ago to 20 days ahead pick the
					// second.
					for (Map<String, Object> rentMap : rentRangeList) {
						beginDateObj = rentMap.get("beginDate");
						endDateObj = rentMap.get("endDate");
						if (beginDateObj == null || endDateObj == null) {
							continue;
						}
						Date beginDate = parseObject2Date(beginDateObj);
						Date endDate = parseObject2EndDate(endDateObj);
						if (beginDate.before(now) && endDate.after(now)) {
							isHit = true;
							hitBeginDate=beginDate;
							groupBeginDate.put(moduleName, beginDate);
							groupEndDate.put(moduleName, endDate);
						}
					}
					// With no active range, the first listed range is used whether it lies in the
					// past or the future; if it lacks a date, the module keeps its earlier dates
					// and the look-ahead below is skipped.
					if(!isHit){
						beginDateObj = rentRangeList.get(0).get("beginDate");
						endDateObj = rentRangeList.get(0).get("endDate");
						if (beginDateObj == null || endDateObj == null) {
							continue;
						}
						Date beginDate=parseObject2Date(beginDateObj);
						hitBeginDate=beginDate;
						groupBeginDate.put(moduleName, beginDate);
						groupEndDate.put(moduleName, parseObject2EndDate(endDateObj));
					}

					// With more than one range, each begin date after the chosen one is a
					// candidate, and the earliest candidate overall is kept; equal dates switch
					// the owner to the later map. Example: chosen begin 10 days ago, others 50 and
					// 140 days ahead: 50 days ahead is kept.
					if (rentRangeList.size() > 1) {
						for (Map<String, Object> rentMap : rentRangeList) {
							Object beginDateOb = rentMap.get("beginDate");
							if(null==beginDateOb){
								continue;
							}
							Date beginDate = parseObject2Date(beginDateOb);
							if (null!=hitBeginDate && hitBeginDate.before(beginDate)) {
								if(null==latestUpdateDate){
									latestUpdateDate=beginDate;
									latestUpdateProdinstcode=productInstanceID;
								} else if(!latestUpdateDate.before(beginDate)) {
									latestUpdateDate=beginDate;
									latestUpdateProdinstcode=productInstanceID;
								}
							}
						}
					}
				}
			}

			//只有正式账套才进行记录
			if(!isTest && isContainCriGroup){
				putLicExpireTimeCache(contentMap);
			}
			// With no stored licenses, every map is inserted as a new license.
			if(licenses == null || licenses.length == 0){
				insertLicense(contentMap, licGroupInfo, groupAll, groupCount, licenseDetail, groupModules, groupBeginDate, groupEndDate);
				productInstCodes.add(productInstanceID);
			}else{
				boolean isFound = false;
				// Every stored license whose code matches is updated, so duplicate codes each
				// receive the same content.
				for(DynamicObject license:licenses){
					String prodInstCode = license.getString("prodinstcode");
					if(null != productInstanceID && productInstanceID.equals(prodInstCode)){
						updatePubCloudLic(contentMap, licGroupInfo, groupAll, license, licenseDetail, groupModules, groupBeginDate, groupEndDate, groupCount);
						productInstCodes.add(productInstanceID);
						isFound = true;
					}
				}
				// An unmatched code inserts a new license that inherits current assignment counts;
				// stored licenses with other codes are left as they are.
				if(!isFound){
					//对齐公有云换产品实例编码
					pubCloudExchangeLicenseProduct(contentMap, licGroupInfo, groupAll, groupCount, licenseDetail, groupModules, groupBeginDate, groupEndDate);
					productInstCodes.add(productInstanceID);
				}
			}
		}
		if(null != latestUpdateDate){
			//增加定时任务
			LicenseTaskUtil.createPlanInfoUpdateLicAndRestore(latestUpdateDate,latestUpdateProdinstcode);
		}

		logger.info("LicenseUpdateService.saveOrUpdateLicInfo:sceneTypePriorityQueue={}", sceneTypePriorityQueue.toString());
		// poll returns the top-ranked scene type, or null when no map showed a watermark;
		// updateTempLicCache stores null as an empty string.
		String sceneType = sceneTypePriorityQueue.poll();
		updateTempLicCache(isTemporaryLicense, isShowWaterMark, isTest, sceneType);
		//启用法人分配时重新计算法人分配数量
		if(LicenseServiceUtil.isEnableLegalPersonAssign() && !isTest) {
			computeLegalPersonAssign(licenseSyncLog);
		}
		//清除特征分组的授权模块
		clearFeatureGroupApps();
		// The 4.0 remap runs only for formal syncs when the new version is at least 4.0 and
		// differs from the stored one. Example: "3.0" to "4.0" runs it, "4.0" to "4.0" does not,
		// and a first import at "4.0" runs it because srcVer is empty.
		if(Float.parseFloat(desVer)  >= 4.0f && !srcVer.equals(desVer) && !isTest){
			updateUserLicenseData4V4();
		}
		return productInstCodes;
	}

	/**
	 * Recounts synced user rows per org and group, caps usednum in lic_legalassign at assignednum,
	 * marks surplus users and users of unassigned org-group pairs with sync status 3, then
	 * rewrites assigned and remaining counts on type '1' details; failures are logged, not thrown.
	 */
	private static void computeLegalPersonAssign(LicenseSyncLog log) {
		List<LicenseSyncDetailLog> logs = null;
		Map<Long, String> allGroupIdAndName = null;
		Map<Long, String> allGroupIdAndNumber = null;
		// Group name and number lookups are loaded only with a log because they serve only to
		// build log text.
		if(null != log){
			logs = log.getLogs();
			allGroupIdAndName = LicenseGroupUtil.getAllGroupIdAndName(null);
			allGroupIdAndNumber = LicenseGroupUtil.getAllGroupIdAndNumber();
		}
		try{
			Map<String, Integer> exceptionCount = new HashMap<>(16);
			// 更新用户组分配
			Map<String, Integer> usedMap = new HashMap<>();
			// Only rows with sync status '1' are counted, keyed as "orgId_groupId" so the
			// assignment rows can be matched by the same string.
			String sql = "SELECT FORGID ORGID, FGROUPID GROUPID, count(1) ucount FROM T_LIC_USERLICENSEGROUP ulg WHERE FSYNCSTATUS = '1' GROUP BY FORGID, FGROUPID";
			DB.query(DBRoute.base, sql, rs -> {
				while(rs.next()){
					Long legalPersonId = rs.getLong("ORGID");
					Long groupId = rs.getLong("GROUPID");
					Integer count = rs.getInt("ucount");
					usedMap.put(legalPersonId + "_" + groupId, count);
				}
                return true;
			});
			DynamicObject[] legalPersonAssign = BusinessDataServiceHelper.load("lic_legalassign", "group, org, assignednum, usednum", null);
			if(legalPersonAssign != null && legalPersonAssign.length > 0){
				for(DynamicObject dynamicObject : legalPersonAssign){
					Long groupId = dynamicObject.getLong("group_id");
					Long legalPersonId = dynamicObject.getLong("org_id");
					int assignedNum = dynamicObject.getInt("assignednum");
					String key = legalPersonId + "_" + groupId;
					Integer usedNum = usedMap.get(key);
					// An assignment with no synced users gets usednum 0.
					if (null == usedNum) {
						dynamicObject.set("usednum", 0);
					} else {
						// Surplus users are recorded for removal. Example: assignednum 5 and 8
						// synced users give usednum 5 and a surplus of 3, so later the 3 most
						// recently assigned rows get status 3.
						if (assignedNum < usedNum) {
							dynamicObject.set("usednum", assignedNum);
							exceptionCount.put(key, usedNum-assignedNum);
							if(null != log){
								String opDescription = String.format(ResManager.loadKDString("%1$s站点数不足。","UpdateLicGroupUser_36", "bos-license-business"), (allGroupIdAndName.get(groupId) + "(" + allGroupIdAndNumber.get(groupId) + ")"));
								LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可文件", "UpdateLicGroupUser_0", "bos-license-business"), opDescription);
								// 记录日志
								LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
								licenseSyncDetailLog.setLogType("3");
								licenseSyncDetailLog.setOperation("reduceTotal");
								licenseSyncDetailLog.setDescription(opDescription);
								licenseSyncDetailLog.setSuccess(false);
								logs.add(licenseSyncDetailLog);
							}
						} else {
							dynamicObject.set("usednum", usedNum);
						}
					}
					// Matched keys are removed so the keys left afterwards are org-group pairs
					// with synced users but no assignment row.
					usedMap.remove(key);
				}
				SaveServiceHelper.save(legalPersonAssign);
			}
			// Every user row of a leftover pair is set to sync status 3 and status 0 in one batch.
			if(!usedMap.isEmpty()) {
				List<Object[]> param = new ArrayList<>(16);
				for(String str : usedMap.keySet()){
					String[] split = str.split("_");
					Long groupId = Long.valueOf(split[1]);
					Object[] sqlParam={Long.valueOf(split[0]),Long.valueOf(split[1])};
					param.add(sqlParam);
					if(null != log) {
						String opDescription = String.format(ResManager.loadKDString("%1$s站点数不足。", "UpdateLicGroupUser_36", "bos-license-business"), (allGroupIdAndName.get(groupId) + "(" + allGroupIdAndNumber.get(groupId) + ")"));
						LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可文件", "UpdateLicGroupUser_0", "bos-license-business"), opDescription);
						// 记录日志
						LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
						licenseSyncDetailLog.setLogType("3");
						licenseSyncDetailLog.setOperation("reduceTotal");
						licenseSyncDetailLog.setDescription(opDescription);
						licenseSyncDetailLog.setSuccess(false);
						logs.add(licenseSyncDetailLog);
					}
				}
				if(!param.isEmpty()){
					// The log id is built into the statement text, with 0 when there is no log.
					sql = "UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '3', FSTATUS = '0',fsynclogid = "+(null == log ? 0L : log.getPkId().longValue())+" WHERE FORGID = ? AND FGROUPID = ?";
					DB.executeBatch(DBRoute.base, sql, param);
				}
			}
			// 更新用户资源绑定
			if(!exceptionCount.isEmpty()){
				Set<Long> ids = new HashSet<>(16);
				for(Map.Entry<String,Integer> countMap:exceptionCount.entrySet()){
					Integer reCount = countMap.getValue();
					String key = countMap.getKey();
					if(null != reCount && reCount > 0 && null != key){
						String[] split = key.split("_");
						SqlBuilder selectTopSql = new SqlBuilder();
						selectTopSql.append("select top ",new Object[0]);
						selectTopSql.append(String.valueOf(reCount),new Object[0]);
						selectTopSql.append(" fid from ",new Object[0]);
						selectTopSql.append("T_LIC_USERLICENSEGROUP",new Object[0]);
						// The org and group parts come from Long values formatted into the key, so
						// they are digits.
						selectTopSql.append(" where FORGID = ",new Object[0]).append(split[0],new Object[0]).append(" and ",new Object[0]);
						selectTopSql.append("FGROUPID = ",new Object[0]).append(split[1],new Object[0]);
						selectTopSql.append(" order by fassigntime desc ",new Object[0]);
						DB.query(DBRoute.base, selectTopSql, rs -> {
							Set<Long> result = new HashSet<>(16);
							while(rs.next()){
								result.add(rs.getLong("fid"));
							}
							// ids grows across the loop and the whole set is updated each time, so
							// earlier rows are written again with the same values.
							ids.addAll(result);
							return result;
						});
						updateLicSyncStatus(ids,log);
					}
				}
			}
			// 更新分组分配信息
			sql = "SELECT FGROUPID GROUPID, count(1) ucount FROM T_LIC_USERLICENSEGROUP ulg WHERE FSYNCSTATUS = '1' GROUP BY FGROUPID";
			Map<Long, Integer> licenseDetail = DB.query(DBRoute.base, sql, rs -> {
				Map<Long, Integer> licensedetail = new HashMap<>(16);
				while(rs.next()){
					Long groupId = rs.getLong("GROUPID");
					Integer count = rs.getInt("ucount");
					licensedetail.put(groupId,count);
				}
                return licensedetail;
            });
			if(!licenseDetail.isEmpty()){
				// Loads the formal lic_license entity by name, since this static method has no
				// access to the instance's trial names.
				DynamicObject[] licenses = BusinessDataServiceHelper.load("lic_license", SELECT_LICENSE_FIELDS, null);
				if(licenses != null && licenses.length > 0){
					for(DynamicObject licenseObj:licenses){
						DynamicObjectCollection licenseDetailCol = licenseObj.getDynamicObjectCollection("lic_licensedetail");
						if (licenseDetailCol == null || licenseDetailCol.isEmpty()) {
							continue;
						}
						for(DynamicObject licenseDetailObj:licenseDetailCol){
							DynamicObject group = licenseDetailObj.getDynamicObject("group");
							// Only type '1' groups are recounted; a group with no synced rows gets
							// 0. Example: totalcount 10 and 7 synced users give assigned 7 and
							// remaining 3.
							String groupType = group.getString("type");
							if(!groupType.equals("1")){
								continue;
							}
							Long groupId = Long.valueOf(group.getPkValue().toString());
							Integer assigned = licenseDetail.get(groupId);
							if (assigned == null) {
								assigned = 0;
							}
							int totalcount = licenseDetailObj.getInt("totalcount");
							licenseDetailObj.set("assignedcount", assigned);
							licenseDetailObj.set("remaincount", totalcount - assigned);
						}
					}
					SaveServiceHelper.save(licenses);
				}
			}
		}catch(Exception e){
			logger.error("LicenseUpdateService.saveOrUpdateLicInfo() update t_lic_legalassign error.", e);
		}
	}

	/**
	 * Sets the given user rows to sync status 3 and status 0 and stamps the log id, 0 without a
	 * log; a null or empty set does nothing.
	 */
	private static void updateLicSyncStatus(Set<Long> exceptionIdSet,LicenseSyncLog log) {
		if(CollectionUtils.isEmpty(exceptionIdSet)) {
			return;
		}
		SqlBuilder updateSql = new SqlBuilder()
				.append("UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '3', FSTATUS = '0',fsynclogid = ",new Object[0])
				.append((null == log ? "0" : String.valueOf(log.getPkId())),new Object[0])
				.append(" WHERE ",new Object[0]);
		updateSql.appendIn("FID", new ArrayList<>(exceptionIdSet));
		DB.execute(DBRoute.base, updateSql);
	}

	/**
	 * Entry point for recounting legal-person assignment without a sync log.
	 */
	static public void computeLegalPersonAssign() {
		computeLegalPersonAssign(null);
	}

	/**
	 * Deletes group-app rows under details whose group has type '2', except group 406, using the
	 * instance table names so trial tables are cleared in test mode; errors are logged.
	 */
	private void clearFeatureGroupApps() {
		String sql = "DELETE FROM " + licenseGroupAppsTable +
				" WHERE FENTRYID IN (SELECT FENTRYID FROM " + licenseDetailTable +
				" WHERE FGROUPID IN (SELECT FID FROM T_LIC_GROUP WHERE FTYPE = '2' AND FID <> 406)) ";
		try{
			DB.execute(DBRoute.base, sql);
		}catch(Exception e){
			logger.error("LicenseUpdateService.clearFeatureGroupApps() error", e);
		}
	}

	/**
	 * Copies all user license group rows into the backup table, then remaps group ids on the
	 * instance table, setting sync status '2' and status '0', and finally removes duplicates. The
	 * two steps are in separate try blocks, so a failed backup is logged and the remap still runs.
	 */
	private void updateUserLicenseData4V4() {
		LicenseServiceHelper.addLog(ResManager.loadKDString("同步许可", "LicenseUpdateService_2","bos-license-business"),
				ResManager.loadKDString("执行4.0许可数据升级", "LicenseUpdateService_3","bos-license-business"));
		try {
			String sql = "DELETE FROM T_LIC_USERLICENSEGROUPBAK";
			DB.execute(DBRoute.base, sql);
			sql = "INSERT INTO T_LIC_USERLICENSEGROUPBAK(FID, FUSERID, FGROUPID, FSYNCSTATUS, FSTATUS, FORGID) " +
					"SELECT FID, FUSERID, FGROUPID, FSYNCSTATUS, FSTATUS, FORGID FROM T_LIC_USERLICENSEGROUP ";
			DB.execute(DBRoute.base, sql);

		}catch (Exception e) {
			logger.error("LicenseUpdateService.updateUserLicenseData4V4() error", e);
			LicenseServiceHelper.addLog(ResManager.loadKDString("同步许可", "LicenseUpdateService_2","bos-license-business"),
					ResManager.loadKDString("执行4.0许可数据升级前的数据备份异常，请检查用户许可分组数据。", "LicenseUpdateService_4","bos-license-business"));
		}
		try {
			String sql = "UPDATE " + userLicenseGroupTable + " SET FGROUPID = 13, FSYNCSTATUS = '2', FSTATUS = '0' WHERE FGROUPID = 40 " ;
			DB.execute(DBRoute.base, sql);
			sql = "UPDATE " + userLicenseGroupTable + " SET FGROUPID = 401, FSYNCSTATUS = '2', FSTATUS = '0' WHERE FGROUPID IN(4, 5, 23, 104, 89, 25, 111, 116) " ;
			DB.execute(DBRoute.base, sql);
			sql = "UPDATE " + userLicenseGroupTable + " SET FGROUPID = 406, FSYNCSTATUS = '2', FSTATUS = '0' WHERE FGROUPID IN(34, 87, 88) " ;
			DB.execute(DBRoute.base, sql);
			// The four patterns match user type 3 as an element of a comma-separated list: alone,
			// first, last or in the middle.
			sql = "UPDATE " + userLicenseGroupTable + " SET FGROUPID = 412, FSYNCSTATUS = '2', FSTATUS = '0' WHERE FGROUPID = 9 AND FUSERID IN (SELECT FID FROM T_SEC_USER WHERE (FUSERTYPE = '3' ) OR (FUSERTYPE LIKE '3,%') OR (FUSERTYPE LIKE '%,3') OR (FUSERTYPE LIKE '%,3,%')) " ;
			DB.execute(DBRoute.base, sql);
			// Remapping can give a user two rows for one group; this keeps the lowest FID per user
			// and group. Example: one user's rows in groups 4 and 5 both become 401, so the higher
			// FID is deleted.
			sql = "DELETE FROM " + userLicenseGroupTable + " WHERE FID NOT IN (SELECT FID FROM (SELECT MIN(FID) FID FROM " + userLicenseGroupTable + " GROUP BY FUSERID, FGROUPID)T) " ;
			DB.execute(DBRoute.base, sql);
		}catch (Exception e) {
			logger.error("LicenseUpdateService.updateUserLicenseData4V4() error", e);
			LicenseServiceHelper.addLog(ResManager.loadKDString("同步许可", "LicenseUpdateService_2","bos-license-business"),
					ResManager.loadKDString("执行4.0许可数据升级异常，请检查用户许可分组数据。", "LicenseUpdateService_5","bos-license-business"));
		}
	}

	/**
	 * Writes the temporary-license, watermark and scene-type flags as "1"/"0" strings under the
	 * formal or trial cache type; failures are only logged.
	 */
	private void updateTempLicCache(boolean isTemporaryLicense, boolean isShowWaterMark, boolean isTrial, String sceneType) {
		try{
			String type4isTemporaryLicense = LicenseCacheMrg.getType4isTemporaryLicense();
			if(isTrial) {
				type4isTemporaryLicense = LicenseCacheMrg.getType4isTemporaryLicenseTrial();
			}
			Map<String, String> cacheMap = new HashMap<>(2);
			cacheMap.put("isTemLic", isTemporaryLicense ? "1" : "0");
			cacheMap.put("isShowWaterMark", isShowWaterMark ? "1" : "0");
			cacheMap.put("sceneType", sceneType == null ? "" : sceneType);
			LicenseCacheMrg.putCache(type4isTemporaryLicense, cacheMap);
		} catch (Exception e){
			logger.error("更新临时许可缓存标记异常", e);
		}
	}

	/**
	 * Inserts and saves the new license, then applies the synced user counts for each detail group
	 * and saves again. A count above the new total flags the group and keeps the counts
	 * insertLicense wrote from groupCount.
	 */
	private void pubCloudExchangeLicenseProduct(Map<String, Object> contentMap, Map<String, Long> licGroupInfo,
			Map<String, Object> groupAll, Map<String, Integer> groupCount, Set<String> licenseGroupDetail,Map<String, Set<String>> groupModules,
			Map<String, Date> groupBeginDate, Map<String, Date> groupEndDate) throws ParseException {
		DynamicObject license = insertLicense(contentMap, licGroupInfo, groupAll, groupCount, licenseGroupDetail, groupModules, groupBeginDate, groupEndDate);
		Map<String,Integer> userLicGroupFromDB = getUserLicGroupFromDB();
		DynamicObjectCollection dynamicObjectCollection = license.getDynamicObjectCollection(licenseDetailEntity);
		for (DynamicObject licenseDetail : dynamicObjectCollection) {
			String number = getLicenseGroupNumberById(licGroupInfo, licenseDetail.get(PROP_GROUP));
			if(null == number){
				continue;
			}
			licenseDetail.set(PROP_BEGINDATE, groupBeginDate.get(number));
			licenseDetail.set(PROP_ENDDATE, groupEndDate.get(number));
			// Removing the entry consumes each group's count once.
			Integer count = userLicGroupFromDB.remove(number);
			if (null == count) {
				continue;
			}
			int assignedCount = count;
			int newTotal = licenseDetail.getInt(PROP_TOTALCOUNT);
			if (assignedCount > newTotal) {
				Set<String> groupIds = (HashSet<String>)result.get("exceptionGroupIds");
				Object id = licGroupInfo.get(number);
				if(null != id){
					groupIds.add(id.toString());
				}
				continue;
			}
			licenseDetail.set(PROP_ASSIGNEDCOUNT, assignedCount);
			licenseDetail.set(PROP_REMAINCOUNT, newTotal - assignedCount);
		}
		// update rather than save, since insertLicense has already saved this license.
		SaveServiceHelper.update(new DynamicObject[]{license});
		analysisExceptionLicense();
	}

	/**
	 * Reverse lookup from group id to number by scanning licGroupInfo; group may be a Long id or a
	 * group object, anything else or no match gives null.
	 */
	private String getLicenseGroupNumberById(Map<String, Long> licGroupInfo, Object group) {
		Object groupId = null;
		if (group instanceof Long) {
			groupId = group;
		} else if (group instanceof DynamicObject) {
			groupId = ((DynamicObject) group).get("id");
		}
		Set<Map.Entry<String, Long>> entries = licGroupInfo.entrySet();
		for (Map.Entry<String, Long> entry : entries) {
			if (entry.getValue().equals(groupId)) {
				return entry.getKey();
			}
		}
		return null;
	}

	@SuppressWarnings("unused")
	private Object updatePrivateCloudLic(Map<String, Object> contentMap, Map<String, Long> licGroupInfo,
			Map<String, Object> groupAll, Map<String, Integer> groupCount, Set<String> licenseGroupDetail,Map<String, Set<String>> groupModules,
			Map<String, Date> groupBeginDate, Map<String, Date> groupEndDate) throws ParseException {
		// Loads only the license with this product instance code; the first match has its existing
		// details rewritten by updateLicAllotNumInfo, and saveLicDetail then adds the remaining
		// groups and saves.
		Object productInstanceID = contentMap.get("productInstanceID");
		QFilter productInsFilter = new QFilter("prodinstcode", "=", productInstanceID);
		//查询当前产品实例的许可
		DynamicObject[] licenses = BusinessDataServiceHelper.load(licenseEntity, SELECT_LICENSE_FIELDS, productInsFilter.toArray());
		if(licenses == null || licenses.length == 0){
			insertLicense(contentMap, licGroupInfo, groupAll, groupCount, licenseGroupDetail, groupModules, groupBeginDate, groupEndDate);
		}else{
			DynamicObject license = licenses[0];
			setLicenseProperties(license, contentMap);
			boolean isTemporaryLicense = MCTEMPORARYLICENSE.equals(contentMap.get("regUsers"));
			updateLicAllotNumInfo(licGroupInfo, groupAll, groupCount, license, isTemporaryLicense, licenseGroupDetail, groupModules, groupBeginDate, groupEndDate);
			saveLicDetail(groupAll, licGroupInfo, groupCount, license, isTemporaryLicense, licenseGroupDetail, groupModules, groupBeginDate, groupEndDate);
		}
		return productInstanceID;
	}

	private void updatePubCloudLic(Map<String, Object> contentMap, Map<String, Long> licGroupInfo,
			Map<String, Object> groupAll, DynamicObject license, Set<String> licenseGroupDetail,
			Map<String, Set<String>> groupModules, Map<String, Date> groupBeginDate,
			Map<String, Date> groupEndDate, Map<String, Integer> groupCount) throws ParseException {
		// Header fields are refreshed first; the detail rows are then reconciled against groupAll
		// and the license is saved once in saveLicDetail.
		setLicenseProperties(license, contentMap);
		// Builds module number to id sets: preset aliases first, then the real ids of every module
		// named in groupModules.
		Set<String> allModuleNumbers = new HashSet<>(16);

		for (Set<String> modules : groupModules.values()) {
			allModuleNumbers.addAll(modules);
		}

		DynamicObject[] existsModules = BusinessDataServiceHelper.load(LIC_MODULE, "id, number",
				new QFilter(PROP_NUMBER, "in", allModuleNumbers).toArray());
		Map<String, Set<String>> moduleNum2PK = new HashMap<>(existsModules.length);

		initailizeModuleRel(moduleNum2PK);

		for(DynamicObject module : existsModules) {
			String moduleNum = module.getString(PROP_NUMBER);
			String moduleId = module.getPkValue().toString();

			moduleNum2PK
				.computeIfAbsent(moduleNum, k -> new HashSet<>())
				.add(moduleId);
		}

		// Synced user counts keyed by group number; entries are removed as details consume them.
		Map<String, Integer> userLicGroupFromDB = getUserLicGroupFromDB();
		List<DynamicObject> needUpdateSynStatusGroupList = new ArrayList<>(10);
		DynamicObjectCollection dynamicObjectCollection = license.getDynamicObjectCollection(licenseDetailEntity);
		Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();
		Map<String, Integer> featureAssignCount = null;
		// Feature counts are fetched only when groupAll has entries; otherwise the map stays null
		// and updatePubCloudLicDetail treats feature counts as 0.
		if(MapUtils.isNotEmpty(groupAll)){
			featureAssignCount = getFeatureAssignCount(groupAll.keySet());
		}
		while (iterator.hasNext()) {
			DynamicObject licenseDetail = iterator.next();
			DynamicObject group = licenseDetail.getDynamicObject(PROP_GROUP);
			if (null == group) {
				continue;
			}
			String number = group.getString(PROP_NUMBER);
			// Removing the number leaves in licenseGroupDetail only groups missing from the
			// license, which saveLicDetail then adds.
			licenseGroupDetail.remove(number);
			Integer count = userLicGroupFromDB.remove(number);

			// 已有分组不在最新同步的分组中时，删除该分组并记为异常分组
			if (Objects.isNull(groupAll.get(number))) {
				iterator.remove();
				Set<String> groupIds = (HashSet<String>)result.get("exceptionGroupIds");
				groupIds.add(group.getPkValue().toString());
				continue;
			}
			Long currGroupId = licGroupInfo.get(number);
			// 分组信息为空的情况下，跳过
			if(Objects.isNull(currGroupId)){
				continue;
			}
			updatePubCloudLicDetail(groupAll, needUpdateSynStatusGroupList, licenseDetail, number, count, currGroupId.toString(),
					groupModules, moduleNum2PK, groupBeginDate, groupEndDate, featureAssignCount);
		}

		if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(needUpdateSynStatusGroupList)){
			SaveServiceHelper.save(needUpdateSynStatusGroupList.toArray(new DynamicObject[0]));
		}

		// Here the temporary flag comes only from regUsers, not from the trial test.
		boolean isTemporaryLicense = MCTEMPORARYLICENSE.equals(contentMap.get("regUsers"));
		saveLicDetail(groupAll, licGroupInfo, groupCount, license, isTemporaryLicense, licenseGroupDetail, groupModules, groupBeginDate, groupEndDate);
		
		// 分析异常许可
		analysisExceptionLicense();
	}

	private void updatePubCloudLicDetail(Map<String, Object> groupAll,
								List<DynamicObject> needUpdateSynStatusGroupList,
								DynamicObject licenseDetail, String number, Integer userLicGroupCount,
								String currGroupId, Map<String, Set<String>> groupModules,
								Map<String, Set<String>> moduleNum2PK, Map<String, Date> groupBeginDate,
								Map<String, Date> groupEndDate,
									 Map<String, Integer> featureAssCountMap){
		// Dates are set first, so even a capped group gets the new period.
		licenseDetail.set(PROP_BEGINDATE, groupBeginDate.get(number));
		licenseDetail.set(PROP_ENDDATE, groupEndDate.get(number));
		// 取最近同步的分组总数
		Object synCount = groupAll.get(number);
		// 如果最新同步分组中不包含当前分组
		if (Objects.isNull(synCount)) {
			licenseDetail.set(PROP_TOTALCOUNT, 0);
			licenseDetail.set(PROP_ASSIGNEDCOUNT, 0);
			licenseDetail.set(PROP_REMAINCOUNT, 0);
			Set<String> groupIds = (HashSet<String>)result.get("exceptionGroupIds");
			groupIds.add(currGroupId);
			return;
		}
		// 原已分组人数，如果为空则使用特征化功能关联分组。
		int featureAssignedCount = 0;
		if(featureAssCountMap != null){
			Integer count = featureAssCountMap.get(number);
			featureAssignedCount = null == count ? 0 : count;
		}

		int assignedCount = null == userLicGroupCount ? featureAssignedCount : userLicGroupCount;
		int newTotal = Integer.parseInt(synCount.toString());
		// Over-assignment caps the row and returns before the app rows are rebuilt. Example: 12
		// assigned and a new total of 10 give 10, 10 and 0, and the group is flagged.
		if (assignedCount > newTotal) {
			licenseDetail.set(PROP_TOTALCOUNT, newTotal);
			licenseDetail.set(PROP_ASSIGNEDCOUNT, newTotal);
			licenseDetail.set(PROP_REMAINCOUNT, 0);
			Set<String> groupIds = (HashSet<String>)result.get("exceptionGroupIds");
			// 已分配数量大于最新同步的分组总数时，已分配数量记为分组总数，并记为异常分组
			groupIds.add(currGroupId);
			return;
		}
		licenseDetail.set(PROP_TOTALCOUNT, newTotal);
		licenseDetail.set(PROP_ASSIGNEDCOUNT, assignedCount);
		licenseDetail.set(PROP_REMAINCOUNT, newTotal - assignedCount);
		DynamicObjectCollection licGroupApps = licenseDetail.getDynamicObjectCollection(licenseGroupAppsEntity);
		DynamicObjectType licGroupAppsType = licGroupApps.getDynamicObjectType();

		// 清空授权应用明细
		licGroupApps.clear();

		//填充授权信息
		Map<String, Map<String, Map<String, Object>>> group2Module2Info = getGroup2Module2Info();
		Map<String, Map<String, Object>> module2Info = group2Module2Info.get(number);
		Set<String> moduleNumbers = groupModules.get(number);
		// 如果模块编号或者模块信息为空，则跳过该条分组的授权信息更新
		if (moduleNumbers != null && !moduleNumbers.isEmpty() && module2Info != null) {
			for (String moduleNum : moduleNumbers) {
				// 尝试根据对应的信息拿到模块的授权编码
				Set<String> moduleIds = moduleNum2PK.get(moduleNum);
				Map<String, Object> moduleInfo = module2Info.get(moduleNum);
				// 模块授权编码为空或者没有明细信息，则无需插入模块信息
				if (moduleIds == null || moduleIds.isEmpty() || moduleInfo == null || module2Info.isEmpty()) {
					continue;
				}
				// Module-level dates from group2Module2Info, under lower-case keys, take
				// precedence over the group's dates.
				Object moduleBeginDate = moduleInfo.get("begindate") != null ? moduleInfo.get("begindate") : groupBeginDate.get(number);
				Object moduleEndDate = moduleInfo.get("enddate") != null ? moduleInfo.get("enddate") : groupEndDate.get(number);
				// One module number can map to several ids through the preset aliases, giving one
				// app row per id; null ids from aliases whose target module is missing are
				// skipped.
				for (String moduleId : moduleIds) {
					if(StringUtils.isBlank(moduleId)){
						continue;
					}
					DynamicObject licGroupAppObj = new DynamicObject(licGroupAppsType);
					licGroupAppObj.set(PROP_MODULE, Long.valueOf(moduleId));
					licGroupAppObj.set("modulebegindate", moduleBeginDate);
					licGroupAppObj.set("moduleenddate", moduleEndDate);
					licGroupApps.add(licGroupAppObj);
				}
			}
		}
		}

	/**
	 * 将用户许可分组的同步状态改为目标状态，返回是否有变更
	 */
	private boolean setUserLicGroupSynStatus(List<DynamicObject> userLicGroups, List<DynamicObject> updateList, int targetStatus) {
		// Changes only rows whose sync status differs, sets status "1" just for target 1 and "0"
		// otherwise, collects the changed rows in updateList and returns whether any changed; an
		// empty input returns false.
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(userLicGroups)) {
			return false;
		}
		boolean needResetAssignedCountNum = false;
		for (DynamicObject userLicGroup : userLicGroups) {
			if (targetStatus != userLicGroup.getInt(PROP_SYNC_STATUS)) {
				needResetAssignedCountNum = true;
				userLicGroup.set(PROP_SYNC_STATUS, targetStatus);
				userLicGroup.set("status", targetStatus == 1 ? "1" : "0");
				updateList.add(userLicGroup);
			}
		}
		return needResetAssignedCountNum;
	}

	private Map<String,Integer> getUserLicGroupFromDB(){
		// Counts synced user rows per group and returns them by group number; ids that have no
		// number or are keys of getLicenseGroup("2") are left out, and with no groups at all an
		// empty map is returned.
		Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup("2");
		Map<Long,String> allGroupIdAndNumber = LicenseGroupUtil.getAllGroupIdAndNumber();
		if(null != allGroupIdAndNumber && !allGroupIdAndNumber.isEmpty()){
			Map<String,Integer> result = new HashMap<>(16);
			SqlBuilder sql = new SqlBuilder();
			sql.append("SELECT fgroupid, count(1) fcount FROM T_LIC_USERLICENSEGROUP WHERE fsyncstatus = '1' ",new Object[0]);
			sql.append(" GROUP BY fgroupid",new Object[0]);
			DB.query(DBRoute.base, sql, rs -> {
				while(rs.next()){
					Long groupId = rs.getLong("fgroupid");
					String groupNumber = allGroupIdAndNumber.get(groupId);
					if(StringUtils.isBlank(groupNumber)){
						continue;
					}
					if(licenseGroup.containsKey(String.valueOf(groupId))){
						continue;
					}
					int assignCount = rs.getInt("fcount");
					result.put(groupNumber, assignCount);
				}
				return null;
			});
			return result;
		}
		return Collections.emptyMap();
	}

	/**
	 * Stores create time plus three months as epoch milliseconds under "temtime", preferring a
	 * non-blank licCreateDate over createDate; Calendar clamps the day to the target month's
	 * length, and with neither date nothing is stored.
	 */
	private void putLicExpireTimeCache(Map<String, Object> contentMap) throws ParseException {
		Object createDate = contentMap.get("licCreateDate");
		if(null == createDate || StringUtils.isBlank(createDate.toString())){
			createDate = contentMap.get("createDate");
		}
		if(null == createDate){
			return;
		}
		Date create = parseObject2Date(createDate);
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(create);
		calendar.add(Calendar.MONTH, 3);
		LicenseCacheMrg.putCache(LicenseCacheMrg.getType4IsCtrlAmount(),"temtime",String.valueOf(calendar.getTime().getTime()));
	}

	private DynamicObject insertLicense(Map<String, Object> contentMap, Map<String, Long> licGroupInfo,
			Map<String, Object> groupAll, Map<String, Integer> groupCount, Set<String> licenseDetail,Map<String, Set<String>> groupModules,
			Map<String, Date> groupBeginDate, Map<String, Date> groupEndDate) throws ParseException {
		// Builds a new license from the content, sets the header fields, then saveLicDetail adds
		// one detail per group number in licenseDetail and saves; the saved object is returned for
		// further edits.
		DynamicObjectType licenseType = EntityMetadataCache.getDataEntityType(licenseEntity);
		DynamicObject license = new DynamicObject(licenseType);
		// 设置许可生效日期
		Object createDate = contentMap.get("createDate");
		// activedate is the create day at midnight; a malformed createDate throws ParseException.
		license.set("activedate", parseObject2Date(createDate));
		// 设置产品实例编号
		license.set("prodinstcode", contentMap.get("productInstanceID"));
		// 设置产品ID    产品编号
		license.set("product", contentMap.get("productID"));
		license.set("softwarecode", contentMap.get("softwareCode"));
		setLicenseProperties(license,contentMap);
		Object regUsers = contentMap.get("regUsers");
		// 是否临时许可
		boolean isTemporaryLicense = MCTEMPORARYLICENSE.equals(regUsers);

		saveLicDetail(groupAll, licGroupInfo, groupCount, license, isTemporaryLicense, licenseDetail, groupModules, groupBeginDate, groupEndDate);
		return license;
	}

	/**
	 * Copies shared header fields. The fixed software name for temporary licenses is applied after
	 * name is set, so name keeps the content value while softwarename gets the fixed one.
	 */
	private void setLicenseProperties(DynamicObject license, Map<String, Object> contentMap) throws ParseException {
		Object expireDate = contentMap.get("expireDate");
		license.set(PROP_EXPDATE, parseObject2EndDate(expireDate));
		// 设置产品行业
		license.set("industry", contentMap.get("industry"));
		// 设置版本号
		license.set("productversion", contentMap.get("productVersion"));
		// 设置用户名称
		license.set("productno", contentMap.get("userName"));
		// 设置产品名称
		Object softWareName = contentMap.get("softwareName");
		license.set("name", softWareName);
		Object tid = contentMap.get("tid");
		if(null != tid){
			license.set("tid", tid);
		}
		Object prodTagObj = contentMap.get("productTag");
		String productTag = prodTagObj == null ? "default" : prodTagObj.toString();
		Object source = contentMap.get("source");
		boolean isFromKBC = source != null && source.toString().contains("KBC");
		boolean isTemporaryLicense = MCTEMPORARYLICENSE.equals(contentMap.get("regUsers"));
		if (isTemporaryLicense) {
			softWareName = "kingdee eas nextcloud V1.0";
		}
		if(softWareName != null){
			license.set("softwarename", softWareName);
			QFilter filter = new QFilter("prodnumber", "=", softWareName.toString());
			// KBC licenses find their product by producttag, "default" when absent, others by
			// prodnumber; prodid is set only when exactly one product matches.
			if(isFromKBC) {
				filter = new QFilter("producttag", "=", productTag);
			}
			DynamicObject[] prods = BusinessDataServiceHelper.load("lic_isvprod","", filter.toArray());
			if(prods != null && prods.length == 1){
				license.set("prodid", prods[0].getPkValue());
			}
		}
		boolean isTrial = isTrial(contentMap, isFromKBC);
		// 设置场景标识
		license.set("scenetype", isTrial || isTemporaryLicense ? "TEMP" : contentMap.get("sceneType"));
		// 设置许可类型
		license.set("type", isTrial ? 2 : 1);
	}

	/**
	 * An explicit trial "true" decides at once; otherwise type codes decide: "0", "2" or "3" for
	 * KBC, "1" or "2" for others. Example: type 1 is trial for a non-KBC license but not for a KBC
	 * one.
	 */
	public static boolean isTrial(Map<String, Object> contentMap, boolean isFromKBC) {
		boolean isTrial = false;
		Object trial = contentMap.get("trial");
        if (trial != null) {
            isTrial = Boolean.parseBoolean(trial.toString());
        }
        Object type = contentMap.get("type");
		if (type != null && !isTrial) {
			if (isFromKBC) {
				isTrial = "0".equals(String.valueOf(type)) || "2".equals(String.valueOf(type)) || "3".equals(String.valueOf(type));
			} else {
				isTrial = "1".equals(String.valueOf(type)) || "2".equals(String.valueOf(type));
			}
		}
		return isTrial;
	}

	/**
	 * 转换为日期，时间设为当天23:59:59
	 *
	 * @param date 被转换日期对象或字符串
	 * @return 转换结果
	 */
	public static Date parseObject2EndDate(Object date) {
		// Parses a full "yyyy-MM-dd HH:mm:ss" timestamp, drops the time by formatting and
		// reparsing the day, then sets 23:59:59 with zero milliseconds. A null or date-only value
		// fails the parse and the logged catch returns the current time.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		try {
			Date parse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date.toString());
			String returnStr = format.format(parse);
			cal.setTime(format.parse(returnStr));
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
		} catch (Exception e){
			logger.error("日期转换异常", e);
		}
		return cal.getTime();
	}


	/**
	 * Maps each given number of a type '2' group to the assignedcount stored on its formal license
	 * detail; if a group has several details, the last row read wins, and empty input returns an
	 * empty map.
	 */
	private Map<String, Integer> getFeatureAssignCount(Collection<String> numbers) {
		Map<String, Integer> featureAssignMap = new HashMap<>(16);
		if(org.apache.commons.collections4.CollectionUtils.isEmpty(numbers)){
			return featureAssignMap;
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fnumber, fassignedcount from t_lic_group a inner join t_lic_licensedetail b on a.fid  = b.fgroupid  where a.ftype ='2' and ", new Object[0]);
		sql.appendIn("fnumber", new ArrayList<>(numbers));
		DB.query(DBRoute.base, sql, rs ->{
			while(rs.next()){
				String number = rs.getString("fnumber");
				Integer assignedcount = rs.getInt("fassignedcount");
				featureAssignMap.put(number, assignedcount);
			}
			return true;
		});
		return featureAssignMap;
	}

	private void updateLicAllotNumInfo(Map<String, Long> licGroupInfo, Map<String, Object> groupAll, Map<String, Integer> groupCount, DynamicObject license, boolean isTemporaryLicense, Set<String> licenseGroupDetail, Map<String, Set<String>> groupModules, Map<String, Date> groupBeginDate, Map<String, Date> groupEndDate) {
		DynamicObjectCollection dynamicObjectCollection = license.getDynamicObjectCollection(licenseDetailEntity);
		Map<String, Integer> licToCountMap = new HashMap<>(16);
		// Feature counts take precedence over groupCount for non-temporary licenses below.
		Map<String, Integer> featureAssignCount = getFeatureAssignCount(groupAll.keySet());
		// Temporary licenses recount assigned users for their current groups, then let feature
		// counts override those values.
		if (isTemporaryLicense && org.apache.commons.collections4.CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
			Set<String> numbers = new HashSet<>(dynamicObjectCollection.size());
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				DynamicObject group = dynamicObject.getDynamicObject(PROP_GROUP);
				numbers.add(group.getString(PROP_NUMBER));
			}
			licToCountMap = getAssignCountByNumbers(numbers);
			licToCountMap.putAll(featureAssignCount);
		}

		Set<String> allModuleNumbers = new HashSet<>(16);

		for (Set<String> modules : groupModules.values()) {
			allModuleNumbers.addAll(modules);
		}

		DynamicObject[] existsModules = BusinessDataServiceHelper.load(LIC_MODULE, "id, number",
				new QFilter(PROP_NUMBER, "in", allModuleNumbers).toArray());
		Map<String, Set<String>> moduleNum2PK = new HashMap<>(existsModules.length);
		// 将部分默认模块的数据全部映射关联起来
		initailizeModuleRel(moduleNum2PK);

		for (DynamicObject module : existsModules) {
			String moduleNum = module.getString(PROP_NUMBER);
			String moduleId = module.getPkValue().toString();

			moduleNum2PK
					.computeIfAbsent(moduleNum, k -> new HashSet<>())
					.add(moduleId);
		}
		Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();
		while (iterator.hasNext()) {
			DynamicObject dynamicObject = iterator.next();
			DynamicObject group = dynamicObject.getDynamicObject(PROP_GROUP);
			// Detail rows without a group are removed.
			if (group == null) {
				iterator.remove();
				continue;
			}
			String number = group.getString(PROP_NUMBER);
			// Groups missing from groupAll or groupCount are zeroed, removed, and dropped from
			// licenseGroupDetail so saveLicDetail does not re-add them.
			if (groupAll.get(number) == null || groupCount.get(number) == null) {
				dynamicObject.set(PROP_TOTALCOUNT, 0);
				dynamicObject.set(PROP_ASSIGNEDCOUNT, 0);
				dynamicObject.set(PROP_REMAINCOUNT, 0);
				iterator.remove();
				licenseGroupDetail.remove(number);
				continue;
			} else {
				Integer sum = Integer.valueOf(groupAll.get(number).toString());
				dynamicObject.set(PROP_TOTALCOUNT, sum);
				Integer assignCount = featureAssignCount.get(number);
				// Non-temporary example: groupAll 20, groupCount 5 and no feature count give total
				// 20, assigned 5 and remaining 15.
				int count = null == assignCount ? Integer.parseInt(groupCount.get(number).toString()) : assignCount;
				if (isTemporaryLicense) {
					count = licToCountMap.get(number);
				}
				dynamicObject.set(PROP_ASSIGNEDCOUNT, count);
				dynamicObject.set(PROP_REMAINCOUNT, sum - count);
				// 修改授权开始日期和结束日期
				dynamicObject.set(PROP_BEGINDATE, groupBeginDate.get(number));
				dynamicObject.set(PROP_ENDDATE, groupEndDate.get(number));
				DynamicObjectCollection licGroupApps = dynamicObject.getDynamicObjectCollection(licenseGroupAppsEntity);
				DynamicObjectType licGroupAppsType = licGroupApps.getDynamicObjectType();
				// 清空原有授权应用明细
				licGroupApps.clear();

				Set<String> moduleNumbers = groupModules.get(number);
				Map<String, Map<String, Map<String, Object>>> group2Module2Info = getGroup2Module2Info();
				Map<String, Map<String, Object>> module2Info = group2Module2Info.get(number);
				if (moduleNumbers != null && !moduleNumbers.isEmpty() && module2Info != null && !module2Info.isEmpty()) {
					for (String moduleNum : moduleNumbers) {
						// 尝试根据对应的信息拿到模块的授权编码
						Set<String> moduleIds = moduleNum2PK.get(moduleNum);
						Map<String, Object> moduleInfo = module2Info.get(moduleNum);
						// 模块授权编码为空，则无需插入模块信息
						if (moduleIds == null || moduleIds.isEmpty()) {
							continue;
						}

						Object moduleBeginDate = moduleInfo.get("begindate") != null ? moduleInfo.get("begindate") : groupBeginDate.get(number);
						Object moduleEndDate = moduleInfo.get("enddate") != null ? moduleInfo.get("enddate") : groupEndDate.get(number);
						for (String moduleId : moduleIds) {
							DynamicObject licGroupAppObj = new DynamicObject(licGroupAppsType);
							licGroupAppObj.set(PROP_MODULE, Long.valueOf(moduleId));
							licGroupAppObj.set("modulebegindate", moduleBeginDate);
							licGroupAppObj.set("moduleenddate", moduleEndDate);
							licGroupApps.add(licGroupAppObj);
						}
					}
				}
			}
			//删除已经更新过的entry
			licenseGroupDetail.remove(number);
		}
	}

	/**
	 * Appends a detail row for each number still in licenseGroupDetail and saves the whole
	 * license, which also persists changes made earlier to its existing rows.
	 */
	private void saveLicDetail(Map<String, Object> groupAll, Map<String, Long> licGroupInfo, Map<String, Integer> groupCount, DynamicObject license, boolean isTemporaryLicense, Set<String> licenseGroupDetail, Map<String, Set<String>> groupModules, Map<String, Date> groupBeginDate, Map<String, Date> groupEndDate) {
		DynamicObjectCollection dynamicObjectCollection = license.getDynamicObjectCollection(licenseDetailEntity);
		DynamicObjectType licenseDetailType = dynamicObjectCollection.getDynamicObjectType();
		Set<String> allModuleNumbers = new HashSet<>(16);

		for (Set<String> modules : groupModules.values()) {
			allModuleNumbers.addAll(modules);
		}

		DynamicObject[] existsModules = BusinessDataServiceHelper.load(LIC_MODULE, "id, number",
				new QFilter(PROP_NUMBER, "in", allModuleNumbers).toArray());
		Map<String, Set<String>> moduleNum2PK = new HashMap<>(existsModules.length);

		initailizeModuleRel(moduleNum2PK);

		for(DynamicObject module : existsModules) {
			String moduleNum = module.getString(PROP_NUMBER);
			String moduleId = module.getPkValue().toString();

			moduleNum2PK
					.computeIfAbsent(moduleNum, k -> new HashSet<>())
					.add(moduleId);
		}
		//插入新的entry
		for (String number : licenseGroupDetail) {
			DynamicObject dynamicObject = new DynamicObject(licenseDetailType);
			int sum = 0;
			// Missing totals or assignments default to 0, so a new group with no counts gets 0, 0
			// and 0.
			if (groupAll.containsKey(number)) {
				sum = Integer.parseInt(groupAll.get(number).toString());
			}
			int count = 0;
			if (groupCount.containsKey(number)) {
				count = Integer.parseInt(groupCount.get(number).toString());
			}
			Long groupId = licGroupInfo.get(number);
			// A number without a known id, or with id 0, is logged as unrecognized and gets no
			// row.
			if (groupId == null || licGroupInfo.get(number).equals(0L)) {
				LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可", "LicenseUpdateService_6","bos-license-business"),
						String.format(ResManager.loadKDString("当前程序无法识别分组编码为 %1$s 的分组，请管理员确认程序版本是否可用。", "LicenseUpdateService_7","bos-license-business"), number));
				continue;
			}
			dynamicObject.set(PROP_GROUP, licGroupInfo.get(number));
			dynamicObject.set(PROP_TOTALCOUNT, sum);
			dynamicObject.set(PROP_ASSIGNEDCOUNT, count);
			dynamicObject.set(PROP_REMAINCOUNT, sum - count);
			//设置分组授权开始日期和结束日期
			dynamicObject.set(PROP_BEGINDATE, groupBeginDate.get(number));
			dynamicObject.set(PROP_ENDDATE, groupEndDate.get(number));

			DynamicObjectCollection licGroupApps = dynamicObject.getDynamicObjectCollection(licenseGroupAppsEntity);
			DynamicObjectType licGroupAppsType = licGroupApps.getDynamicObjectType();
			Set<String> moduleNumbers = groupModules.get(number);
			Map<String, Map<String, Map<String, Object>>> group2Module2Info = getGroup2Module2Info();
			Map<String, Map<String, Object>> module2Info = group2Module2Info.get(number);

			if (moduleNumbers != null && !moduleNumbers.isEmpty() && module2Info != null && !module2Info.isEmpty()) {
				for (String moduleNum : moduleNumbers) {
					Set<String> moduleIds = moduleNum2PK.get(moduleNum);
					Map<String, Object> moduleInfo = module2Info.get(moduleNum);
					if (moduleIds == null || moduleIds.isEmpty() || moduleInfo == null || moduleInfo.isEmpty()) {
						continue;
					}

					Object moduleBeginDate = moduleInfo.get("begindate") != null ? moduleInfo.get("begindate") : groupBeginDate.get(number);
					Object moduleEndDate = moduleInfo.get("enddate") != null ? moduleInfo.get("enddate") : groupEndDate.get(number);
					for (String moduleId : moduleIds) {
						if(StringUtils.isBlank(moduleId)){
							continue;
						}
						DynamicObject licGroupAppObj = new DynamicObject(licGroupAppsType);
						licGroupAppObj.set(PROP_MODULE, Long.valueOf(moduleId));
						licGroupAppObj.set("modulebegindate", moduleBeginDate);
						licGroupAppObj.set("moduleenddate", moduleEndDate);
						licGroupApps.add(licGroupAppObj);
					}
				}
			}

			dynamicObjectCollection.add(dynamicObject);
		}
		SaveServiceHelper.save(license.getDataEntityType(), new DynamicObject[]{license});
	}

	/**
	 * Parses a full "yyyy-MM-dd HH:mm:ss" timestamp and returns that day at local midnight; a
	 * malformed value throws ParseException and null throws when toString is called.
	 */
	public static Date parseObject2Date(Object date) throws ParseException {
		DateFormat returnFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date parse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date.toString());
		String returnStr = returnFormat.format(parse);
		return returnFormat.parse(returnStr);
	}

	/**
	 * Starts every given number at 0 so groups without synced users still report 0; each result
	 * row overwrites the entry for the number allGroupIdAndNumber yields for its fgroupid,
	 * skipping blank numbers.
	 */
	private Map<String, Integer> getAssignCountByNumbers(Collection<String> numbers) {
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(numbers)) {
			return Collections.emptyMap();
		}
		Map<Long, String> allGroupIdAndNumber = LicenseGroupUtil.getAllGroupIdAndNumber();
		if (null != allGroupIdAndNumber && !allGroupIdAndNumber.isEmpty()) {
			Map<String, Integer> licToCountMap = new HashMap<>(numbers.size());
			for (String number : numbers) {
				licToCountMap.put(number, 0);
			}
			SqlBuilder sql = new SqlBuilder();
			sql.append("SELECT fgroupid, count(1) fcount FROM T_LIC_USERLICENSEGROUP WHERE fsyncstatus = '1' AND ",
					new Object[0]);
			sql.appendIn("fgroupid", new ArrayList<>(numbers));
			sql.append(" GROUP BY fgroupid", new Object[0]);
			DB.query(DBRoute.base, sql, rs -> {
				while (rs.next()) {
					String groupId = rs.getString("fgroupid");
					String groupNumber = allGroupIdAndNumber.get(groupId);
					if (StringUtils.isBlank(groupNumber)) {
						continue;
					}
					int assignCount = rs.getInt("fcount");
					licToCountMap.put(groupNumber, assignCount);
				}
				return null;
			});
			return licToCountMap;
		}
		return Collections.emptyMap();
	}

	/**
	 * 汇总异常分组信息到结果中
	 */
	private void analysisExceptionLicense(){
		// Builds one message naming each exception group, or "id = x" when no name is found,
		// joined by full-width commas with the last one removed. Example: ids 7 and 9 with only 7
		// named "A" end with "A，id = 9".
		Set<String> groupIds = (HashSet<String>)result.get("exceptionGroupIds");
		if(org.apache.commons.collections4.CollectionUtils.isEmpty(groupIds)){
			return;
		}
		StringBuilder exceptionGroupMsg = new StringBuilder(
				ResManager.loadKDString("同步许可部分分组异常，异常分组为：", "LicenseUpdateService_1","bos-license-business"));
		for(String groupId : groupIds){
			String name = LicenseGroupUtil.getLicenseGroup(groupId).get(groupId);
			if(StringUtils.isNotBlank(name)){
				exceptionGroupMsg.append(name).append('，');
				continue;
			}
			exceptionGroupMsg.append("id = ").append(groupId).append('，');
		}
		// 去除掉最后的逗号
		exceptionGroupMsg.deleteCharAt(exceptionGroupMsg.length() - 1);
		// The builder itself is stored, and a fresh set replaces the old one so the next analysis
		// reports only newly flagged groups.
		result.put("exceptionGroupMsg", exceptionGroupMsg);
		result.put("exceptionGroupIds", new HashSet<>(16));
	}

	/**
	 * Adds fixed aliases: DPA gets the ids of DPA and OCBMALL, BBC those of BBC and OCBSOC, MDR
	 * those of MDR, DMA and OCDMA, TRA and EXP both that of KDEM, SAA those of SAA and OCSAA; a
	 * preset number missing from lic_module adds null.
	 */
	private void initailizeModuleRel(Map<String, Set<String>> moduleNum2PK){
		Map<String, String> number2ID = new HashMap<>(presetModuleNumbers.length);
		DynamicObject[] modules = BusinessDataServiceHelper.load("lic_module", "number",
				new QFilter[]{new QFilter(PROP_NUMBER, "in", presetModuleNumbers)});

		// 预置模块编码与模块ID的映射
		for (DynamicObject module : modules) {
			number2ID.put(module.getString(PROP_NUMBER), module.getPkValue().toString());
		}

		// 预置模块编码与授权模块的对应关系
		moduleNum2PK
				.computeIfAbsent("DPA", k -> new HashSet<>(2))
				.add(number2ID.get("DPA"));

		moduleNum2PK
				.computeIfAbsent("DPA", k -> new HashSet<>(2))
				.add(number2ID.get("OCBMALL"));

		moduleNum2PK
				.computeIfAbsent("BBC", k -> new HashSet<>(2))
				.add(number2ID.get("BBC"));

		moduleNum2PK
				.computeIfAbsent("BBC", k -> new HashSet<>(2))
				.add(number2ID.get("OCBSOC"));

		moduleNum2PK
				.computeIfAbsent("MDR", k -> new HashSet<>(2))
				.add(number2ID.get("MDR"));

		moduleNum2PK
				.computeIfAbsent("MDR", k -> new HashSet<>(2))
				.add(number2ID.get("DMA"));

		moduleNum2PK
				.computeIfAbsent("MDR", k -> new HashSet<>(2))
				.add(number2ID.get("OCDMA"));

		moduleNum2PK
				.computeIfAbsent("TRA", k -> new HashSet<>(2))
				.add(number2ID.get("KDEM"));

		moduleNum2PK
				.computeIfAbsent("EXP", k -> new HashSet<>(2))
				.add(number2ID.get("KDEM"));

		moduleNum2PK
				.computeIfAbsent("SAA", k -> new HashSet<>(2))
				.add(number2ID.get("SAA"));

		moduleNum2PK
				.computeIfAbsent("SAA", k -> new HashSet<>(2))
				.add(number2ID.get("OCSAA"));
	}

	/**
	 * 更新许可分组下的模块权限
	 */
	public static void updateLicenseGroupModule(){
		// Runs two passes: first fills the module id of group-app rows whose module is null or 0,
		// creating modules as needed, then creates a module for each listed app that has none;
		// each pass logs its own failures.
		List<Object[]> updateLicenseGroupModuleParamList = new ArrayList<>();
		// 获取所有模块信息，减少每次插入一条数据的时候需要查询所有模块的编码
		Map<String, Long> allModules = getAllModulesFromDB();
		// 查询所有没有绑定模块的数据
		String licenseGroupModuleSql = "select ld.fgroupid fgroupid, lga.fdetailid fdetailid, fbizappid from t_lic_licensedetail ld inner join t_lic_licensegroupapps lga on ld.fentryid = lga.fentryid where fmoduleid is null or fmoduleid = 0";
		try {
			// Rows come from the basedata route; a biz app id that AppMetadataCache cannot name is
			// skipped.
			DataSet ds = DB.queryDataSet(LicenseUpdateService.class.getName(), DBRoute.basedata,
					licenseGroupModuleSql, new Object[0]);
			try {
				Iterator<Row> iter = ds.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					Long detailID = row.getLong("fdetailid");
					String bizAppID = row.getString("fbizappid");
					String appNumber = AppMetadataCache.getAppNumberById(bizAppID);
					if (StringUtils.isEmpty(appNumber)) {
						continue;
					}
					Long moduleId = getModuleId(bizAppID, appNumber, allModules);
					if (moduleId != null) {
						updateLicenseGroupModuleParamList.add(new Object[] {moduleId, detailID});
					}
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
		// The batch runs even if the query failed partway, applying whatever ids were resolved
		// before the failure.
		if (updateLicenseGroupModuleParamList != null && updateLicenseGroupModuleParamList.size() > 0) {
			String updateLicenseGroupModuleSQL = "update t_lic_licensegroupapps set fmoduleid = ? where fdetailid = ?";
			DB.executeBatch(DBRoute.basedata, updateLicenseGroupModuleSQL, updateLicenseGroupModuleParamList);
		}

		List<DynamicObject> modules4Add = new ArrayList<>(64);
		// Lists apps with isv 'kingdee', a master id of a single space, and zh_CN names.
		String queryAllAppSql = "select app.fnumber fnumber, appl.fname fname from t_meta_bizapp app INNER JOIN t_meta_bizapp_l appl ON app.fid = appl.fid where fisv = 'kingdee' and fmasterid = ' ' and appl.flocaleid = 'zh_CN';";
		try {
			DataSet ds = DB.queryDataSet(LicenseUpdateService.class.getName(), DBRoute.meta,
					queryAllAppSql, new Object[0]);
			try {
				Iterator<Row> iterator = ds.iterator();
				while (iterator.hasNext()) {
					Row row = iterator.next();
					String number = row.getString("fnumber").toUpperCase(Locale.ENGLISH);
					String name = row.getString("fname");
					// Module numbers are compared in upper case; each new module is added to
					// allModules so the same number is not inserted twice in one run.
					if (allModules.get(number) != null) {
						continue;
					}
					Long moduleId = generateSinglePk();
					insertModuleInfo2DB(moduleId, number.toUpperCase(Locale.ENGLISH), name);
					allModules.put(number, moduleId);
				}
				if (!modules4Add.isEmpty()) {
					SaveServiceHelper.save(modules4Add.toArray(new DynamicObject[0]));
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private static long generateSinglePk() {
		// Draws one id from the t_lic_module id sequence.
		return DB.genLongIds("t_lic_module", 1)[0];
	}

	private static Map<String, Long> getAllModulesFromDB() {
		String sql = "select fid, fnumber from t_lic_module;";
		// Keys are upper-cased, so numbers differing only in case collapse to the last row read.
		return DB.query(DBRoute.base, sql, rs -> {
			Map<String, Long> result = new HashMap<>(128);
			while (rs.next()) {
				result.put(rs.getString("fnumber").toUpperCase(Locale.ENGLISH), rs.getLong("fid"));
			}
			return result;
		});
	}

	/**
	 * 获取模块的id，如果模块不存在，则自动插入对应的模块信息
	 */
	private static Long getModuleId(String appId, String moduleNumber, Map<String, Long> allModules) {
		// A blank number is resolved from the app id; an unknown number creates a module named
		// after its app, or after the number when the app lookup fails or returns nothing, and
		// caches the new id in allModules.
		if (StringUtils.isBlank(moduleNumber)) {
			moduleNumber = AppMetadataCache.getAppNumberById(appId);
			if (!StringUtils.isBlank(moduleNumber)) {
				moduleNumber = moduleNumber.toUpperCase(Locale.ENGLISH);
			}
		}
		if (StringUtils.isBlank(moduleNumber)) {
			return null;
		}
		Long moduleId = allModules.get(moduleNumber.toUpperCase(Locale.ENGLISH));
		if (moduleId == null) {
			LocaleString moduleName = null;
			AppInfo appInfo = null;
			try {
				appInfo = AppMetadataCache.getAppInfoByNumber(moduleNumber.toLowerCase(Locale.ENGLISH));
			} catch (Exception e) {
				logger.error("编码为" + moduleNumber + "的应用找不到", e);
			}
			if (appInfo == null) {
				moduleName = new LocaleString(moduleNumber);
			} else {
				moduleName = appInfo.getName();
			}
			moduleId = generateSinglePk();
			insertModuleInfo2DB(moduleId, moduleNumber.toUpperCase(Locale.ENGLISH), moduleName.toString());
			allModules.put(moduleNumber.toUpperCase(Locale.ENGLISH), moduleId);
		}
		return moduleId;
	}

	private static void insertModuleInfo2DB(Long moduleId, String moduleNumber, String moduleName) {
		// Writes the module row with group 0, then its zh_CN name row with a generated string key.
		String moduleSql = "INSERT INTO t_lic_module(fid, fnumber, fgroupid) VALUES (?, ?, 0);";
		DB.execute(DBRoute.base, moduleSql, new Object[] {moduleId, moduleNumber});
		moduleSql = "INSERT INTO t_lic_module_l(fpkid, fid, flocaleid, fname) VALUES (?, ?, 'zh_CN', ?);";
		DB.execute(DBRoute.base, moduleSql, new Object[] {DB.genStringId("t_lic_module_l"), moduleId, moduleName});

	}

	/**
	 * 水印优先级，值越大优先级越高
	 */
	private static final Map<String, Integer> WaterMarkPriority = new HashMap<>();

	static {
		// Higher values win in buildSceneTypePriorityQueue, so DEV outranks SIT, UAT, TEMP and
		// PRD.
		WaterMarkPriority.put("DEV", 100000);
		WaterMarkPriority.put("SIT", 10000);
		WaterMarkPriority.put("UAT", 1000);
		WaterMarkPriority.put("TEMP", 100);
		WaterMarkPriority.put("PRD", 10);
	}

	public static PriorityQueue<String> buildSceneTypePriorityQueue() {
		// The comparator compares b to a so the queue head is the highest priority; unknown or
		// empty types rank 0. Example: PRD, TEMP and "" queued make poll return TEMP.
		return new PriorityQueue<>((o1, o2) -> {
			Integer a = WaterMarkPriority.get(o1) == null ? 0 : WaterMarkPriority.get(o1);
			Integer b = WaterMarkPriority.get(o2) == null ? 0 : WaterMarkPriority.get(o2);
			return b.compareTo(a);
		});
	}
}
