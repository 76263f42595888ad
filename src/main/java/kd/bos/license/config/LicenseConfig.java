package kd.bos.license.config;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Licence control list: the entries in force and those of the latest product version.
 */
public class LicenseConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AppBizObjGroupCollection appBizObjGroupCol = new AppBizObjGroupCollection();
    private AppBizObjGroupCollection lastestAppBizObjGroupCol;

    public AppBizObjGroupCollection getAppBizObjGroupCol() {
        return appBizObjGroupCol;
    }

    public AppBizObjGroupCollection getLastestAppBizObjGroupCol() {
        return lastestAppBizObjGroupCol;
    }

    public void setLastestAppBizObjGroupCol(AppBizObjGroupCollection lastestAppBizObjGroupCol) {
        this.lastestAppBizObjGroupCol = lastestAppBizObjGroupCol;
    }

    /**
     * Parses control-list XML: root / AppBizObjGroupMaps / AppBizObjGroupMap with the attributes
     * BizModule, ObjectId, ApplicationGroupId and optional SubModule. An entry lacking a required
     * attribute is skipped.
     *
     * @throws DocumentException when the XML cannot be read or has no AppBizObjGroupMaps element
     */
    public static LicenseConfig createByString(byte[] xml) throws DocumentException {
        Document document = SAXReader.createDefault().read(new ByteArrayInputStream(xml));
        Element maps = document.getRootElement().element("AppBizObjGroupMaps");
        if (maps == null) {
            throw new DocumentException("AppBizObjGroupMaps element not found");
        }
        LicenseConfig config = new LicenseConfig();
        List<Element> elements = maps.elements("AppBizObjGroupMap");
        for (Element element : elements) {
            String appID = element.attributeValue("BizModule");
            String bizObjID = element.attributeValue("ObjectId");
            String groupID = element.attributeValue("ApplicationGroupId");
            if (appID == null || bizObjID == null || groupID == null) {
                continue;
            }
            String moduleNumber = element.attributeValue("SubModule");
            AppBizObjGroupInfo info = new AppBizObjGroupInfo();
            info.setAppID(appID);
            info.setBizObjID(bizObjID);
            info.setGroupID(groupID);
            info.setModuleID(moduleNumber == null ? "" : moduleNumber);
            config.getAppBizObjGroupCol().add(info);
        }
        return config;
    }
}
