/*
 * Defines the result codes and messages for resending invoice emails and SMS. The static
 * getName(flag) turns the joined SMS and email result flags into one of these messages. Each
 * message text is looked up through ResManager.
 */
package kd.imc.sim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发票邮件/短信重发的结果。
 */
public enum EmailAndMsgErrorType {

    SUCCESS("0000", "发送成功"),
    DEFEAT("0001", "发送失败"),
    ERRORREQUESTPARAMS("0002", "请求参数错误"),
    NOTFINDIMCINOVICE("0003", "发票云中未找到该发票"),
    UNELCINVOICE("0004", "非电子发票不支持发送"),
    UNNORINVOICE("0005", "非正常状态的发票不支持发送"),
    ISIMPORTEXCEL("0006", "导入的发票不支持发送"),
    ISDOWNLOAD("0007", "下载的发票不支持发送"),
    ISFROMAWS("0008", "外部同步的发票不支持发送"),
    ISDATASYNC("0009", "数据同步的发票不支持发送"),
    NOURLINOVICE("0010", "发票文件不存在"),
    EMAILNUMOUT("0011", "邮箱最多3个"),
    PHONENUMOUT("0012", "手机号码格式不正确"),
    EMAILSTYLEERROR("0013", "邮箱格式不正确"),
    PARTFAIL("0014", "部分发送失败"),
    ALLFAIL("0015", "短信和邮件发送失败");

    /** 推送结果标志：有发送失败的接收方 */
    private static final String FLAG_FAIL = "0";

    private final String code;
    private final String name;

    EmailAndMsgErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The resource key is built from ordinal(), so reordering or inserting constants would
        // change which translated text each one gets.
        return ResManager.loadKDString(name, "EmailAndMsgErrorType_" + ordinal(), "imc-sim-common", new Object[0]);
    }

    /**
     * flag 为短信结果标志加邮件结果标志（各为：空 未发送，1 全部发送成功，0 有发送失败），返回对应的结果说明。
     */
    public static String getName(String flag) {
        // A null or empty flag means neither channel was sent, and this is reported as DEFEAT.
        if (flag == null || flag.isEmpty()) {
            return DEFEAT.getName();
        }
        // Only "00" (both channels failed) gives ALLFAIL. "10" or "0" contain a failure and fall
        // to PARTFAIL, while "1" or "11" reach SUCCESS.
        if ((FLAG_FAIL + FLAG_FAIL).equals(flag)) {
            return ALLFAIL.getName();
        }
        if (flag.contains(FLAG_FAIL)) {
            return PARTFAIL.getName();
        }
        return SUCCESS.getName();
    }
}
