/*
 * Runs the static line checks of ApiRedService on red-invoice items built by the line helper. A
 * refused line surfaces as a MsgException, and its code and message are compared as one string. A
 * line sent without an amount gets one derived and written back onto the item. checkRedItems sums
 * the lines, and dealCheckInvoiceDetailMethod returns a message or null depending on the invoice
 * type it is given.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;

/** The checks of the red lines that REDCONFIRMBILL.APPLY runs before it matches them to the blue invoice. */
class ApiRedServiceTest {

    /**
     * Builds an item from strings. A null amount stays null so that checkRedItem has to derive it,
     * while an empty quantity, price or rate is passed on as the empty string.
     */
    static AllEQuickRedRequestItemsDTO line(String quantity, String price, String amount, String taxRate) {
        AllEQuickRedRequestItemsDTO item = new AllEQuickRedRequestItemsDTO();
        item.setQuantity(quantity);
        item.setPrice(price);
        item.setAmount(amount == null ? null : new BigDecimal(amount));
        item.setTaxRate(taxRate);
        return item;
    }

    /**
     * Row index 1 is passed and every expected message names the 2nd line (第2行), so the index is
     * reported one-based. The code and message are joined with a space so that one comparison
     * checks both.
     */
    static String refusal(AllEQuickRedRequestItemsDTO item) {
        MsgException e = assertThrows(MsgException.class, () -> ApiRedService.checkRedItem(1, item));
        return e.getErrorCode() + " " + e.getErrorMsg();
    }

    @Test
    void eachLineMustBeANegativeConsistentAmountWithARate() {
        assertEquals("20020 第2行明细，单价不为空时，数量不能为0", refusal(line("", "10", "-100", "0.13")));
        assertEquals("20021 第2行明细，数量不为空时，单价不能为0", refusal(line("-10", "", "-100", "0.13")));
        assertEquals("20024 第2行明细，红冲税率不能为空", refusal(line("-10", "10", "-100", "")));
        assertEquals("20034 第2行明细，红票明细金额不能大于0", refusal(line("", "", "100", "0.13")));
        assertEquals("20035 第2行明细，红票明细数量不能大于0", refusal(line("10", "10", "-100", "0.13")));
        // -10 times 10 is -100, which differs from the given -100.02, so even a gap of two
        // hundredths is refused.
        assertEquals("20022 第2行明细，数量乘以单价与金额不一致", refusal(line("-10", "10", "-100.02", "0.13")));
    }

    @Test
    void aMissingAmountIsQuantityTimesPriceAndTheLinesAddUp() {
        // -2 times 10.005 is -20.010. The check returns -20.01 at scale two, since assertEquals on
        // BigDecimal also compares scale, and it stores that value on the item.
        AllEQuickRedRequestItemsDTO derived = line("-2", "10.005", null, "0.13");
        assertEquals(new BigDecimal("-20.01"), ApiRedService.checkRedItem(0, derived));
        assertEquals(new BigDecimal("-20.01"), derived.getAmount());
        // The derived -20.01 plus the given -100 gives the total of -120.01.
        assertEquals(new BigDecimal("-120.01"), ApiRedService.checkRedItems(Arrays.asList(derived, line("", "", "-100", "0.13"))));
    }

    @Test
    void vesselAndVehicleLinesMustCountVehicles() {
        AllEQuickRedRequestItemsDTO item = line("-1", "100", "-100", "0.13");
        item.setUnits("台");
        // With type E07, any unit other than 辆 yields a message naming the bill number. Type 00
        // accepts the same line, and 辆 passes under E07.
        assertEquals("单据编号：RC1,单位栏必须为:辆",
                ApiRedService.dealCheckInvoiceDetailMethod("RC1", Collections.singletonList(item), "E07"));
        assertNull(ApiRedService.dealCheckInvoiceDetailMethod("RC1", Collections.singletonList(item), "00"));
        item.setUnits("辆");
        assertNull(ApiRedService.dealCheckInvoiceDetailMethod("RC1", Collections.singletonList(item), "E07"));
    }
}
