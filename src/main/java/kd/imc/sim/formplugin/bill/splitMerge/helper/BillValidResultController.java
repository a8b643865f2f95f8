/*
 * Guards pushes of original bills by bill number. beginPush records the lock name of the current
 * push for the calling thread. handleValidResult looks the bill up by number, and by organization
 * when one is given, and returns the stored row if it exists. Otherwise it checks the cache entry
 * for that number: it either rejects the push as in progress or writes its own entry holding the
 * recorded lock name for sixty seconds. beginPush must therefore run on the same thread before
 * handleValidResult. setOldPk reuses a stored primary key so that saving updates the existing
 * bill.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单推送的单据编号去重：同组织下已有同编号单据时带回该单据；新单据推送期间以缓存占位防止并发重复推送，
 * 占位记下占位推送所持的推送锁，推送结束（保存或被拒）释放推送锁后占位即失效
 */
public class BillValidResultController {

    private static final Log LOG = LogFactory.getLog(BillValidResultController.class);

    /** 与推送服务移除缓存时的键一致 */
    private static final String REPEAT_PUSH_KEY = "sim_repeat_push_bill_id_";

    /** 新单据推送的占位时长（秒） */
    private static final int REPEAT_PUSH_TIMEOUT = 60;

    /** 本线程当前推送所持推送锁的名称（与推送服务的 BILL_PUSH_ + 首张单据销方税号 + 单据编号一致） */
    private static final ThreadLocal<String> PUSH_LOCK = new ThreadLocal<>();

    /**
     * 推送开始时记下本次推送的推送锁
     */
    public static void beginPush(String sellerTaxNo, String billNo) {
        // The lock name joins the prefix, tax number and bill number with no separator. The value
        // stays on this thread until the next beginPush replaces it.
        PUSH_LOCK.set("BILL_PUSH_" + sellerTaxNo + billNo);
    }

    /**
     * 成功且 data 为空：新单据；成功且 data 为库中单据：已推送过（已开票完成的单据返回"开票申请单推送成功"）；失败：正在推送中
     */
    public static ApiResult handleValidResult(BillVo bill) {
        String billNo = bill.getBillNo();
        QFilter qFilter = new QFilter("billno", "=", billNo);
        // An org id that is null or 0 leaves the search on bill number alone, across all
        // organizations.
        if (bill.getOrgId() != null && bill.getOrgId() != 0L) {
            qFilter = qFilter.and(new QFilter("orgid", "=", bill.getOrgId()));
        }
        DynamicObject billDB = BusinessDataServiceHelper.loadSingle("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), qFilter.toArray());
        if (billDB != null) {
            // validstate 2 returns the stored row with the success message instead of the update
            // message.
            if ("2".equals(billDB.getString("validstate"))) {
                return withRow(ResManager.loadKDString("开票申请单推送成功", "BillValidResultController_3",
                        "imc-sim-service", new Object[0]), billDB);
            }
            return withRow(ResManager.loadKDString("单据已存在，更新单据", "BillValidResultController_1",
                    "imc-sim-service", new Object[0]), billDB);
        }
        String key = REPEAT_PUSH_KEY + billNo;
        // The cache is consulted only when no stored bill matches.
        if (isPushing(CacheHelper.get(key))) {
            LOG.info("handleValidResult, 单据正在推送中:" + billNo);
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_ORDERNO_REPEAT.getCode(), String.format(ResManager.loadKDString(
                    "单据编号%s正在推送中，请勿重复推送", "BillValidResultController_0", "imc-sim-service", new Object[0]), billNo));
        }
        // The entry holds this thread's lock name; without a prior beginPush on this thread,
        // String.valueOf stores the text null.
        CacheHelper.put(key, String.valueOf(PUSH_LOCK.get()), REPEAT_PUSH_TIMEOUT);
        return ResponseVo.success(ResManager.loadKDString("校验通过", "BillValidResultController_2", "imc-sim-service", new Object[0]), null);
    }

    /**
     * 占位的推送仍在进行：其推送锁仍被持有；本次推送持有同一推送锁时，占位的推送已经结束
     */
    private static boolean isPushing(String pushLock) {
        // A missing or blank cache entry counts as free.
        if (StringUtils.isBlank(pushLock) || pushLock.equals(PUSH_LOCK.get())) {
            return false;
        }
        DLock lock = DLock.create(pushLock);
        // Getting the lock shows that nobody holds it, and it is released at once so the probe
        // does not block the real push.
        if (lock.tryLock()) {
            lock.unlock();
            return false;
        }
        return true;
    }

    /**
     * 成功结果带回数据库中的单据行（调用方取 getData() 作为 DynamicObject，不转成 JSON 文本）
     */
    private static ApiResult withRow(String message, DynamicObject billDB) {
        ApiResult result = ApiResult.success(billDB);
        result.setMessage(message);
        return result;
    }

    /**
     * 同组织下有同编号的旧单据时沿用旧单据的主键，使保存覆盖旧单据而不是新增一张重复单据
     */
    public static void setOldPk(DynamicObject bill) {
        // orgid may be a reference object or a raw key. Either way the key value narrows the
        // lookup, and without it the bill number alone matches.
        QFilter qFilter = new QFilter("billno", "=", bill.getString("billno"));
        Object orgId = bill.get("orgid");
        if (orgId instanceof DynamicObject) {
            orgId = ((DynamicObject) orgId).getPkValue();
        }
        if (orgId != null) {
            qFilter = qFilter.and(new QFilter("orgid", "=", orgId));
        }
        DynamicObject old = BusinessDataServiceHelper.loadSingle("sim_original_bill", "id", qFilter.toArray());
        if (old != null) {
            // Only the id is loaded, which is enough to reuse the primary key. With no match, the
            // bill keeps its own id.
            bill.set("id", old.getPkValue());
        }
    }
}
