/*
 * Runs the invoicing home form through Api.form with scripted events and checks its output log.
 * The menu parameter names a config key whose value lists the form ids that become icons. A click
 * opens that menu's list in a tab, and each tab close yields a close action. The seed rewrites the
 * shared config row and three menus before each test.
 */
package kd.imc.sim.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.testutil.Api;

/** The invoicing home: icons from the app menus named by the menu parameter, opened in tabs. */
class InvoiceMenuOfTabPluginTest {

    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        // The config is read by type through ImcConfigUtil, so its cache is dropped before
        // seeding; a value kept from an earlier test could otherwise hide the seeded tabs row.
        ImcConfigUtil.removeCache("sim_starry_sky");
        // sim_red_info has a menu but is not in the tabs value, so it must get no icon; only the
        // invoice menu carries params.
        Api.seed(dir, "bdm_imc_config", "[{\"id\":1,\"configtype\":\"sim_starry_sky\",\"configkey\":\"tabs\",\"configvalue\":\"bdm_goods_info,sim_vatinvoice\"}]",
                "bos_app_menus", "[{\"id\":2,\"appid\":\"bdm\",\"formid\":\"bdm_goods_info\",\"name\":\"商品\",\"paramtype\":\"ListShowParameter\"},"
                        + "{\"id\":3,\"appid\":\"sim\",\"formid\":\"sim_vatinvoice\",\"name\":\"发票\",\"paramtype\":\"ListShowParameter\","
                        + "\"params\":\"{\\\"mode\\\":\\\"all\\\"}\"},{\"id\":4,\"appid\":\"sim\",\"formid\":\"sim_red_info\",\"name\":\"红字信息表\"}]");
    }

    @Test
    void iconsOpenTheirMenusInTabsOnceAndClosedTabsAreClosed() {
        String out = Api.form(dir, "sim_invoice_home", InvoiceMenuOfTabPlugin.class, "param:menu=tabs",
                "click:iconap0", "click:iconap0", "tabclose:cache:formPage_iconap0", "tabclose:cache:formPage_iconap0", "click:iconap1", "control:iconap1");
        // Icon keys do not follow the config order: goods is listed first, yet the invoice menu
        // gets iconap0.
        assertTrue(out.contains("\"key\":\"iconap0\",\"name\":\"发票\""), out);
        assertTrue(out.contains("\"key\":\"iconap1\",\"name\":\"商品\""), out);
        assertFalse(out.contains("iconap2"), out);
        assertTrue(out.contains("label title text: bdm_goods_info"), out);
        assertTrue(out.contains("show form {\"formId\":\"bos_list\",\"billFormId\":\"sim_vatinvoice\""), out);
        // The menu's mode=all param is kept, and currentPageKey is added as formPage_ plus the
        // icon key, the same page key the tabclose events name.
        assertTrue(out.contains("\"customParams\":{\"mode\":\"all\",\"currentPageKey\":\"formPage_iconap0\"}"), out);
        assertTrue(out.contains("\"caption\":\"发票\""), out);
        assertTrue(out.contains("] activate"), out);
        assertTrue(out.contains("client action closeWindow: [{\"pageId\":\"3_"), out);
        // A last index beyond the first proves at least two closeWindow actions, one for each
        // tabclose event.
        assertTrue(out.lastIndexOf("client action closeWindow") > out.indexOf("client action closeWindow"), out);
        assertTrue(out.contains("show form {\"formId\":\"bos_templatetreelist\",\"billFormId\":\"bdm_goods_info\""), out);
        assertTrue(out.contains("control iconap1: Button"), out);
    }

    @Test
    void withoutAMenuParameterOrItsConfigNoIconIsBuilt() {
        String none = Api.form(dir, "sim_invoice_home", InvoiceMenuOfTabPlugin.class, "click:iconap0");
        String unknown = Api.form(dir, "sim_invoice_home", InvoiceMenuOfTabPlugin.class, "param:menu=other", "click:iconap0");
        // With no parameter, or one naming a key that has no config row, the click finds no icon,
        // so nothing is stored and no form is shown.
        for (String out : new String[]{none, unknown}) {
            assertFalse(out.contains("insert into"), out);
            assertFalse(out.contains("show form"), out);
        }
    }
}
