/*
 * Sends JSON by HTTP POST to external systems and returns the response body as text. baseUrl reads
 * a system's address from ImcConfigUtil under bdm_outside_service, post joins that address with a
 * path, and postUrl makes the call with fixed timeouts, logging both request and response. An HTTP
 * status of 400 or above, or any I/O failure, surfaces as MsgException.
 */
package kd.imc.bdm.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 与外部系统（税局渠道、税控组件、业务系统、消息服务、发票服务）的JSON交互：
 * 基础地址取自参数配置 bdm_imc_config 中配置类型 bdm_outside_service 下以系统为键的配置值
 */
public class OutsideServiceHttp {

    private static final Log LOG = LogFactory.getLog(OutsideServiceHttp.class);

    public static final String CONFIG_TYPE = "bdm_outside_service";

    /**
     * 外部系统的基础地址，未配置时抛出异常
     */
    public static String baseUrl(String system) {
        String url = ImcConfigUtil.getValue(CONFIG_TYPE, system);
        if (StringUtils.isBlank(url)) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "未配置外部服务地址：%s", "OutsideServiceHttp_0", "imc-bdm-common", new Object[0]), system));
        }
        // One trailing slash is removed so post can always add a leading one. For example, base
        // "a/b/" and path "c" give "a/b/c".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * 向外部系统基础地址下的路径发送JSON
     */
    public static String post(String system, String path, String body) {
        // A path that already starts with "/" is used unchanged, which avoids a double slash.
        return postUrl(baseUrl(system) + (path.startsWith("/") ? path : "/" + path), body);
    }

    /**
     * 向完整地址发送JSON，返回应答文本
     */
    public static String postUrl(String url, String body) {
        LOG.info("outside request " + url + " : " + body);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Allows 10 seconds to connect and 60 to read. Either timeout raises an IOException,
            // which the catch below handles.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Error bodies come from getErrorStream, which can return null; in that case the
            // answer is an empty string.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String answer = in == null ? "" : read(in);
            LOG.info("outside response " + status + " : " + answer);
            // The body is logged first, then the status and body go into the exception message.
            if (status >= 400) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                        "外部服务返回错误%1$s：%2$s", "OutsideServiceHttp_1", "imc-bdm-common", new Object[0]), status, answer));
            }
            return answer;
        } catch (IOException e) {
            LOG.error("outside request failed " + url, e);
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "外部服务调用失败：%s", "OutsideServiceHttp_2", "imc-bdm-common", new Object[0]), e.getMessage()));
        }
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = input.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            // Always decodes as UTF-8, whatever charset the response declares.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
