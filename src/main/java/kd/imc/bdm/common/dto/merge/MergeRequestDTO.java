/*
 * Request to merge invoicing bills, holding a bill array, two merge switches and a device number.
 * The outer class has getters but no setters, so its fields are filled only through the nested
 * Builder, which writes into a single instance that build returns.
 */
package kd.imc.bdm.common.dto.merge;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 开票申请单合并请求。
 */
public class MergeRequestDTO {

    private DynamicObject[] bills;
    // 是否合并单据
    private boolean mergeBill;
    // 是否合并明细
    private boolean mergeBillDetail;
    // 合并后使用的设备编号（机器编号）
    private String jqbh;

    public DynamicObject[] getBills() {
        return bills;
    }

    public boolean isMergeBill() {
        return mergeBill;
    }

    public boolean isMergeBillDetail() {
        return mergeBillDetail;
    }

    public String getJqbh() {
        return jqbh;
    }

    /**
     * The builder holds one request from the start and each call writes straight into it, so build
     * returns that same object every time and calls made after build still change it. Switches
     * that are never set stay false, and bills and jqbh stay null.
     */
    public static class Builder {

        private final MergeRequestDTO request = new MergeRequestDTO();

        /**
         * Stores the array reference as given, so later changes to the caller's array show through
         * getBills.
         */
        public Builder bills(DynamicObject[] bills) {
            request.bills = bills;
            return this;
        }

        public Builder mergeBill(boolean mergeBill) {
            request.mergeBill = mergeBill;
            return this;
        }

        public Builder mergeBillDetail(boolean mergeBillDetail) {
            request.mergeBillDetail = mergeBillDetail;
            return this;
        }

        public Builder setJqbh(String jqbh) {
            request.jqbh = jqbh;
            return this;
        }

        public MergeRequestDTO build() {
            return request;
        }
    }
}
