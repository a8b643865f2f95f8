/*
 * Validates traveler rows and vehicle/vessel tax rows for an order. It throws a MsgException with
 * the ERROR code at the first bad field rather than collecting all errors. Each row is converted
 * to a fastjson JSONObject, so fields are read by key whatever the row's type. Text fields go
 * through requireText, and dates through a strict parser that returns null on failure. Messages
 * name the order number and the one-based row.
 */
package kd.imc.sim.common.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 数电特定业务明细校验（旅客运输出行人、车船税）
 */
public class InvoiceAllESpecialCheckService {

    /**
     * Resource project name passed to every loadKDString call in this class.
     */
    private static final String APP = "imc-sim-common";

    /**
     * 出行人：姓名、出行日期（yyyy-MM-dd）、出发地、到达地必填
     */
    public void dealCheckTravelerItemMethod(String orderNo, List<?> travelerList) {
        // A null list passes, and an empty list loops zero times and also passes.
        if (travelerList == null) {
            return;
        }
        for (int i = 0; i < travelerList.size(); i++) {
            // Each element must convert to a JSON object. A string or number element fails the
            // cast with ClassCastException.
            JSONObject traveler = (JSONObject) JSON.toJSON(travelerList.get(i));
            int row = i + 1;
            // Checks run in a fixed order: traveler, departure place, destination place, then
            // date. The first failing one is the one reported.
            requireText(orderNo, row, traveler, "traveler", ResManager.loadKDString("出行人", "InvoiceAllESpecialCheckService_0", APP, new Object[0]));
            requireText(orderNo, row, traveler, "departurePlace", ResManager.loadKDString("出发地", "InvoiceAllESpecialCheckService_1", APP, new Object[0]));
            requireText(orderNo, row, traveler, "destinationPlace", ResManager.loadKDString("到达地", "InvoiceAllESpecialCheckService_2", APP, new Object[0]));
            String travelDate = traveler.getString("travelDate");
            // Only the first ten characters are parsed, so a value with a time part after the date
            // is judged by its date alone.
            if (StringUtils.isBlank(travelDate) || parse(travelDate.length() > 10 ? travelDate.substring(0, 10) : travelDate,
                    "yyyy-MM-dd") == null) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                        "单据%1$s第%2$s行出行人的出行日期有误，格式为yyyy-MM-dd", "InvoiceAllESpecialCheckService_3", APP,
                        new Object[0]), orderNo, row));
            }
        }
    }

    /**
     * 车船税：保险单号、车牌号/船舶登记号必填其一，所属期间起止（yyyy-MM）必填且起不晚于止
     */
    public void dealCheckVesselVehicheItemMethod(String orderNo, List<?> vesselShipList) {
        if (vesselShipList == null) {
            return;
        }
        for (int i = 0; i < vesselShipList.size(); i++) {
            JSONObject ship = (JSONObject) JSON.toJSON(vesselShipList.get(i));
            int row = i + 1;
            requireText(orderNo, row, ship, "policyNo", ResManager.loadKDString("保险单号", "InvoiceAllESpecialCheckService_4", APP, new Object[0]));
            // Either identifier satisfies the rule; only both being blank fails.
            if (StringUtils.isBlank(ship.getString("vehicleCode")) && StringUtils.isBlank(ship.getString("shipsNo"))) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                        "单据%1$s第%2$s行车牌号和船舶登记号不能同时为空", "InvoiceAllESpecialCheckService_5", APP,
                        new Object[0]), orderNo, row));
            }
            Date start = parse(ship.getString("periodStartDate"), "yyyy-MM");
            Date end = parse(ship.getString("periodEndDate"), "yyyy-MM");
            // Both months must parse, and the start must not be after the end. Equal months pass.
            if (start == null || end == null || start.after(end)) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                        "单据%1$s第%2$s行车船税所属期间有误，起止须为yyyy-MM且起不晚于止", "InvoiceAllESpecialCheckService_6", APP,
                        new Object[0]), orderNo, row));
            }
        }
    }

    private static void requireText(String orderNo, int row, JSONObject json, String key, String name) {
        // The field name in the message is the localized label the caller passes, not the JSON
        // key.
        if (StringUtils.isBlank(json.getString(key))) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据%1$s第%2$s行%3$s不能为空", "InvoiceAllESpecialCheckService_7", APP, new Object[0]), orderNo, row, name));
        }
    }

    /**
     * Blank or unparsable text returns null, so each caller turns every failure into its own
     * message.
     */
    private static Date parse(String value, String pattern) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String text = value.trim();
        // Characters beyond the pattern length are cut off, so for yyyy-MM only the first seven
        // count.
        if (text.length() > pattern.length()) {
            text = text.substring(0, pattern.length());
        }
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects out-of-range fields instead of rolling them over, so month
        // 13 fails.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
