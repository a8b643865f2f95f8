/*
 * Checks the amounts of an Opera bill-center row by reading its sim_isomerism_item_data entries.
 * dealCheckItemPaymentAmountMethod compares the consumption total with the payment total across
 * the whole bill, and dealComparedAmountIsEqualMethod makes the same comparison separately for
 * each folio_no. Both count a missing total_amount as zero and ignore entries of any other item
 * type.
 */
package kd.imc.sim.billcenter.sys;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Opera系统账单的金额校验：账单明细分录中 item_type 为"1"的是消费项，"2"的是支付项
 */
public class OperaCommonLogicService {

    private static final Log LOG = LogFactory.getLog(OperaCommonLogicService.class);

    private static final String ITEM_ENTRY = "sim_isomerism_item_data";

    private static final String CONSUME_ITEM = "1";

    private static final String PAYMENT_ITEM = "2";

    /**
     * 消费项总金额是否等于支付项总金额
     */
    public boolean dealCheckItemPaymentAmountMethod(DynamicObject billCenterObject) {
        BigDecimal consumeAmount = BigDecimal.ZERO;
        BigDecimal paymentAmount = BigDecimal.ZERO;
        // Entries whose item_type is neither value, or is null, add to neither total.
        for (DynamicObject item : billCenterObject.getDynamicObjectCollection(ITEM_ENTRY)) {
            BigDecimal amount = amountOf(item);
            if (CONSUME_ITEM.equals(item.getString("item_type"))) {
                consumeAmount = consumeAmount.add(amount);
            } else if (PAYMENT_ITEM.equals(item.getString("item_type"))) {
                paymentAmount = paymentAmount.add(amount);
            }
        }
        LOG.info(String.format("dealCheckItemPaymentAmountMethod, billNo:%s, consumeAmount:%s, paymentAmount:%s",
                billCenterObject.getString("billno"), consumeAmount, paymentAmount));
        // compareTo ignores scale, so 10.0 and 10.00 count as equal; a bill with no items gives
        // zero against zero and passes.
        return consumeAmount.compareTo(paymentAmount) == 0;
    }

    /**
     * 每个FOLIO_NO内的明细项总额是否等于支付项总额
     */
    public boolean dealComparedAmountIsEqualMethod(DynamicObject billCenterObject) {
        Map<String, BigDecimal> consumeMap = new HashMap<>(8);
        Map<String, BigDecimal> paymentMap = new HashMap<>(8);
        for (DynamicObject item : billCenterObject.getDynamicObjectCollection(ITEM_ENTRY)) {
            String folioNo = item.getString("folio_no");
            // A null folio number is grouped under the empty string, together with entries whose
            // folio is already empty.
            folioNo = folioNo == null ? "" : folioNo;
            if (CONSUME_ITEM.equals(item.getString("item_type"))) {
                consumeMap.merge(folioNo, amountOf(item), BigDecimal::add);
            } else if (PAYMENT_ITEM.equals(item.getString("item_type"))) {
                paymentMap.merge(folioNo, amountOf(item), BigDecimal::add);
            }
        }
        // The keys are the union of both maps, so a folio with only one kind of item is compared
        // against zero: consumption 50 with no payment fails.
        Map<String, BigDecimal> allFolio = new HashMap<>(consumeMap);
        paymentMap.keySet().forEach(key -> allFolio.putIfAbsent(key, BigDecimal.ZERO));
        for (String folioNo : allFolio.keySet()) {
            BigDecimal consume = consumeMap.getOrDefault(folioNo, BigDecimal.ZERO);
            BigDecimal payment = paymentMap.getOrDefault(folioNo, BigDecimal.ZERO);
            // The method returns false at the first unequal folio, and HashMap iteration order
            // decides which folio gets logged.
            if (consume.compareTo(payment) != 0) {
                LOG.info(String.format("dealComparedAmountIsEqualMethod, folioNo:%s, consume:%s, payment:%s", folioNo, consume, payment));
                return false;
            }
        }
        // The result is true when there are no items or every folio balances.
        return true;
    }

    /**
     * Null is mapped to zero so that add and merge never receive null.
     */
    private static BigDecimal amountOf(DynamicObject item) {
        BigDecimal amount = item.getBigDecimal("total_amount");
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
