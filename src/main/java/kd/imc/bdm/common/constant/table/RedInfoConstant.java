/*
 * Non-instantiable holder for red info form constants; its nested enum gives the applicant codes.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 红字信息表 / 红字确认单。
 */
public class RedInfoConstant {

    private RedInfoConstant() {
    }

    /**
     * 申请方（applicant / applyExplain）。
     */
    public enum ApplicantEnum {

        /** 购买方申请，已抵扣 */
        BUYERDEDUCTED("0"),
        /** 购买方申请，未抵扣 */
        BUYERNODEDUCTED("1"),
        /** 销售方申请 */
        SALER("2");

        /**
         * Codes "0" and "1" both mean the buyer applied and differ only in deduction state, so a
         * test for a buyer applicant has to accept both.
         */
        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
