/*
 * Tests the risk-control unlock job through Api.call against two records, FK1 and FK2, both seeded
 * with lockstatus "1" and read back from the temp-directory table. riskNumber may be a single
 * string or an array, and blank array entries are skipped. A request whose numbers are all blank,
 * empty or absent is refused with "数据传入为空", and one unknown number refuses the whole request.
 */
package kd.imc.sim.formplugin.openapi.service.impl.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.sim.testutil.Api;

class RiskControlUnlockServiceImplTest {

    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        Api.seed(dir, "sim_risk_control_record", "[{\"id\":1,\"number\":\"FK1\",\"lockstatus\":\"1\"},{\"id\":2,\"number\":\"FK2\",\"lockstatus\":\"1\"}]");
    }

    @Test
    void unlocksTheRecordsByRiskNumber() {
        assertTrue(Api.call("RISK.CONTROL.UNLOCK", "{\"riskNumber\":\"FK1\"}").isStatus());
        JSONArray records = Api.records(dir, "sim_risk_control_record");
        assertEquals("0", records.getJSONObject(0).getString("lockstatus"));
        // Unlocking FK1 leaves FK2 locked.
        assertEquals("1", records.getJSONObject(1).getString("lockstatus"));
        // In the array form the blank " " entry is passed over, so only FK2 is unlocked and the
        // call still succeeds.
        assertTrue(Api.call("RISK.CONTROL.UNLOCK", "{\"riskNumber\":[\"FK2\",\" \"]}").isStatus());
        assertEquals("0", Api.records(dir, "sim_risk_control_record").getJSONObject(1).getString("lockstatus"));
    }

    @Test
    void unknownOrBlankRiskNumbersAreRefused() {
        CustomApiResult<String> unknown = Api.call("RISK.CONTROL.UNLOCK", "{\"riskNumber\":[\"FK1\",\"FK9\"]}");
        assertEquals("1120", unknown.getErrorCode());
        assertEquals("风控编号FK9不存在", unknown.getMessage());
        // FK1 is still locked after the refused request, so the known number in it was not
        // unlocked before FK9 was found missing.
        assertEquals("1", Api.records(dir, "sim_risk_control_record").getJSONObject(0).getString("lockstatus"));
        assertEquals("数据传入为空", Api.call("RISK.CONTROL.UNLOCK", "{\"riskNumber\":[\" \"]}").getMessage());
        assertEquals("数据传入为空", Api.call("RISK.CONTROL.UNLOCK", "{\"riskNumber\":\"\"}").getMessage());
        assertEquals("数据传入为空", Api.call("RISK.CONTROL.UNLOCK", "{}").getMessage());
    }
}
