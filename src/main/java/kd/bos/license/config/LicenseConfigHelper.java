/*
 * Builds the license control list: it works out a product version from the deployment mode and
 * environment, reads encoded control files from the classpath, decodes them and merges their
 * app/business-object/group entries into one LicenseConfig. A separate "latest version" list is
 * built the same way. ISV product lists are added after each product's model file passes a
 * signature check. That check compares an MD5 digest of the model file with the sign data held in
 * the product's control file. Parsing also fills shared license caches: business object to
 * product, module control version, and a circuit-breaker flag for ISV loading. The class also
 * exposes string encode/decode helpers that share one static CryptoAlgorithm instance.
 */
package kd.bos.license.config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.EncryptUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.CollectionUtils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class LicenseConfigHelper {
	
	private static final Log logger = LogFactory.getLog(LicenseConfigHelper.class);
	
	private static final String LICENSEGROUPENTITY = "lic_group"; // 授权组
	
	/**
	 * Entity queried for the "maxadaptedver" field when the mode type is 4, both for the base
	 * version and for the latest-version list.
	 */
	private static final String ENTITY_PRODUCT = "lic_isvprod";

	/**
	 * Shared by EncryStringToString and StringToEncryString, so both directions use the same key
	 * bytes.
	 */
	private static final CryptoAlgorithm cryptoAlgorithm = new LicenseConfigHelper.RSACryptoAlgorithm();


	/**
	 * 获取控制清单
	 * 
	 * @return LicenseConfig 控制清单
	 **/
	public static LicenseConfig getLicenseConfig() {
		// Fetches the list remotely from the basedata service. Any result that is not a
		// LicenseConfig, including null, is logged and returned as null, so callers must check for
		// null.
		Object licenseConfig = DispatchServiceHelper.invokeBOSService("basedata", "ILicenseService", "getLicenseConfig",
				new Object[0]);
		if (licenseConfig instanceof LicenseConfig) {
			return (LicenseConfig) licenseConfig;
		}
		logger.error("微服务调用获取控制清单失败");
		return null;

	}

	/**
	 * 获取控制清单
	 * (1)确定产品版本
	 * (2)根据模式类型和产品版本获取对应的控制清单文件并解析
	 * (3)加载"最新版本"的控制清单
	 * (4)加载ISV许可控制清单
	 */
	public static LicenseConfig getLicenseConfigImpl() {
		// Order matters: the version is fixed first, then the base files, the latest list and the
		// ISV lists are loaded. Base-file errors are fatal only in mode 4. A latest-list error is
		// always fatal. An ISV error never is.
		LicenseConfig config = new LicenseConfig();
		// 初始化 productVersion
		String productVersion = "7.0";

		// The OEM check wins over the mode type for the first pick, but mode 4 still overrides
		// that pick below.
		boolean isOEM = DevVerifyServiceHelper.isOEMEnv();
		int modelType = LicenseServiceHelper.getModeType();
		// 找出 productVersion 的值
		if (isOEM) {
			// OEM环境取系统中最大的产品版本
			String version = null;
			List<Map<String, String>> productInfos = LicenseServiceHelper.getProductInfos();
			if (!CollectionUtils.isEmpty(productInfos)) {
				for (Map<String, String> productInfo : productInfos) {
					String productversion = productInfo.get("productversion");
					// Keeps a running maximum. The first entry seeds it, and a later entry
					// replaces it when compareVersion reports it as higher. An empty list leaves
					// "7.0".
					if (null == version || LicenseUtil.compareVersion(productversion, version)) {
						version = productversion;
					}
				}
			}
			if (null != version) {
				productVersion = version;
			}
		} else {
			// Mode 4 skips getProductVersion, because its version comes only from the license
			// record or product query below.
			if (4 != modelType) {
				productVersion = LicenseServiceHelper.getProductVersion();
			}
		}
		// 模式类型为4时，从许可记录或产品信息中读取产品版本
		if (4 == modelType) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("lic_license",
					"productversion", new QFilter[] { new QFilter("prodid", "=", "2D3=SA5XL/93") });
			// With no license record, the product's maxadaptedver is used. If no product row
			// exists either, the earlier pick stays.
			if (null == dynamicObject) {
				DynamicObject product = QueryServiceHelper.queryOne(ENTITY_PRODUCT, "maxadaptedver",
						new QFilter("producttag", "=", "PN-05-2023-0310").toArray());
				if (null != product) {
					productVersion = product.getString("maxadaptedver");
				}
			} else {
				String xkVersion = dynamicObject.getString("productversion");
				// A record with a blank version falls back to "2.1".
				productVersion = StringUtils.isBlank(xkVersion) ? "2.1" : xkVersion;
			}
		}
		// 根据模式类型和产品版本加载控制清单文件并解析
		List<String> fileNames = getLicenseControlListFileName(modelType, productVersion);
		String encryText;
		byte[] xml;
		for (String fileName : fileNames) {
			try {
				encryText = readLicenseConfig(fileName);
				xml = EncryStringToByte(encryText);
				config.getAppBizObjGroupCol().addAll(LicenseConfig.createByString(xml).getAppBizObjGroupCol());
			} catch (Exception e) {
				logger.error(
						"License getLicenseConfig Error : Can't parse license configfile,please check!" + e);
				if (4 == modelType) {
					throw new KDException(BosErrorCode.configNotFound,
							"License getLicenseConfig Error : Can't parse license configfile,please check!");
				}
			}
		}
		// 初始化"最新版本"的控制清单
		try {
			config.setLastestAppBizObjGroupCol(getLatestLicCtrlCol(modelType, productVersion));
		} catch (Exception e) {
			logger.error("解析最新版本的许可控制清单信息异常", e);
			throw new KDException(BosErrorCode.configNotFound, "Latest licenseconfig file not found ");
		}
		// 增加isv许可控制清单
		try {
			// Any exception from any ISV product aborts all ISV entries. The entries gathered so
			// far are already in a separate collection, so none of them are added.
			config.getAppBizObjGroupCol().addAll(getAllIsvPordAppBizObjGroupCol());
			// 如果解析成功，清除许可初始化熔断标志，方便下次解析
			LicenseCache.clearCircuitBreaker("isvCtrl");
		} catch (Exception e) {
			logger.error("解析ISV许可控制清单信息异常,isv license config file parse error.", e);
			AppLogInfo appLogInfo = new AppLogInfo();
			appLogInfo.setBizAppID("83bfebc8000037ac");
			appLogInfo.setBizObjID("lic_license");
			appLogInfo.setOpDescription(ResManager.loadKDString("加载ISV控制清单失败，详情请查看monitor日志，关键字：license config。",
					"LicenseConfigHelper_6", "bos-license-business", new Object[0]));
			appLogInfo
					.setOpName(ResManager.loadKDString("加载ISV控制清单", "LicenseConfigHelper_7", "bos-license-business"));
			LogServiceHelper.addLog(appLogInfo);
			// Marks ISV loading as failed in the circuit-breaker cache. The flag is cleared only
			// by a later successful load.
			LicenseCacheMrg.putCache(LicenseCacheMrg.getLicenseCircuitBreakerType(),
					"isvCtrl", "DATA_LOADED");
		}
		return config;

	}

	/**
	 * 获取最新的许可控制清单
	 * @param modelType
	 * @param productVersion
	 * @return	最新的许可控制清单
	 */
	private static AppBizObjGroupCollection getLatestLicCtrlCol(int modelType, String productVersion) {
		// Builds only the extra files beyond the base version. Mode 3 on a version other than
		// "7.0" adds the 7.0 file set. Mode 4 adds the maxadaptedver file when it differs from the
		// current version. Every other case returns an empty collection.
		LicenseConfig config = new LicenseConfig();
		String encryText;
		byte[] xml;
		List<String> fileNames = new ArrayList<>(16);
		if (modelType == 3 && !productVersion.equals("7.0")) {
			fileNames.addAll(LicenseDefauleDataUtil.LICENSE_CONFIGFILE_PATH_MAP.get("7.0"));
		}
		if (modelType == 4) {
			DynamicObject product = QueryServiceHelper.queryOne(ENTITY_PRODUCT, "maxadaptedver",
					new QFilter("producttag", "=", "PN-05-2023-0310").toArray());
			String maxadaptedver = product.getString("maxadaptedver");
			if (!productVersion.equals(maxadaptedver)) {
				// Example: version "2.1" with maxadaptedver "3.0" adds
				// "/licenseControl_Galaxy_3.0.config". Equal versions add nothing, because that
				// file is already in the base list.
				fileNames.add("/licenseControl_Galaxy_" + maxadaptedver + ".config");
			}
		}
		for (String fileName : fileNames) {
			try {
				encryText = readLicenseConfig(fileName);
				xml = EncryStringToByte(encryText);
				config.getAppBizObjGroupCol().addAll(LicenseConfig.createByString(xml).getAppBizObjGroupCol());
			} catch (Exception e) {
				logger.error("加载Latest许可控制清单失败，控件清单文件名为：" + fileName, e);
				if (4 == modelType) {
					throw new KDException(BosErrorCode.configNotFound, fileName + " not found. ");
				}
			}
		}
		return config.getAppBizObjGroupCol();
	}

	/**
	 * 读取许可控制清单文件内容
	 * @param fileName 许可控制清单文件名
	 * @return	文件内容
	 */
	private static String readLicenseConfig(String fileName) {
		// A missing resource gives a null stream, so building the reader fails and the error comes
		// out as configNotFound. Lines are joined with no separator, which drops line breaks from
		// the encoded text.
		try (InputStream inputStream = LicenseConfig.class.getResourceAsStream(fileName);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, StandardCharsets.UTF_8));) {
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			return builder.toString();
		} catch (Exception e) {
			logger.error("读取许可控制清单文件失败，文件名为:" + fileName, e);
			throw new KDException(BosErrorCode.configNotFound, fileName + " not found ");
		}
	}

	/**
	 * 根据模式类型和产品版本获取控制清单文件目录
	 * 
	 * @param modelType	模式类型
	 * @param productVersion	产品版本，如7.0
	 * @return 控制清单文件名列表
	 */
	private static List<String> getLicenseControlListFileName(int modelType, String productVersion) {
		// Mode 2 always uses one fixed file. Mode 4 builds the name from the version, e.g. "2.1"
		// gives "/licenseControl_Galaxy_2.1.config". Other modes look up the version in the path
		// map and fall back to the "7.0" entry when it is absent or empty.
		if (modelType == 2) {
			return Collections.singletonList("/licenseControl_Galaxy_1.0.config");
		} else if (4 == modelType) {
			return Collections.singletonList("/licenseControl_Galaxy_" + productVersion
					+ ".config");
		}
		List<String> configs = LicenseDefauleDataUtil.LICENSE_CONFIGFILE_PATH_MAP.get(productVersion);
		if (CollectionUtils.isEmpty(configs)) {
			configs = LicenseDefauleDataUtil.LICENSE_CONFIGFILE_PATH_MAP.get("7.0");
		}
		return configs;
	}

	/**
	 * 获取isv license配置文件中对应的appid，objectid，groupid三元组
	 * @return ISV控制清单集合
	 */
	private static AppBizObjGroupCollection getAllIsvPordAppBizObjGroupCol() {
		logger.info("getAllIsvPordAppBizObjGroupCol()");
		AppBizObjGroupCollection isvPordAppBizObjGroupCol = new AppBizObjGroupCollection();
		List<ISVProdInfo> isvProds = LicenseCache.getAllISVProd();
		if (isvProds != null && !isvProds.isEmpty()) {
			// The group number-to-id map is read once and shared by every ISV product, so model
			// files can name groups by number.
			String groupSql = "select fid, fnumber from t_lic_group";
			Map<String, String> groupNumberIdMap = DB.query(DBRoute.base, groupSql, new ResultSetHandler<Map<String, String>>() {
				@Override
				public Map<String, String> handle(ResultSet rs) throws Exception {
					Map<String, String> groupNumberIdMap = new HashMap<>(16);
					while (rs.next()) {
						String id = rs.getString("fid");
						String number = rs.getString("fnumber");
						groupNumberIdMap.put(number, id);
					}
					return groupNumberIdMap;
				}
			});
			// No try here: an exception from one product stops the loop and reaches
			// getLicenseConfigImpl.
			for (ISVProdInfo isvProd : isvProds) {
				AppBizObjGroupCollection isvPordAppBizObjGroups = getAllIsvPordAppBizObjGroups(isvProd,
						groupNumberIdMap);
				if (isvPordAppBizObjGroups != null && !isvPordAppBizObjGroups.isEmpty()) {
					isvPordAppBizObjGroupCol.addAll(isvPordAppBizObjGroups);
				}
			}
		}
		return isvPordAppBizObjGroupCol;
	}

	/**
	 * 获取每个isv的控件清单实例
	 * @param isvProd
	 * @param groupNumberIdMap 授权组编码与id的对应关系
	 * @return ISV产品的控制清单集合
	 */
	private static AppBizObjGroupCollection getAllIsvPordAppBizObjGroups(ISVProdInfo isvProd, Map<String, String> groupNumberIdMap) {
		AppBizObjGroupCollection isvPordAppBizObjGroupCol = new AppBizObjGroupCollection();
		String prodNumber = isvProd.getProdNumber();
		String licModelFileName = "licenseModel_" + prodNumber
				+ ".config";
		String licCtrlFileName = "licenseControl_" + prodNumber
				+ ".config";
		logger.info("prodNumber:{},licModelFileName:{},licCtrlFileName:{} ", prodNumber, licModelFileName,
				licCtrlFileName);
		// Sign data is read from the control file before the model file is parsed. Either file
		// missing or empty throws before verification runs.
		String signData = getSignData(licCtrlFileName);
		String licModelFileStr = getLicModelFileStr(licModelFileName);
		
		// 验签
		Boolean isValided = verifyLicCtrl(licModelFileName, signData, prodNumber);
		if (!isValided) {
			logger.error("ISV产品许可控制模型文件验签失败，ISV产品许可控制模型文件： " + licModelFileName + ", 签名: " + signData);
			throw new KDException(BosErrorCode.configParseException,
					ResManager.loadKDString("ISV产品许可控制模型文件验签失败，ISV产品许可控制模型文件： %1$s, 签名: %2$s", "LicenseConfigHelper_0",
							"bos-license-business"), licModelFileName, signData);
		}
		try (StringReader reader = new StringReader(licModelFileStr)) {
			Map<String, String> appNumbers = AppMetadataCache.getAppNumbers();
			// Null caches are replaced by empty maps, which meets getAppId's @NotNull parameters
			// and selects its empty-map branch.
			if (null == appNumbers) {
				appNumbers = new HashMap<>(0);
			}

			Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
			if (null == allAppInfo) {
				allAppInfo = new HashMap<>(0);
			}

			InputSource source = new InputSource(reader);
			SAXReader saxReader = SAXReader.createDefault();
			Document document = saxReader.read(source);
			Element rootElement = document.getRootElement();
			List<Element> AppBizObjGroupMapList = rootElement.element("AppBizObjGroupMaps")
					.elements("AppBizObjGroupMap");
			String appID = null;
			String bizObjID = null;
			String groupID = null;
			String moduleNumber = null;
			AppBizObjGroupInfo appBizObjGroupInfo = null;
			// <业务对象，产品>列表
			Map<String, String> bizObj2Prod = new HashMap<>(AppBizObjGroupMapList.size());
			// A malformed map element is logged and skipped, so one bad entry does not drop the
			// product's other entries.
			for (Element element : AppBizObjGroupMapList) {
				try {
					appID = element.attribute("BizModule").getValue();
					appID = getAppId(appID, appNumbers, allAppInfo);
					bizObjID = element.attribute("ObjectId").getValue();
					groupID = element.attribute("ApplicationGroupId").getValue();
					// A group number with no match in t_lic_group is kept as written.
					if (groupNumberIdMap != null && groupNumberIdMap.get(groupID) != null) {
						groupID = groupNumberIdMap.get(groupID);
					}

					moduleNumber = "";
					// SubModule is optional, and an empty string stands in when it is absent.
					if (element.attribute("SubModule") != null) {
						moduleNumber = element.attribute("SubModule").getValue();
					}

					appBizObjGroupInfo = new AppBizObjGroupInfo();
					appBizObjGroupInfo.setAppID(appID);
					appBizObjGroupInfo.setBizObjID(bizObjID);
					appBizObjGroupInfo.setGroupID(groupID);
					appBizObjGroupInfo.setModuleID(moduleNumber);
					isvPordAppBizObjGroupCol.add(appBizObjGroupInfo);
					bizObj2Prod.put(bizObjID, prodNumber);
				} catch (Exception elementFailure) {
					logger.error("ISV Product LicenseCtrl appID: " + appID + ", bizObjID: " + bizObjID + ", groupID: "
							+ groupID + ", moduleNumber: " + moduleNumber + ", parse Error.", elementFailure);
				}
			}

			// 缓存ISV业务对象与产品的对应关系
			String type4IsvBizObjProd = LicenseCacheMrg.getType4IsvBizObjProd();
			// The map holds only this product's business objects and is written once per product.
			LicenseCacheMrg.putCache(type4IsvBizObjProd, bizObj2Prod);
			// 缓存产品的控制清单版本信息
			Element moduleCtrl = rootElement.element("ModuleCtrl");
			if (moduleCtrl != null) {
				String isv = moduleCtrl.attributeValue("Isv");
				String version = moduleCtrl.attributeValue("Version");
				// Example: Isv "abc" and product "P1" give the key "abc-P1". A missing Isv
				// attribute gives "null-P1".
				String key = isv + "-" + prodNumber;
				String type4LicenseModuleCtrlVersion = LicenseCacheMrg.getType4ModuleCtrlVersion();
				LicenseCacheMrg.putCache(type4LicenseModuleCtrlVersion, key, version);
			}
		} catch (Exception e) {
			logger.error("解析" + licModelFileName + "ISV控制清单异常", e);
			throw new KDException(BosErrorCode.configParseException, licModelFileName + " parse error");
		}
		return isvPordAppBizObjGroupCol;
	}
	
	/**
	 * 获取appid
	 * @param appIdOrNumber
	 * @param appNumbers
	 * @param allAppInfo
	 * @return appid，找不到应用时返回传入值
	 */
	private static String getAppId(String appIdOrNumber, @NotNull Map<String, String> appNumbers,
			@NotNull Map<String, AppInfo> allAppInfo) {
		// With no app-number map, the value is resolved directly through AppMetadataCache. An
		// unknown app keeps the input.
		if (appNumbers.isEmpty()) {
			AppInfo appInfo = AppMetadataCache.getAppInfo(appIdOrNumber);
			if (appInfo != null) {
				appIdOrNumber = appInfo.getId();
			}
		} else {
			String appNumber = appNumbers.get(appIdOrNumber);
			// A key with a non-empty entry in appNumbers is returned unchanged. Otherwise it is
			// looked up in allAppInfo and then in AppMetadataCache, and the found app's id
			// replaces it.
			if (kd.bos.util.StringUtils.isEmpty(appNumber)) {
				AppInfo appInfo = allAppInfo.get(appIdOrNumber);
				if (null == appInfo) {
					logger.error("allAppInfo 中无编码为" + appIdOrNumber + "的应用，可能是环境中无此元数据。");
					appInfo = AppMetadataCache.getAppInfo(appIdOrNumber);
				}
				appIdOrNumber = null == appInfo ? appIdOrNumber : appInfo.getId();
			}
		}
		return appIdOrNumber;
	}
	
	private static String getLicModelFileStr(String licModelFileName) {

		StringBuilder sb = new StringBuilder();
		// 控制模型文件内容加载
		try (InputStream inputStream = LicenseConfig.class.getResourceAsStream('/' + licModelFileName);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			
			String str = null;
			// Reading stops at the first empty line, so only the lines before it are kept. An
			// empty result throws configParseException.
			while (kd.bos.util.StringUtils.isNotEmpty((str = reader.readLine()))) {
				sb.append(str); 
			}
		} catch (Exception e) {
			logger.error("读取" + licModelFileName +  "ISV产品许可控制模型文件异常", e);
			throw new KDException(BosErrorCode.configNotFound, "can't found " + licModelFileName);
		}
		String licModelFileStr = sb.toString();
		if (kd.bos.util.StringUtils.isEmpty(licModelFileStr)) {
			logger.info(licModelFileName + "读取到的xml字符串为空");
			throw new KDException(BosErrorCode.configParseException,
					String.format(ResManager.loadKDString("%1$s读取到的xml字符串为空", "LicenseConfigHelper_2", "bos-license-business"), licModelFileName));
		}
		
		return licModelFileStr;
		
	}
	
	/**
	 * 验签
	 * @param licModelFileName
	 * @param signData
	 * @param productNumber
	 * @return 验签是否通过
	 */
	private static Boolean verifyLicCtrl(String licModelFileName, String signData, String productNumber) {
		// Any exception thrown by the verify call is logged and treated as a failed check, so the
		// caller sees false instead of an error.
		Boolean isValided = Boolean.FALSE;
		String md5 = getMD5Checksum(licModelFileName);
		String publicKey = getPubKey(productNumber);
		logger.info("md5:{},publicKey:{},signData:{}", md5, publicKey, signData);
		try {
			isValided = RSAUtil.verify(md5, publicKey, signData);
		} catch (Exception e) {
			logger.error("ISV产品许可控制模型文件验签异常", e);
			isValided = Boolean.FALSE;
		}
		return isValided;
	}
	
	/**
	 * 根据产品编码区分验签公钥
	 * @param productNumber
	 * @return 验签公钥
	 */
	private static String getPubKey(String productNumber) {
		// The two exact product-number matches are checked before the two substring matches. Any
		// other number gets the common ISV key.
		if ("GDF".equals(productNumber)) {
			return EncryptUtil.getKey("LicenseConfigPublicKey_GDF");
		} else if ("AMDM".equals(productNumber)) {
			return EncryptUtil.getKey("LicenseConfigPublicKey_AMDM");
		} else if (StringUtils.contains(productNumber, "xn_lsm")) {
			return EncryptUtil.getKey("LicenseConfigPublicKey_XN_LSM");
		} else if (StringUtils.contains(productNumber, "kingdee_cosmicrpa_cloud")) {
			return EncryptUtil.getKey("LicenseConfigPublicKey_COSMICRPA");
		} else {
			return EncryptUtil.getKey("LicenseConfigPublicKey_COMMON_ISV");
		}
	}
	
	public static byte[] createChecksum(String filename) throws Exception {
		// Streams the resource in 1024-byte chunks until read returns -1. A missing resource makes
		// the read fail and the exception reaches the caller.
		try(InputStream inputStream = LicenseConfig.class.getResourceAsStream('/' + filename)) {
			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest
					.getInstance(new String(new char[] { 'M', 'D', '5' }));
			int numRead;
			do {
				numRead = inputStream.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
			return complete.digest();
		}
	}
	
	public static String getMD5Checksum(String filename) {
		StringBuilder result = new StringBuilder();
		try {
			byte[] b = createChecksum(filename);
			for (int i = 0; i < b.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) keeps the last two.
				// Example: byte 0x0A gives 266, then "10a", then "0a", so leading zeros survive.
				result.append(Integer.toString((b[i] & 0xFF) + 0x100, 16).substring(1));
			}
		} catch (Exception e) {
			// On failure the error is only logged, and the returned digest string is empty.
			logger.error(e.getMessage(), e);
		}
		return result.toString();
	}
	
	private static String getSignData(String licCtrlFileName) {
		String signData = null;
		StringBuilder sb = new StringBuilder();
		// 控制清单文件内容加载
		try (InputStream inputStream =
		LicenseConfig.class.getResourceAsStream('/' + licCtrlFileName);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			String str = null;
			// As with the model file, reading stops at the first empty line.
			while (kd.bos.util.StringUtils.isNotEmpty((str = reader.readLine()))) {
				sb.append(str);
			}
		} catch (Exception e) {
			logger.error("读取" + licCtrlFileName + "ISV控制清单异常", e);
			throw new KDException(BosErrorCode.configNotFound, "can't found " + licCtrlFileName);
		}
		
		String xmlString = sb.toString();
		if (kd.bos.util.StringUtils.isEmpty(xmlString)) {
			logger.info(licCtrlFileName + "读取到的xml字符串为空");
			throw new KDException(BosErrorCode.configParseException,
					String.format(ResManager.loadKDString("%1$s读取到的xml字符串为空", "LicenseConfigHelper_2", "bos-license-business"), licCtrlFileName));
		}
		try (StringReader reader = new StringReader(xmlString)) {
			InputSource source = new InputSource(reader);
			SAXReader saxReader = SAXReader.createDefault();
			Document doc = saxReader.read(source);
			Element root = doc.getRootElement();
			// The signature must sit in the SignData attribute of a Sign element directly under
			// the root. A missing element fails here and is reported as a parse error.
			Element element = root.element("Sign");
			signData = element.attributeValue("SignData");
		} catch (Exception e) {
			logger.error("解析" + licCtrlFileName + "ISV控制清单异常", e);
			throw new KDException(BosErrorCode.configParseException,
					String.format(ResManager.loadKDString("解析%1$sISV控制清单异常", "LicenseConfigHelper_3", "bos-license-business"), licCtrlFileName));
		}
		if (kd.bos.util.StringUtils.isEmpty(signData)) {
			logger.error(licCtrlFileName + "签名数据为空");
			throw new KDException(BosErrorCode.configParseException,
					String.format(ResManager.loadKDString("%1$s签名数据为空", "LicenseConfigHelper_5", "bos-license-business"), licCtrlFileName));
		}
		return signData;
	}

	/**
	 * Both directions call the same xor with the same key bytes, so decrypt undoes encrypt.
	 */
	private static class RSACryptoAlgorithm implements CryptoAlgorithm {

		@Override
		public byte[] encrypt(byte[] bytes) {
			return OneTimePadUtil.xor(bytes, RSA.pkey().getBytes());
		}

		@Override
		public byte[] decrypt(byte[] bytes) {
			return OneTimePadUtil.xor(bytes, RSA.pkey().getBytes());
		}
	}

	/**
	 * 加密字符串解密为字符串
	 * 
	 * @param encry
	 *            加密字符串
	 * @return 解密后的字符串
	 */
	public static String EncryStringToString(String encry) {
		// The XML form is unwrapped first, and only then decrypted. StringToEncryString applies
		// the same steps in reverse order.
		String s = (String) OneTimePadUtil.processXml2Object(encry);
		// 解密
		byte[] datas = cryptoAlgorithm.decrypt(s.getBytes());
		String encryString = new String(datas);
		// 清除存储解密数据的内存空间
		Arrays.fill(datas, (byte) 0);
		return encryString;
	}

	/**
	 * 加密字符串解密并解压为字节数组
	 * 
	 * @param encry
	 *            加密字符串
	 * @return 解密后的字节数组
	 */
	public static byte[] EncryStringToByte(String encry) {
		try {
			// Decrypts and then unzips. Any failure is wrapped in a RuntimeException, which
			// getLicenseConfigImpl catches for each file.
			return EncryptUtil.unzipString(EncryptUtil.decryptString(encry));
		} catch (Exception e) {
			logger.error("许可控制清单解密失败", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 字符串加密为xml字符串
	 * 
	 * @param text
	 *            待加密文本
	 * @return 加密后的xml字符串
	 */
	public static String StringToEncryString(String text) {
		// The text bytes and the resulting String use the platform default charset, as does
		// EncryStringToString when it converts back.
		return OneTimePadUtil.processObject2Xml(new String(cryptoAlgorithm.encrypt(text.getBytes())));
	}

}
