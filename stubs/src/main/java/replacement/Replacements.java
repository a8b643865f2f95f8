// Starts every replacement server of an outside system on loopback (127.0.0.1). Each is reached at the
// URL of its setting: a bdm_imc_config record of type bdm_outside_service (keys taxbureau, component, erp,
// imac, msg, ismc), the same settings that the project's clients read. The port of that URL is bound;
// port 0, or a missing record, binds a free port and writes the URL with that port into the setting, so
// that tests can start them on free ports. The store must be open (kd.bos.stub.Store.open) first.
//   taxbureau  TaxBureau        the tax authority's invoicing channel (allele, RPA account check, lqpt)
//   component  TaxDevice        the tax device component (print, issue, cancel, stock, red-info download)
//   erp        BusinessSystem   the business systems that push bills and take callbacks
//   imac, msg  MessageService   the mobile invoice service, and mail/SMS
//   ismc       InvoiceService   the invoice system that takes pushed invoices
// The host's message queue is kd.bos.mq.MessagePublisher (files under <data folder>/mq/).
package replacement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.OutsideServiceHttp;

public class Replacements {

    private static final List<HttpServer> SERVERS = new ArrayList<>();

    private Replacements() {
    }

    public static synchronized void start(Path dataDir) {
        stop();
        MessageService messages = new MessageService(dataDir);
        bind("taxbureau", new TaxBureau(dataDir));
        bind("component", new TaxDevice(dataDir));
        bind("erp", new BusinessSystem(dataDir));
        bind("imac", messages.imac());
        bind("msg", messages);
        bind("ismc", new InvoiceService(dataDir));
    }

    public static synchronized void stop() {
        for (HttpServer server : SERVERS) {
            server.stop(0);
        }
        SERVERS.clear();
    }

    private static void bind(String key, HttpHandler handler) {
        ImcConfigUtil.removeCache(OutsideServiceHttp.CONFIG_TYPE);
        String url = ImcConfigUtil.getValue(OutsideServiceHttp.CONFIG_TYPE, key);
        URI uri = URI.create(url == null || url.trim().isEmpty() ? "http://127.0.0.1:0/" + key : url.trim());
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Math.max(uri.getPort(), 0)), 0);
            server.createContext(path, handler);
            server.start();
            SERVERS.add(server);
            int port = server.getAddress().getPort();
            if (port != uri.getPort()) {
                writeSetting(key, "http://127.0.0.1:" + port + path);
            }
            System.out.println("replacement " + key + " on http://127.0.0.1:" + port + path);
        } catch (IOException e) {
            throw new UncheckedIOException("replacement " + key + " cannot bind " + uri, e);
        }
    }

    private static void writeSetting(String key, String url) {
        QFilter filter = new QFilter("configtype", "=", OutsideServiceHttp.CONFIG_TYPE).and("configkey", "=", key);
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("bdm_imc_config", "configtype,configkey,configvalue",
                filter.toArray());
        if (setting == null) {
            setting = BusinessDataServiceHelper.newDynamicObject("bdm_imc_config");
            setting.set("configtype", OutsideServiceHttp.CONFIG_TYPE);
            setting.set("configkey", key);
        }
        setting.set("configvalue", url);
        SaveServiceHelper.save(new DynamicObject[]{setting});
        ImcConfigUtil.removeCache(OutsideServiceHttp.CONFIG_TYPE);
    }
}
