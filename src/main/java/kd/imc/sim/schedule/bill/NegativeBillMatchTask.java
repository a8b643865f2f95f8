/*
 * Builds the settings used to match negative bills to their original blue invoices from a stored
 * configuration record.
 */
package kd.imc.sim.schedule.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 负数单据匹配原蓝票
 */
public class NegativeBillMatchTask {

    /**
     * 负数匹配原蓝票配置（sim_match_config）转为匹配配置：匹配基准 matchstandard（1 金额，2 数量）、
     * 参与匹配的表头字段 headfield、明细字段 itemfield（逗号分隔）
     */
    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject matchConfig) {
        MinusBillMatchConfig config = new MinusBillMatchConfig();
        config.setMatchStandard(matchConfig.getString("matchstandard"));
        // Missing head or item field lists become empty strings, so later code gets "" rather than
        // null; matchstandard is copied as is, even when it is null.
        config.setHeadField(StringUtils.defaultString(matchConfig.getString("headfield")));
        config.setItemField(StringUtils.defaultString(matchConfig.getString("itemfield")));
        return config;
    }
}
