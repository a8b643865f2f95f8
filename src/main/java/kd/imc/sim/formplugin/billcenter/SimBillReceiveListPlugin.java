package kd.imc.sim.formplugin.billcenter;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Description: 单据中心账单接收列表插件
 */
public class SimBillReceiveListPlugin extends AbstractListPlugin {
}
