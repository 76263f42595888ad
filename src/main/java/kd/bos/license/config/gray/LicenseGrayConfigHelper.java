/*
 * Reads gray license control lists bundled as classpath resources and checks each file's RSA
 * signature over a string built from its scheme attributes. The signed content is then used in one
 * of two ways. getLicenseGrayConfigImpl turns every file for the current mode type into an
 * entity-number to feature-number map; getLicenseGrayConfig reaches the same data through a remote
 * basedata service. parseLicenseGrayControlFile verifies one file, clears the gray cache and hands
 * the bytes to parseAndSaveGrayFeatureScheme. That method rebuilds scheme, cloud, app and entity
 * rows plus blacklist entries inside a new transaction. In both paths verifySign runs before any
 * parsing of the content.
 */
package kd.bos.license.config.gray;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.config.RSAUtil;
import kd.bos.license.exception.InvalidSignException;
import kd.bos.license.gray.UpdateGrayBlackList;
import kd.bos.license.gray.UpdateGrayFeature;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.util.EncryptUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayAppBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayCloudBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayEntityBLInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.runmode.GrayBlackListServiceHelper;
import kd.bos.util.CollectionUtils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class LicenseGrayConfigHelper {
    private static final Log logger = LogFactory.getLog(LicenseGrayConfigHelper.class);
    /**
     * 功能 BizObject 映射关系节点
     */
    private static final String SUBELEMENT_APPBIZOBJGROUPMAPS = "featureBizObjMaps";
    private static final String APPBIZOBJGROUPMAP = "featureBizObjMap";
    private static final String MAP_FEATURE_ID = "feature";
    private static final String MAP_BIZNUM = "bizObj";

    /**
     * 获取配置
     */
    public static Map<String, String> getLicenseGrayConfig() {
        // Delegates to ILicenseGrayService in the basedata app through the dispatch helper. Any
        // result that is not a Map, including null, is logged and turned into a null return, so
        // callers must handle null.
        Object licenseConfig =DispatchServiceHelper.invokeBOSService("basedata", "ILicenseGrayService", "getLicenseGrayConfig", new Object[0]);
        if(licenseConfig instanceof  Map){
            return (Map)licenseConfig;
        }else{
            logger.error("getLicenseGrayConfig error. licenseConfig not instanceof Map");
        }
        return null;
    }

    /**
     * Merges every file for the current mode type into one map. Only an InvalidSignException
     * escapes the loop. Every other exception is logged and the loop goes on to the next file, so
     * the result may cover only some of the files, or be empty.
     */
    public static  Map<String, String> getLicenseGrayConfigImpl() throws Exception{

        logger.info("LicenseGrayConfigHelper getLicenseGrayConfigImpl()");

        int modelType = LicenseServiceHelper.getModeType();
        List<String> fileNames = getLicenseGrayControlListFileName(modelType);
        Map<String, String> grayLicCtrl = new HashMap<>(16);
        for(String fileName:fileNames){
            try {
                String fileContent = readLicenseConfig(fileName);
                // Verification runs before getAppAndObjFromXml, so content from a file whose check
                // fails never reaches the map.
                verifySign(fileName,fileContent);
                getAppAndObjFromXml(fileContent.getBytes(),grayLicCtrl,fileName);
            }catch (Exception e){
                if(e instanceof  InvalidSignException){
                    throw e;
                }
                logger.error("LicenseGrayConfigHelper.getLicenseGrayConfigImpl: Can't parse license configfile,please check!" + e);
            }
        }
        return grayLicCtrl;
    }

    /**
     * Builds the canonical data string, hashes it with RSAUtil's SHA-256 helper and checks the
     * result against the file's signature using the public key loaded at class initialization. On
     * a mismatch it logs the file and throws a KDBizException with a localized message naming that
     * file.
     */
    private static void verifySign(String fileName, String fileContent) throws Exception {
        // Element 0 is the concatenated data string and element 1 is the signature text.
        String[] Data_Sign = getData_SignFromData(fileContent);
        boolean verify = RSAUtil.verify(RSAUtil.getSHA256Checksum(Data_Sign[0]), INSTASNCE_PUBLIC_KEY, Data_Sign[1]);
        if (!verify) {
            logger.info("LicenseGrayConfigHelper.verifySign:灰度许可控制清单“{}”验签失败。", fileName);
            throw new KDBizException(String.format(ResManager.loadKDString("灰度许可控制清单“%s”验签失败。",
                    "LicenseGrayConfigHelper_0", "bos-license-business", new Object[0]), fileName));
        }
    }

    /**
     * Builds the string that was signed. For each grayFeatureScheme in document order it appends
     * seven scheme attributes, then ten attributes of each configEntry, always in this fixed order
     * and with no separators. A missing attribute gives a null String, which StringBuilder appends
     * as "null". Example: a scheme with only number F1 and name A, and no entries, yields
     * "F1Anullnullnullnullnull". Reordering or adding appends would make every existing signature
     * fail.
     */
    private static String[] getData_SignFromData( String data) throws DocumentException {
        InputStream inputStream = new ByteArrayInputStream(data.getBytes());
        Element rootElement;
        SAXReader reader = new SAXReader();
        Document doc = reader.read(inputStream);
        rootElement = doc.getRootElement();
        // The signature is the sign attribute of the root's sign child element, not that element's
        // text.
        Element signElement = rootElement.element("sign");
        String sign = signElement.attributeValue("sign");

        Element appBizobjGroupsMapElement = rootElement.element("grayFeatureSchemes");
        List<Element> children = appBizobjGroupsMapElement.elements("grayFeatureScheme");
        StringBuilder sb = new StringBuilder();
        // A document with no grayFeatureScheme elements yields an empty data string, which is
        // still verified against the signature.
        if(children != null && !children.isEmpty()){

            for(Element child:children){

                sb.append(child.attributeValue("number"));
                sb.append(child.attributeValue("name"));
                sb.append(child.attributeValue("introduction"));
                sb.append(child.attributeValue("detailurl"));
                sb.append(child.attributeValue("minversion"));
                sb.append(child.attributeValue("expiredate"));
                sb.append(child.attributeValue("comment"));
                List<Element> configElements = child.elements("configEntry");
                for(Element configElement: configElements){
                    sb.append(configElement.attributeValue("cloudid"));
                    sb.append(configElement.attributeValue("cloudnumber"));
                    sb.append(configElement.attributeValue("cloudname"));
                    sb.append(configElement.attributeValue("appid"));
                    sb.append(configElement.attributeValue("appnumber"));
                    sb.append(configElement.attributeValue("appname"));
                    sb.append(configElement.attributeValue("entitynumber"));
                    sb.append(configElement.attributeValue("entityname"));
                    sb.append(configElement.attributeValue("controltype"));
                    sb.append(configElement.attributeValue("onsale"));
                }
            }
        }
        return  new String[]{sb.toString(), sign};
    }

    /**
     * Loaded once, when the class initializes, from EncryptUtil under a fixed key name, and shared
     * by every verification.
     */
    private final static String INSTASNCE_PUBLIC_KEY = EncryptUtil.getKey("LicenseGrayConfigPublicKey");
    /**
     * For each scheme it picks the entity number from configEntry elements that are not on sale
     * and whose controltype equals "entity", ignoring case. If several entries match, the last one
     * wins. parseBoolean treats a missing onsale or any value other than "true" as false. Example:
     * entries (entity, onsale=false, E1) and (entity, onsale=true, E2) under scheme F1 yield the
     * mapping E1 -> F1. Keys and values are trimmed, and a later scheme or file with the same
     * entity number overwrites the earlier value.
     */
    private static void getAppAndObjFromXml(byte[] xml, @NotNull Map<String, String> grayLicCtrl,String fileName) throws DocumentException {
        InputStream inputStream = new ByteArrayInputStream(xml);
        Element rootElement;
        SAXReader reader = new SAXReader();
        Document doc = reader.read(inputStream);
        rootElement = doc.getRootElement();


        Element appBizobjGroupsMapElement = rootElement.element("grayFeatureSchemes");
        List<Element> children = appBizobjGroupsMapElement.elements("grayFeatureScheme");
        if(children != null && !children.isEmpty()){

            for(Element child:children){
                String featureNum = child.attributeValue("number");
                String bizObjNum = "";
                List<Element> configElements = child.elements("configEntry");
                //单据的number
                for(Element configElement: configElements){
                    String controlType = configElement.attributeValue("controltype");
                    String onSale = configElement.attributeValue("onsale");
                    if(!Boolean.parseBoolean(onSale)){
                        if("entity".equalsIgnoreCase(controlType)){
                            bizObjNum = configElement.attributeValue("entitynumber");
                        }
                    }
                }
                // Schemes with no number, or with no qualifying entity entry, are logged and left
                // out of the map rather than failing the file.
                if(StringUtils.isBlank(featureNum) || StringUtils.isBlank(bizObjNum)){
                    logger.warn("getLicenseGrayConfigImpl --warn continue. fileName : "  + fileName  +"feature: " + featureNum + " bizObj: " + bizObjNum);
                    continue;
                }

                grayLicCtrl.put(bizObjNum.trim(),featureNum.trim());
            }
        }
    }

    /**
     * Mode types 2 and 4 read only the single file below. Every other mode uses the shared list
     * from LicenseDefauleDataUtil. Callers only iterate the result, so the immutable singleton
     * list is enough.
     */
    private static List<String> getLicenseGrayControlListFileName(int modelType) {

        if(2 == modelType||4==modelType){
            logger.info("LicenseGrayConfigHelper#getLicenseGrayControlListFileName:xkqj");
            return Collections.singletonList("/licenseGrayControl_galaxy.config");
        }else {
            return LicenseDefauleDataUtil.cosmicConstellationGrayControlFileList;
        }

    }

    /**
     * Reads the classpath resource as UTF-8, one line at a time, and joins the lines without
     * terminators. The returned text therefore has no line breaks. Neither the XML parse nor the
     * signed string depends on them.
     */
    private static String readLicenseConfig(String fileName) {
        try (InputStream in = LicenseGrayConfigHelper.class.getResourceAsStream(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (Exception e) {
            logger.error("读取灰度许可控制清单文件失败，文件名为:"+fileName,e);
            throw new KDException(BosErrorCode.configNotFound, new Object[]{
                    fileName + " not found "});
        }
    }



    /**
     * Decrypts the text first and then unzips the decrypted result. Any failure is logged and
     * rethrown unchecked.
     */
    public static byte[] EncryStringToByte(String encry) {
        try {
            return EncryptUtil.unzipString(EncryptUtil.decryptString(encry));
        } catch (Exception e) {
            logger.error("许可控制清单解密失败", e);
            throw new RuntimeException(e);
        }
    }
    /**
     * Never throws. Every failure, whether reading, signature, cache or database, comes back as a
     * fail result carrying the exception message. The cache is cleared only after the signature
     * check passes, so a badly signed file leaves the cache alone. A later database failure still
     * finds the cache cleared.
     */
    public static LicenseConfigParseResult parseLicenseGrayControlFile(String fileName){


        try {
            logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile fileName={}",fileName);
            String fileContent = readLicenseConfig(fileName);
            logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile readLicenseConfig");
            verifySign(fileName,fileContent);
            logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile verifySign");
            LicenseGrayCache.clearAllGrayFeatureInfo();
            logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile clearAllGrayFeatureInfo");
            parseAndSaveGrayFeatureScheme(fileName,fileContent.getBytes());
        }catch (Exception e){
            logger.error("LicenseGrayConfigHelper.parseLicenseGrayControlFile: Can't parse license configfile,please check!" + e);
            return  LicenseConfigParseResult.fail(e.getMessage());
        }
        return LicenseConfigParseResult.success();
    }

    /**
     * Works in two phases: it first builds every insert row and blacklist entry in memory, then
     * writes them all in one new transaction. A scheme whose number already exists keeps its old
     * id. Its old rows are deleted before the new ones are inserted under the same fid.
     */
    private static void parseAndSaveGrayFeatureScheme(String fileName, byte[] xml) throws DocumentException {

        logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile parseAndSaveGrayFeatureScheme");

        InputStream inputStream = new ByteArrayInputStream(xml);
        Element rootElement;
        SAXReader reader = new SAXReader();
        Document doc = reader.read(inputStream);
        rootElement = doc.getRootElement();
        Element appBizobjGroupsMapElement = rootElement.element("grayFeatureSchemes");
        List<Element> grayFeatureSchemeElements = appBizobjGroupsMapElement.elements("grayFeatureScheme");

        String insertMainTable = "insert into t_lic_grayfeaturescheme (fid,fnumber,fname,fdetailurl,fintroduction,fminversion) values(?,?,?,?,?,?)";
        String insertCloudTable = "insert into t_lic_grayfeatschecld (fid,fentryid,fcloudid,fcloudnum,fproduct,fisblack) values(?,?,?,?,?,?)";
        String insertAppTable = "insert into t_lic_grayfeatscheapp (fid,fentryid,fappid,fappnum,fproduct,fisblack) values(?,?,?,?,?,?)";
        String insertEntityTable = "insert into  t_lic_grayfeatscheobj (fid,fentryid,fappid,fappnum,fentityid,fentitynum,fproduct,fisblack,fonsale) values(?,?,?,?,?,?,?,?,?)";

        List<Object[]> insertMainTableParams = new ArrayList<>(grayFeatureSchemeElements.size());
        List<Object[]> insertCloudTableParams = new ArrayList<>();
        List<Object[]> insertAppTableParams = new ArrayList<>();
        List<Object[]> insertEntityTableParams = new ArrayList<>();

        // One new id per scheme, indexed like the scheme list. The id is replaced below when the
        // scheme number already exists in the database.
        long[] ids = ID.genLongIds(grayFeatureSchemeElements.size());
        logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile getModeType start");
        // The same product type is stored on every cloud, app and entity row and on every
        // blacklist entry built from this file.
        int product = getProductType();
        logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile getModeType end");

        List<GrayCloudBLInfo> grayCloudInfos = new ArrayList<>(3);
        // These dedupe maps and sets are shared across all schemes in the file, not reset per
        // scheme. A cloud, app or entity number that appears under two schemes gets one row, owned
        // by the first scheme that lists it.
        Map<String,Object[]> cloudNumber2InsertCloudTableParam = new HashMap<>(16);
        Set<String> grayCloudNumbers = new HashSet<>();

        List<GrayAppBLInfo> grayAppInfos = new ArrayList<>(3);
        Map<String,Object[]> appNumber2InsertAppTableParam = new HashMap<>(16);
        Set<String> grayAppNumbers = new HashSet<>();

        List<GrayEntityBLInfo> grayEntityInfos = new ArrayList<>(3);
        Set<String> entityNumbers = new HashSet<>();


        // Both lookups run before the loop, against the state the database had before this import.
        Map<String, Long> existGrayFeatureNumber2ID = queryExistGrayFeature();
        Map<String, Long> validGrayFeatureNumber2ID = queryValidGrayFeatures();

        List<Object> deleteGrayFeatureIds = new ArrayList<>();
        List<Object> releaseBlackFeatureIds = new ArrayList<>();
        logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile forEach");
        if(grayFeatureSchemeElements != null && !grayFeatureSchemeElements.isEmpty()){

            for(int i = 0 ;i < grayFeatureSchemeElements.size();i++){
                long grayFeatureId = ids[i];
                Element grayFeatureSchemeElement = grayFeatureSchemeElements.get(i);
                String number = grayFeatureSchemeElement.attributeValue("number");

                //存在重复，删除对应的灰度特性方案记录ID
                if(existGrayFeatureNumber2ID.containsKey(number)){
                    // The existing id is reused and queued for deletion, so the old scheme and its
                    // child rows are removed before inserts with the same fid.
                    grayFeatureId = existGrayFeatureNumber2ID.get(number);
                    deleteGrayFeatureIds.add(grayFeatureId);
                    //如果这个灰度特性在生效中，则删除对应的灰度特性管控黑名单
                    if(validGrayFeatureNumber2ID.containsKey(number)){
                        // Only schemes that currently have a gray feature with status '10' are
                        // queued. Their blacklist records are removed after the new ones are
                        // saved.
                        releaseBlackFeatureIds.add(grayFeatureId);
                    }
                }
                Object[] param = new Object[6];
                param[0]=grayFeatureId;
                param[1]=number;
                param[2]=grayFeatureSchemeElement.attributeValue("name");
                param[3]=grayFeatureSchemeElement.attributeValue("detailurl");
                param[4]=grayFeatureSchemeElement.attributeValue("introduction");
                param[5]=grayFeatureSchemeElement.attributeValue("minversion");
                insertMainTableParams.add(param);

                List<Element> configEntryElements = grayFeatureSchemeElement.elements("configEntry");
                // Each entry uses at most three ids, one each for a cloud, app and entity row.
                // size * 3 is therefore an upper bound, and useEntryId counts how many of them are
                // actually taken.
                long[] entryIds = ID.genLongIds(configEntryElements.size() * 3);
                int useEntryId = 0;
                for(int j = 0; j < configEntryElements.size();j++){
                    Element configElement = configEntryElements.get(j);


                    String controlType = configElement.attributeValue("controltype");
                    String cloudNumber = configElement.attributeValue("cloudnumber");

                    // The first entry for a cloud number creates the row. Its fisblack is "1" only
                    // when controltype is exactly "cloud", a case-sensitive match unlike the
                    // entity check in getAppAndObjFromXml.
                    if(!cloudNumber2InsertCloudTableParam.containsKey(cloudNumber)){

                        Object[] insertCloudTableParam = new Object[6];
                        insertCloudTableParam[0] = grayFeatureId;
                        insertCloudTableParam[1] = entryIds[useEntryId++];
                        insertCloudTableParam[2] = configElement.attributeValue("cloudid");
                        insertCloudTableParam[3] = cloudNumber;
                        insertCloudTableParam[4] = product;
                        insertCloudTableParam[5] = "cloud".equals(controlType) ? "1":"0";

                        insertCloudTableParams.add(insertCloudTableParam);
                        cloudNumber2InsertCloudTableParam.put(cloudNumber,insertCloudTableParam);
                    }else{
                        // The same array object sits in both the map and the insert list, so
                        // changing it here changes the queued row. The flag can rise to "1" but
                        // never drops back. Example: entries for cloud C1 with controltype app and
                        // then cloud create the row with "0" and then set it to "1".
                        Object[] insertCloudTableParam = cloudNumber2InsertCloudTableParam.get(cloudNumber);
                        //只要有一条是管控控制类型便为控制
                        if("cloud".equals(controlType)){
                            insertCloudTableParam[5] = "1";
                        }
                    }
                    // The set's add returns false for a repeated number, so each cloud gets at
                    // most one blacklist entry however many entries mark it.
                    if ("cloud".equals(controlType) && grayCloudNumbers.add(cloudNumber)) {
                        grayCloudInfos.add(new GrayCloudBLInfo(cloudNumber, product));
                    }

                    String appNumber = configElement.attributeValue("appnumber");
                    // Same rule as for clouds, keyed by app number and flagged only by controltype
                    // "app".
                    if(!appNumber2InsertAppTableParam.containsKey(appNumber)){

                        Object[] insertAppTableParam = new Object[6];
                        insertAppTableParam[0] = grayFeatureId;
                        insertAppTableParam[1] = entryIds[useEntryId++];
                        insertAppTableParam[2] = configElement.attributeValue("appid");
                        insertAppTableParam[3] = configElement.attributeValue("appnumber");
                        insertAppTableParam[4] = product;
                        insertAppTableParam[5] = "app".equals(controlType) ? "1":"0";

                        insertAppTableParams.add(insertAppTableParam);
                        appNumber2InsertAppTableParam.put(appNumber,insertAppTableParam);
                    }else{
                        Object[] insertAppTableParam = appNumber2InsertAppTableParam.get(appNumber);
                        if("app".equals(controlType)){
                            insertAppTableParam[5] = "1";
                        }
                    }
                    if ("app".equals(controlType) && grayAppNumbers.add(appNumber)) {
                        grayAppInfos.add(new GrayAppBLInfo(appNumber, product));
                    }

                    // Only the first entry with a given entity number creates a row. Its fisblack,
                    // onsale and blacklist entry come from that first entry alone. Unlike cloud
                    // and app rows, later entries never upgrade the flag. The entity number fills
                    // both the entity id and entity number columns.
                    if(entityNumbers.add(configElement.attributeValue("entitynumber"))){

                        Object[] insertEntityTableParam = new Object[9];
                        insertEntityTableParam[0] = grayFeatureId;
                        insertEntityTableParam[1] = entryIds[useEntryId++];
                        insertEntityTableParam[2] = configElement.attributeValue("appid");
                        insertEntityTableParam[3] = configElement.attributeValue("appnumber");
                        insertEntityTableParam[4] = configElement.attributeValue("entitynumber");
                        insertEntityTableParam[5] = configElement.attributeValue("entitynumber");
                        insertEntityTableParam[6] = product;
                        insertEntityTableParam[7] = "entity".equals(controlType) ? "1":"0";
                        insertEntityTableParam[8] = Boolean.parseBoolean(configElement.attributeValue("onsale")) ? "1" : "0";

                        insertEntityTableParams.add(insertEntityTableParam);

                        if("entity".equals(controlType)){
                            grayEntityInfos.add(new GrayEntityBLInfo(configElement.attributeValue("entitynumber"), product,
                                    configElement.attributeValue("appnumber")));
                        }
                    }
                }
            }
        }


        // TX.requiresNew gives these writes their own transaction. The steps run in this order:
        // delete the replaced schemes and their blacklists, insert scheme rows, insert child rows,
        // save the blacklists, then release the blacklists of schemes that were in effect. Any
        // exception marks the transaction for rollback and is rethrown as a configParseException
        // naming the file.
        try ( TXHandle h = TX.requiresNew()){
            try {
                // Logs every queued row and id list as JSON before writing, which gives a full
                // record of what this import attempted.
                logger.info("LicenseGrayConfigHelper#parseAndSaveGrayFeatureScheme:insertMainTableParams={},insertCloudTableParams={},insertAppTableParams={},insertEntityTableParams={},grayCloudInfos={},grayAppInfos={},grayEntityInfos={},deleteGrayFeatureParams={}",
                        JSONObject.toJSONString(insertMainTableParams),JSONObject.toJSONString(insertCloudTableParams),JSONObject.toJSONString(insertAppTableParams),
                        JSONObject.toJSONString(insertEntityTableParams),JSONObject.toJSONString(grayCloudInfos),JSONObject.toJSONString(grayAppInfos),JSONObject.toJSONString(grayEntityInfos),
                        JSONObject.toJSONString(deleteGrayFeatureIds)
                );
                //删除符合条件的灰度特性管控黑名单|灰度特性方案|灰度特性方案包含的云AppObj
                if(deleteGrayFeatureIds.size() > 0){
                    beforeSaveGrayFeature(deleteGrayFeatureIds);
                }
                //保存方案|云|应用|实体
                if(insertMainTableParams.size() > 0){
                    DB.executeBatch(DBRoute.basedata,insertMainTable,insertMainTableParams);
                }

                if(insertCloudTableParams.size() > 0){
                    DB.executeBatch(DBRoute.basedata,insertCloudTable,insertCloudTableParams);
                }
                if(insertAppTableParams.size() > 0){
                    DB.executeBatch(DBRoute.basedata,insertAppTable,insertAppTableParams);
                }
                if(insertEntityTableParams.size() > 0){
                    DB.executeBatch(DBRoute.basedata,insertEntityTable,insertEntityTableParams);
                }
                //保存灰度特性控制黑名单
                if(grayCloudInfos.size() > 0){
                    GrayBlackListServiceHelper.saveCloudBlackList(grayCloudInfos);
                }
                if(grayAppInfos.size() > 0){
                    GrayBlackListServiceHelper.saveAppBlackList(grayAppInfos);
                }
                if(grayEntityInfos.size() > 0){
                    GrayBlackListServiceHelper.saveEntityBlackList(grayEntityInfos);
                }
                //如果有在生效中的灰度特性方案，则删除对应的黑名单记录
                if(releaseBlackFeatureIds.size()>0){
                    afterSaveGrayFeature(releaseBlackFeatureIds);
                }
            }catch (Exception e){
                logger.error("灰度特性方案解析失败。",e);
                h.markRollback();
                throw new KDException(BosErrorCode.configParseException, new Object[]{
                        String.format(ResManager.loadKDString("文件“%s”解析灰度特性方案失败。","LicenseGrayConfigHelper_1", "bos-license-business", new Object[0]), fileName)});
            }
        }
    }

    /**
     * Removes blacklist records for the given scheme ids. An empty list does nothing.
     */
    private static void afterSaveGrayFeature(List<Object> releaseBlackFeatureIds) {

        if(CollectionUtils.isNotEmpty(releaseBlackFeatureIds)){
            UpdateGrayBlackList updateGrayBlackList = new UpdateGrayBlackList();
            updateGrayBlackList.deleteBlackListByFeatureIds(releaseBlackFeatureIds);
        }
    }

    /**
     * 删除方案ID关联的灰度特性黑名单及灰度特性记录
     */
    private static void beforeSaveGrayFeature(List<Object> deleteGrayFeatureIds) {

        //删除符合条件的灰度控制黑名单记录
        UpdateGrayBlackList updateGrayBlackList = new UpdateGrayBlackList();
        // The blacklist delete runs before the scheme delete, and both take the same id list. The
        // only caller passes a non-empty list.
        updateGrayBlackList.deleteBlackListByFeatureIds(deleteGrayFeatureIds);
        //删除符合条件的灰度特性记录
        UpdateGrayFeature updateGrayFeature = new UpdateGrayFeature();
        updateGrayFeature.deleteGrayFeatureByIds(deleteGrayFeatureIds);
    }

    /**
     * Maps each stored scheme number to its id. The result is filled from inside the query
     * callback, which returns null. If a number appears in several rows, the last row read wins.
     */
    private static Map<String, Long> queryExistGrayFeature() {
        Map<String, Long> existGrayFeatureNumber2ID = new HashMap<>(16);
        DB.query(DBRoute.basedata, "select fid,fnumber from t_lic_grayfeaturescheme", resultSet -> {
            while (resultSet.next()) {
                existGrayFeatureNumber2ID.put(resultSet.getString("fnumber"), resultSet.getLong("fid"));
            }
            return null;
        });
        return existGrayFeatureNumber2ID;
    }

    private static Map<String, Long> queryValidGrayFeatures() {
        // Selects schemes that have a gray feature with status '10'. Only fnumber and b.fid are
        // read, so the values are scheme ids that match those from queryExistGrayFeature. Several
        // features on one scheme collapse into one key.
        return DB.query(DBRoute.basedata, "select a.fbegindate,a.fenddate,a.fstatus,b.fnumber,b.fid from t_lic_grayfeature a inner join t_lic_grayfeaturescheme b on a.fschemeid = b.fid where a.fstatus = '10';", resultSet -> {
            Map<String, Long> validGrayFeatures = new HashMap<>(16);
            while (resultSet.next()) {
                validGrayFeatures.put(resultSet.getString("fnumber"), resultSet.getLong("fid"));
            }
            return validGrayFeatures;
        });
    }

    /**
     *  启用多组织或为指定产品时返回 2，否则返回 1
     */
    private static int getProductType() {
        // Returns 2 when the enablemultiorg public parameter loads as any non-null value. A
        // failure while loading it is logged and treated as if the parameter were absent.
        Object enableMultiOrg = null;
        try {
            // 优先判断是否启用多组织
            enableMultiOrg = SystemParamServiceHelper.loadPublicParameterFromCache("enablemultiorg");
        } catch (Exception e) {
            logger.warn("获取‘启用多组织’参数异常。", e);
        }
        if (enableMultiOrg != null) {
            return 2;
        }
        // 再根据许可的产品ID判断
        String sql = "select fprodid from t_lic_license;";
        // Otherwise scans every license product id and returns 2 as soon as one equals either
        // literal below. If nothing matches, including when there are no license rows, it returns
        // 1.
        return DB.query(DBRoute.base, sql, k -> {
            while (k.next()) {
                String prodID = k.getString( "fprodid" );
                if ("2D3=SA5XL/93".equals(prodID) || "2D3=SA5XL/92".equals(prodID)) {
                    return 2;
                }
            }
            return 1;
        });
    }
}
