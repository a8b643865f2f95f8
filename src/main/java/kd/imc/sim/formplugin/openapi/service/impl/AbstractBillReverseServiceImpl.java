/*
 * Shared steps for services that build reverse or reissue bills from an issued invoice.
 * checkInvoiceNoExsit finds the invoice by number, and by code too when one is given. It rejects
 * an occupied invoice when asked to, and collects the source bill ids from the bill-invoice
 * relation table. Subclasses then build relation records with createBillRelation and must save
 * those records themselves.
 */
package kd.imc.sim.formplugin.openapi.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.BillReverseCreateRequestVo;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto.ReverseBillRelationDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 逆向单与重开单接口的公共部分：按发票代码号码找发票及其业务单据，生成单据关系
 */
public abstract class AbstractBillReverseServiceImpl implements OpenApiService {

    /**
     * 校验发票存在且关联了业务单据
     *
     * @param request   请求
     * @param isReverse 创建逆向单时为true，此时已被占用的发票不能再创建
     * @return 发票与其业务单据id
     */
    protected Pair<DynamicObject, Object[]> checkInvoiceNoExsit(BillReverseCreateRequestVo request, boolean isReverse) {
        // The number is mandatory because it is the only filter always applied; a blank code
        // widens the match to the number alone.
        if (StringUtils.isBlank(request.getInvoiceNo())) {
            throw new MsgException(ResManager.loadKDString("发票号码不能为空", "AbstractBillReverseServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        QFilter qFilter = new QFilter("invoiceno", "=", request.getInvoiceNo());
        if (StringUtils.isNotBlank(request.getInvoiceCode())) {
            qFilter = qFilter.and(new QFilter("invoicecode", "=", request.getInvoiceCode()));
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), qFilter.toArray());
        if (invoice == null) {
            throw new MsgException(String.format(ResManager.loadKDString("发票代码%1$s,发票号码%2$s不存在", "AbstractBillReverseServiceImpl_1",
                    "imc-sim-webapi", new Object[0]), request.getInvoiceCode(), request.getInvoiceNo()));
        }
        // Occupancy only blocks creating a reverse bill; with isReverse false, an occupied invoice
        // goes on to the relation lookup.
        if (isReverse && "1".equals(invoice.getString("occupystatus"))) {
            throw new MsgException(String.format(ResManager.loadKDString("发票代码%1$s,发票号码%2$s已被占用，无法创建逆向单", "AbstractBillReverseServiceImpl_2",
                    "imc-sim-webapi", new Object[0]), request.getInvoiceCode(), request.getInvoiceNo()));
        }
        List<Object> billIds = new ArrayList<>(4);
        // Relations are matched with the invoice as target (tbillid) and the bill as source
        // (sbillid). Each row adds its sbillid read as a long, so repeated rows for the same bill
        // give repeated ids.
        QueryServiceHelper.query("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "=", invoice.getPkValue()).toArray())
                .forEach(relation -> billIds.add(relation.getLong("sbillid")));
        // An invoice with no relation rows is rejected here, so a returned array always holds at
        // least one id.
        if (billIds.isEmpty()) {
            throw new MsgException(String.format(ResManager.loadKDString("发票代码%1$s,发票号码%2$s未关联业务单据", "AbstractBillReverseServiceImpl_3",
                    "imc-sim-webapi", new Object[0]), request.getInvoiceCode(), request.getInvoiceNo()));
        }
        return Pair.of(invoice, billIds.toArray());
    }

    /**
     * 生成一条单据关系（未保存）
     */
    protected DynamicObject createBillRelation(ReverseBillRelationDTO relationDTO) {
        // Only the four DTO values are set on a new, unsaved record; nothing reaches the database
        // until the caller saves it.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_relation");
        relation.set("sbillid", relationDTO.getSourceBillId());
        relation.set("tbillid", relationDTO.getTargetBillId());
        relation.set("org", relationDTO.getOrgId());
        relation.set("relationtype", relationDTO.getRelationType());
        return relation;
    }
}
