/*
 * Repairs invoices in batches, by seller tax number, from task rows in "sim_itemseq_update". An
 * uploaded JSON file creates pending rows. A toolbar "start…" item loads the pending rows and
 * pages through matching invoice ids; each page is handed to a shared pool of six threads, which
 * renumber the invoice lines or repair the remaining amount. Each row's startid moves forward to
 * the largest id done, so a later run resumes from there. A "stop" flag in CacheHelper ends the
 * loop at the next batch, and "showmsg" shows the last tax number and invoice id sent to the pool.
 */
package kd.imc.sim.formplugin.invoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.formplugin.invoice.helper.RedConfirmAndInvoiceRepairHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 按税号批量修复发票明细序号或剩余金额
 */
public class ItemSeqUpdateListPlugin extends AbstractListPlugin implements UploadListener {

    private static Log LOGGER = LogFactory.getLog(ItemSeqUpdateListPlugin.class);
    /**
     * The pool is static with six threads, so it is shared by every instance of this plugin in the
     * process, and concurrent runs compete for it.
     */
    private static ThreadPool itemSeqUpdateThreadPool = ThreadPools.newFixedThreadPool("ItemSeqUpdateListPlugin", 6);
    private static RedConfirmAndInvoiceRepairHelper repairHelper = new RedConfirmAndInvoiceRepairHelper();
    private static String tabId = "sim_itemseq_update";

    @Override
    public void registerListener(EventObject e) {
        Toolbar functionToolBarLeft = getControl("toolbarap");
        functionToolBarLeft.addUploadListener(this);
        functionToolBarLeft.addItemClickListener(this);
    }

    /**
     * Reads the whole uploaded attachment into memory. Returns null when the file service stream
     * fails, and afterUpload reports that as "empty".
     */
    private byte[] getAttachmentByte(String savePath) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream bos = service.getInputStream(savePath)) {
            return getByte(bos);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. Returns null on an IOException.
     */
    private byte[] getByte(InputStream inputStream) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();

        } catch (IOException e) {
            // ignore
        }
        return null;
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first uploaded file is read.
        Object[] urls = evt.getUrls();
        byte[] bytes = getAttachmentByte(urls[0].toString());
        if (bytes == null) {
            this.getView().showErrorNotification("empty");
            return;
        }
        String json = new String(bytes, StandardCharsets.UTF_8);
        // The file must be a JSON array of objects with "taxno", "startid" and "condition".
        // Entries with an empty taxno are skipped, and each other entry becomes a pending row with
        // status "0".
        JSONArray array = JSONArray.parseArray(json);
        List<DynamicObject> list = new ArrayList<>(1000);
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            String taxno = obj.getString("taxno");
            Long startid = obj.getLong("startid");
            String condition = obj.getString("condition");
            if (StringUtils.isEmpty(taxno)) {
                continue;
            }
            DynamicObject dobject = BusinessDataServiceHelper.newDynamicObject(tabId);
            dobject.set("taxno", taxno);
            dobject.set("startid", startid);
            dobject.set("condition", condition);
            dobject.set("status", "0");
            dobject.set("updatetime", new Date());
            list.add(dobject);
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The upload is deleted only after the rows are saved. If saving throws, the file stays
        // and no success tip is shown.
        service.delete(urls[0].toString());
        this.getView().showTipNotification(ResManager.loadKDString("成功", "ItemSeqUpdateListPlugin_0", "imc-sim-webapi", new Object[0]));
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        // Any item key starting with "start" runs the repair. "start" renumbers invoice lines and
        // "start_remain" repairs remaining amounts, as chosen in ItemSeqThread.call.
        if (evt.getItemKey().startsWith("start")) {
            // A stop flag left by an earlier run is removed first; otherwise the new run would
            // break out at once.
            CacheHelper.remove("ItemSeqUpdateListPlugin");
            IListView view = (IListView) this.getView();
            ListSelectedRowCollection selectCollection = view.getSelectedRows();
            Object[] pkList = selectCollection.getPrimaryKeyValues();
            update(evt.getItemKey(), pkList);
        }
        if ("stop".startsWith(evt.getItemKey())) {
            // The flag is read by update before each batch, and its lifetime is set by the timeout
            // argument 600.
            CacheHelper.put("ItemSeqUpdateListPlugin", "stop", 600);
        }

        if ("showmsg".equals(evt.getItemKey())) {
            this.getView()
                    .showTipNotification(CacheHelper.get("ItemSeqUpdateListPluginId"), 5000);
        }
    }

    /**
     * Runs synchronously in the click handler, row by row. Each row loops over batches of up to
     * 1000 invoice ids until none are left (status "1"), the stop flag is set, or an exception
     * breaks out. The row is saved after the loop in every case, keeping the startid reached.
     */
    private void update(String itemKey, Object[] pkList) {
        QFilter filter = new QFilter("status", "=", "0");
        // With selected rows only those pending rows run; an empty selection array skips this
        // filter, so every pending row runs.
        if (pkList == null || pkList.length > 0) {
            filter = filter.and(new QFilter("id", "in", pkList));
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(tabId, "id,status,updatetime,taxno,condition,startid", filter.toArray());
        List<Future<JSONObject>> futureList = new ArrayList<>();

        for (DynamicObject obj : objs) {
            long maxPk = obj.getLong("startid");
            for (int times = 1; ; times++) {
                try {
                    LOGGER.info("更新序号开始{},{}" + obj.getString("taxno"), times);
                    if ("stop".equals(CacheHelper.get("ItemSeqUpdateListPlugin"))) {
                        LOGGER.info("更新序号停止{}" + obj.getString("taxno"));
                        break;
                    }
                    List<Long> list = getInvoiceId(itemKey, obj.getString("taxno"), maxPk, obj.getString("condition"));
                    if (list.isEmpty()) {
                        LOGGER.info("更新序号结束{}" + obj.getString("taxno"));
                        obj.set("status", "1");
                        obj.set("updatetime", new Date());
                        break;
                    }
                    // wait is called after each submit with a growing index and drains the pending
                    // futures when the index is a positive multiple of 6. Trace: the 7th submit
                    // (index 6) drains 7 futures, then the 13th (index 12) drains 6, so at most
                    // seven are pending at a time.
                    int index = 0;
                    for (Long pk : list) {
                        CacheHelper.put("ItemSeqUpdateListPluginId", obj.getString("taxno") + "-" + pk, 30);
                        Future<JSONObject> future = itemSeqUpdateThreadPool.submit(new ItemSeqThread(pk, itemKey));
                        futureList.add(future);
                        Long id = wait(futureList, index++);
                        // wait returns 0 when it does not drain, so maxPk only moves forward when
                        // a batch finishes.
                        maxPk = Math.max(maxPk, id);
                    }
                    // Passing 6 makes wait drain whatever is left of this batch, so all its
                    // invoices are done before startid is moved past them.
                    Long id = wait(futureList, 6);
                    maxPk = Math.max(maxPk, id);
                    obj.set("startid", maxPk);
                    obj.set("updatetime", new Date());
                } catch (Exception ignored) {
                    break;
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

    }

    /**
     * When index is a positive multiple of 6 and futures are pending, blocks on every future,
     * keeps the largest "invoiceId" among the results, and clears the list. Otherwise returns 0 at
     * once. A future that throws is skipped.
     */
    private Long wait(List<Future<JSONObject>> futureList, int index) {
        Long pk = 0L;
        if (index > 0 && index % 6 == 0 && !futureList.isEmpty()) {
            for (Future<JSONObject> future : futureList) {
                try {
                    JSONObject result = future.get();
                    Long id = result.getLong("invoiceId");
                    if (id > pk) {
                        pk = id;
                    }
                } catch (Exception ignored) {
                }
            }
            futureList.clear();
        }
        return pk;
    }

    /**
     * Returns up to 1000 ids of "sim_vatinvoice" rows, ascending, with id greater than startId and
     * seller tax number taxNo. "start_remain" adds invoiceamount > 0.
     */
    private List<Long> getInvoiceId(String itemKey, String taxNo, Long startId, String condition) {
        QFilter filter = new QFilter("id", ">", startId);
        filter.and(new QFilter("salertaxno", "=", taxNo));
        if ("start_remain".equals(itemKey)) {
            filter.and("invoiceamount", ">", BigDecimal.ZERO);
        }
        if (!StringUtils.isEmpty(condition)) {
            // condition is a JSON array of {property, cp, value} filters, for example
            // [{"property":"x","cp":"=","value":1}] adds x = 1. Entries with no property are
            // skipped.
            JSONArray json = JSONArray.parseArray(condition);
            for (int i = 0; i < json.size(); i++) {
                JSONObject obj = json.getJSONObject(i);
                if (StringUtils.isNotEmpty(obj.getString("property"))) {
                    filter.and(obj.getString("property"), obj.getString("cp"), obj.get("value"));
                }
            }
        } else if ("start".equals(itemKey)) {
            // With no condition, "start" limits the batch to invoices whose buyertype is "15".
            filter.and("buyertype", "=", "15");
        }
        DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice", "id", filter.toArray(), "id", 1000);
        return invoices.stream().map(invoice -> invoice.getLong("id")).collect(Collectors.toList());
    }

    /**
     * One unit of pool work for a single invoice. The result always carries "invoiceId" and
     * "success", except when the type matches neither repair.
     */
    static class ItemSeqThread implements Callable<JSONObject> {
        private Long invoiceId;
        private String type;

        public ItemSeqThread(Long invoiceId, String type) {
            this.invoiceId = invoiceId;
            this.type = type;
        }

        @Override
        public JSONObject call() {
            if ("start".equals(type)) {
                return updateItemSeq(invoiceId);
            }
            if ("start_remain".equals(type)) {
                return updateInvoiceRemainRedAmount(invoiceId);
            }
            // Unknown types return an empty object with no invoiceId.
            return new JSONObject();
        }

        private JSONObject updateInvoiceRemainRedAmount(Long invoiceId) {
            JSONObject json = new JSONObject();
            json.put("invoiceId", invoiceId);
            try {
                // The result is whatever the repair helper returns. Any exception is swallowed and
                // reported as success false.
                json.put("success", repairHelper.repairInvoiceRemainAmount(invoiceId));
                return json;
            } catch (Exception ignored) {
            }
            json.put("success", false);
            return json;
        }

        /**
         * Renumbers the invoice's "items" lines from 0 in ascending order of line id. For lines
         * with ids 30, 10 and 20, the seq values become 0 for id 10, 1 for id 20 and 2 for id 30.
         * Invoices with zero or one line are reported as successful without being saved.
         */
        private JSONObject updateItemSeq(Long invoiceId) {
            JSONObject json = new JSONObject();
            json.put("invoiceId", invoiceId);
            try {
                // Ids of 0 or less fall through to success false without loading anything.
                if (invoiceId > 0) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("items");
                    if (items == null || items.size() <= 1) {
                        json.put("success", true);
                        return json;
                    }
                    // 按明细id升序重新编排序号
                    int seq = 0;
                    List<Long> idList = items.stream().map(subItem -> subItem.getLong("id"))
                            .sorted().collect(Collectors.toList());
                    Map<Long, Integer> seqMap = new HashMap<>(idList.size());
                    for (Long id : idList) {
                        seqMap.put(id, seq++);
                    }
                    for (DynamicObject item : items) {
                        Long id = item.getLong("id");
                        item.set("seq", seqMap.get(id));
                    }
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                    json.put("success", true);
                    return json;
                }
            } catch (Exception e) {
                LOGGER.error("更新序号失败" + invoiceId, e);
            }
            json.put("success", false);
            return json;
        }
    }

}
