/*
 * Creates org records through BusinessDataServiceHelper and ImcSaveServiceHelper. addOrg returns
 * the bos_org id for a number, creating the org if it is absent. addBdmOrg then creates or updates
 * the bdm_org with that same id and links it to an enterprise record, which is found or created by
 * tax number.
 */
package kd.imc.bdm.formplugin.org.webapi;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 接口新增组织：平台组织（bos_org）与同主键的开票组织（bdm_org），有税号时建纳税主体
 */
public class AddorgService {

    private static final Log LOGGER = LogFactory.getLog(AddorgService.class);

    /**
     * 新增平台组织，编码已存在时返回已有组织
     *
     * @param parent 上级组织，0 为集团（无上级）
     * @return 组织主键
     */
    public Long addOrg(String number, String name, String taxNo, long parent) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name,parent",
                new QFilter("number", "=", number).toArray());
        if (org != null) {
            // An existing number returns at once: name, taxNo and parent are ignored and nothing
            // is saved.
            return org.getLong("id");
        }
        org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", name);
        // A parent of 0 leaves parent unset.
        if (parent != 0L) {
            org.set("parent", parent);
        }
        ImcSaveServiceHelper.save(org);
        // taxNo is only logged here; enterprise records are made in addBdmOrg.
        LOGGER.info(String.format("新增组织%s,%s,税号%s", number, name, taxNo));
        return org.getLong("id");
    }

    /**
     * 新增与平台组织同主键的开票组织；传入税号时关联（必要时新建）纳税主体
     *
     * @param parent 上级组织，0 为无上级（集团，上级记为自身）
     * @param name   平台组织没有编码名称时使用的名称
     */
    public void addBdmOrg(long parent, Long orgId, String name, String simpleName, String taxNo, String entName) {
        DynamicObject bdmOrg = BusinessDataServiceHelper.loadSingle("bdm_org", "id,number,name,parent,epinfo",
                new QFilter("id", "=", orgId).toArray());
        boolean isNew = bdmOrg == null;
        if (isNew) {
            // The bos_org with the same id supplies the number and name. If none exists, name is
            // used as the number, and simpleName is used as the name (or name when simpleName is
            // blank).
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name",
                    new QFilter("id", "=", orgId).toArray());
            bdmOrg = BusinessDataServiceHelper.newDynamicObject("bdm_org");
            bdmOrg.set("id", orgId);
            bdmOrg.set("number", org == null ? name : org.getString("number"));
            bdmOrg.set("name", org == null ? StringUtils.defaultIfBlank(simpleName, name) : org.getString("name"));
            // 无上级（集团）时上级为其自身
            bdmOrg.set("parent", parent != 0L ? parent : orgId);
        }
        if (StringUtils.isNotBlank(taxNo)) {
            // An existing enterprise with this tax number is reused as it is, even when entName
            // differs.
            bdmOrg.set("epinfo", getOrAddEnterprise(taxNo, entName, orgId).getPkValue());
        }
        if (isNew) {
            // New records are saved and existing ones updated, so a repeat call with a tax number
            // only relinks epinfo.
            ImcSaveServiceHelper.save(bdmOrg);
        } else {
            ImcSaveServiceHelper.update(bdmOrg);
        }
    }

    private DynamicObject getOrAddEnterprise(String taxNo, String entName, Long orgId) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "id,number,name,org",
                new QFilter("number", "=", taxNo).toArray());
        if (enterprise != null) {
            return enterprise;
        }
        // A new enterprise records orgId as its org. A later call for another org with the same
        // tax number reuses this record.
        enterprise = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        enterprise.set("number", taxNo);
        enterprise.set("name", entName);
        enterprise.set("org", orgId);
        ImcSaveServiceHelper.save(enterprise);
        return enterprise;
    }
}
