/*
 * Maintains the cloud, app and entity gray blacklists from gray feature schemes. Saving removes
 * features whose gray status is Success or Suspend, loads the matching lic_grayfeaturescheme
 * records and collects only the entries flagged as black into three lists. Each non-empty list is
 * sent to GrayBlackListServiceHelper, and then the gray feature cache is cleared. Deleting by
 * feature ids reads the scheme entry tables through SQL and reuses each row's stored product.
 * Deleting by feature numbers loads schemes the same way saving does.
 */
package kd.bos.license.gray;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.license.constant.GrayLicApplyStatusEnum;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayAppBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayCloudBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayEntityBLInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.runmode.GrayBlackListServiceHelper;
import kd.bos.util.CollectionUtils;

public class UpdateGrayBlackList {
	private static Log logger = LogFactory.getLog(UpdateGrayBlackList.class);
	
	/**
	 * 由灰度特性信息生成灰度黑名单
	 */
	public void saveBlackListByFeatures(List<String> features) {
		// Null or empty input throws before any query runs.
		if(CollectionUtils.isEmpty(features)) {
			throw new KDBizException(ResManager.loadKDString("特性编码为空。", "UpdateGrayBlackList_0", "bos-license-business", new Object[0]));
		}
		//过滤已灰度成功的灰度范围
		QFilter filterNumber = new QFilter("grayfeature.number", "in", features);
		DynamicObjectCollection allFeatures = QueryServiceHelper.query("lic_grayfeature", "grayfeature.number,status", filterNumber.toArray());
		if(CollectionUtils.isNotEmpty(allFeatures)) {
			// Keyed by feature number; if several rows share a number, the last one read wins.
			Map<String, DynamicObject> grayLicInfoMap = new HashMap<>(allFeatures.size());
			for(DynamicObject each:allFeatures) {
				grayLicInfoMap.put(each.getString("grayfeature.number"), each);
			}
			// Removes entries from the caller's list in place, so the list must support
			// Iterator.remove and the caller sees the filtered result. Features with no
			// lic_grayfeature row are kept. Example: ["A","B"] with A in Success becomes ["B"].
			Iterator<String> it = features.iterator();
			while (it.hasNext()) {
				String feature = it.next();
				if (grayLicInfoMap.containsKey(feature)) {
					DynamicObject info = grayLicInfoMap.get(feature);
					String status = info.getString("status");
					//灰度成功和灰度暂停的范围不下发
					if (GrayLicApplyStatusEnum.Success.toString().equals(status) || GrayLicApplyStatusEnum.Suspend.toString().equals(status)) {
						it.remove();
					}
				}
			}
		}
		// Throws when every requested feature was filtered out, so nothing is sent to the
		// blacklist services.
		if(CollectionUtils.isEmpty(features)) {
			throw new KDBizException(ResManager.loadKDString("没有要加入黑名单的特性。", "UpdateGrayBlackList_1", "bos-license-business", new Object[0]));
		}
		
		// Product is 2 when getModeType() returns 4, otherwise 1, and is stamped on every info
		// built below.
		int product = LicenseServiceHelper.getModeType() == 4 ? 2:1;
		List<GrayCloudBLInfo> grayCloudInfos = new ArrayList<>(3);
		List<GrayAppBLInfo> grayAppInfos = new ArrayList<>(3);
		List<GrayEntityBLInfo> grayEntityInfos = new ArrayList<>(3);
		String select = "number,gray_cloud,cloud_name,isblack_cloud,gray_app,app_name,isblack_app,gray_object,object_name,app,isblack_obj";
		QFilter filter = new QFilter("number", "in", features);
		QFilter[] filters = {filter};
		// Feature numbers without a scheme record simply contribute no entries.
		DynamicObject[] schemeDoc = BusinessDataServiceHelper.load("lic_grayfeaturescheme", select, filters);
		// For each scheme, cloud and app entries contribute their base-data number. Entity entries
		// also carry the number of their app. Unflagged entries are ignored.
		for(DynamicObject graySchemeObj:schemeDoc) {
			DynamicObjectCollection grayCloudDoc = graySchemeObj.getDynamicObjectCollection("gray_cloud");
			for(DynamicObject cloudEntry:grayCloudDoc) {
				if(cloudEntry.getBoolean("isblack_cloud")) {
					GrayCloudBLInfo cloudBLInfo = new GrayCloudBLInfo(cloudEntry.getString("cloud_name.number"), product);
					grayCloudInfos.add(cloudBLInfo);
				}
			}
			
			DynamicObjectCollection grayAppDoc = graySchemeObj.getDynamicObjectCollection("gray_app");
			for(DynamicObject appEntry:grayAppDoc) {
				if(appEntry.getBoolean("isblack_app")) {
					GrayAppBLInfo grayAppBLInfo = new GrayAppBLInfo(appEntry.getString("app_name.number"), product);
					grayAppInfos.add(grayAppBLInfo);
				}
			}
			
			DynamicObjectCollection formDoc = graySchemeObj.getDynamicObjectCollection("gray_object");
			for(DynamicObject formEntry:formDoc) {
				if(formEntry.getBoolean("isblack_obj")) {
					GrayEntityBLInfo grayEntityBLInfo = new GrayEntityBLInfo(formEntry.getString("object_name.number"), product, formEntry.getString("app.number"));
					grayEntityInfos.add(grayEntityBLInfo);
				}
			}
		}
		
		// Each result stays null when its list was empty, which is what the log line then shows.
		Map<String, Object> saveCloudBlackListRes = null;
		Map<String, Object> saveAppBlackListRes = null;
		Map<String, Object> saveEntityBlackListRes = null;
		if(grayCloudInfos.size() > 0) {
			saveCloudBlackListRes = GrayBlackListServiceHelper.saveCloudBlackList(grayCloudInfos);
		}

		if(grayAppInfos.size() > 0) {
			saveAppBlackListRes = GrayBlackListServiceHelper.saveAppBlackList(grayAppInfos);
		}

		if(grayEntityInfos.size() > 0) {
			saveEntityBlackListRes = GrayBlackListServiceHelper.saveEntityBlackList(grayEntityInfos);
		}
		
		// Runs even when all three lists were empty and nothing was saved.
		LicenseGrayCache.clearAllGrayFeatureInfo();

		logger.info("UpdateGrayBlackList#saveBlackListByFeatures:saveCloudBlackListRes={},saveAppBlackListRes={},saveEntityBlackListRes={}", saveCloudBlackListRes, saveAppBlackListRes, saveEntityBlackListRes);

	}
	
	/**
	 * Does not filter by gray status. Rows are read straight from the three scheme entry tables
	 * where fid is in the given ids, and each row's own fproduct is used instead of the current
	 * mode type. The lists are filled inside the query callbacks. The delete helpers are called
	 * only for non-empty lists.
	 */
	public void deleteBlackListByFeatureIds(final List<Object> deleteGrayFeatureIds) {
		List<GrayCloudBLInfo> deleteGrayCloudInfos = new ArrayList<>(3);
		SqlBuilder queryCloudSql = new SqlBuilder();
		queryCloudSql.append("select fcloudid,fcloudnum,fproduct,fisblack from t_lic_grayfeatschecld where", new Object[0]);
		queryCloudSql.appendIn("fid", deleteGrayFeatureIds);
		// Only rows with fisblack true are kept; the callback's null return value is ignored.
		DB.query(DBRoute.basedata, queryCloudSql, (ResultSet resultSet) -> {
			while (resultSet.next()) {
				if(resultSet.getBoolean("fisblack")) {
					deleteGrayCloudInfos.add(new GrayCloudBLInfo(resultSet.getString("fcloudnum"), resultSet.getInt("fproduct")));
				}
			}
			return null;
		});
		
		List<GrayAppBLInfo> deleteGrayAppInfos = new ArrayList<>(3);
		SqlBuilder queryAppSql = new SqlBuilder();
		queryAppSql.append("select fappid,fappnum,fproduct,fisblack from t_lic_grayfeatscheapp where", new Object[0]);
		queryAppSql.appendIn("fid", deleteGrayFeatureIds);
		DB.query(DBRoute.basedata, queryAppSql, (ResultSet resultSet) -> {
			while (resultSet.next()) {
				if(resultSet.getBoolean("fisblack")) {
					deleteGrayAppInfos.add(new GrayAppBLInfo(resultSet.getString("fappnum"), resultSet.getInt("fproduct")));
				}
			}
			return null;
		});
		
		List<GrayEntityBLInfo> deleteGrayObjectInfos = new ArrayList<>(3);
		SqlBuilder queryObjectSql = new SqlBuilder();
		queryObjectSql.append("select fappid,fappnum,fentityid,fentitynum,fproduct,fisblack from t_lic_grayfeatscheobj where", new Object[0]);
		queryObjectSql.appendIn("fid", deleteGrayFeatureIds);
		DB.query(DBRoute.basedata, queryObjectSql, (ResultSet resultSet) -> {
			while (resultSet.next()) {
				if(resultSet.getBoolean("fisblack")) {
					deleteGrayObjectInfos.add(new GrayEntityBLInfo(resultSet.getString("fentitynum"), resultSet.getInt("fproduct"), resultSet.getString("fappnum")));
				}
			}
			return null;
		});
		
		if(deleteGrayCloudInfos.size() > 0) {
			GrayBlackListServiceHelper.deleteCloudBlackList(deleteGrayCloudInfos);
		}
		
		if(deleteGrayAppInfos.size() > 0) {
			GrayBlackListServiceHelper.deleteAppBlackList(deleteGrayAppInfos);
		}
		
		if(deleteGrayObjectInfos.size() > 0) {
			GrayBlackListServiceHelper.deleteEntityBlackList(deleteGrayObjectInfos);
		}
	}
	
	/**
	 * Unlike saving, empty input only logs and returns, and no status filtering is done. Every
	 * info below is built with product 1, whatever getModeType returns.
	 */
	public void deleteBlackListByFeatures(List<String> features) {
		if(CollectionUtils.isEmpty(features)) {
			logger.info("UpdateGrayBlackList#deleteBlackListByFeatures features is empty");
			return;
		}
		List<GrayCloudBLInfo> grayCloudInfos = new ArrayList<>(3);
		List<GrayAppBLInfo> grayAppInfos = new ArrayList<>(3);
		List<GrayEntityBLInfo> grayEntityInfos = new ArrayList<>(3);
		String select = "number,gray_cloud,cloud_name,isblack_cloud,gray_app,app_name,isblack_app,gray_object,object_name,app,isblack_obj";
		QFilter filter = new QFilter("number", "in", features);
		QFilter[] filters = {filter};
		DynamicObject[] schemeDoc = BusinessDataServiceHelper.load("lic_grayfeaturescheme", select, filters);
		for(DynamicObject graySchemeObj:schemeDoc) {
			DynamicObjectCollection grayCloudDoc = graySchemeObj.getDynamicObjectCollection("gray_cloud");
			for(DynamicObject cloudEntry:grayCloudDoc) {
				if(cloudEntry.getBoolean("isblack_cloud")) {
					GrayCloudBLInfo cloudBLInfo = new GrayCloudBLInfo(cloudEntry.getString("cloud_name.number"), 1);
					grayCloudInfos.add(cloudBLInfo);
				}
			}
			
			DynamicObjectCollection grayAppDoc = graySchemeObj.getDynamicObjectCollection("gray_app");
			for(DynamicObject appEntry:grayAppDoc) {
				if(appEntry.getBoolean("isblack_app")) {
					GrayAppBLInfo grayAppBLInfo = new GrayAppBLInfo(appEntry.getString("app_name.number"), 1);
					grayAppInfos.add(grayAppBLInfo);
				}
			}
			
			DynamicObjectCollection formDoc = graySchemeObj.getDynamicObjectCollection("gray_object");
			for(DynamicObject formEntry:formDoc) {
				if(formEntry.getBoolean("isblack_obj")) {
					GrayEntityBLInfo grayEntityBLInfo = new GrayEntityBLInfo(formEntry.getString("object_name.number"), 1, formEntry.getString("app.number"));
					grayEntityInfos.add(grayEntityBLInfo);
				}
			}
		}
		
		// Results stay null when their list was empty; they are only logged, and LicenseGrayCache
		// is not cleared here.
		Map<String, Object> deleteCloudBlackListRes = null;
		Map<String, Object> deleteAppBlackListRes = null;
		Map<String, Object> deleteEntityBlackListRes = null;
		if(grayCloudInfos.size() > 0) {
			deleteCloudBlackListRes = GrayBlackListServiceHelper.deleteCloudBlackList(grayCloudInfos);
		}
		
		if(grayAppInfos.size() > 0) {
			deleteAppBlackListRes = GrayBlackListServiceHelper.deleteAppBlackList(grayAppInfos);
		}
		
		if(grayEntityInfos.size() > 0) {
			deleteEntityBlackListRes = GrayBlackListServiceHelper.deleteEntityBlackList(grayEntityInfos);
		}
		
		logger.info("UpdateGrayBlackList#deleteBlackListByFeatures:deleteCloudBlackListRes={},deleteAppBlackListRes={},deleteEntityBlackListRes={}", deleteCloudBlackListRes, deleteAppBlackListRes, deleteEntityBlackListRes);
	}
}
