/*
 * Builds identifiers either from java.util.UUID or from a millisecond timestamp plus a counter.
 * next and getBatchNumber share SEQ, so a call to either one advances it for both.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 流水号与唯一标识生成
 */
public class UUID {

    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * 32位无分隔符随机串
     */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 时间戳加序号的唯一编号
     */
    public static String next() {
        // The result has 24 digits: 17 of time, 4 of the counter modulo 10000, and 3 random. A new
        // SimpleDateFormat is made on each call because that class is not thread-safe.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + String.format("%04d", SEQ.incrementAndGet() % 10000)
                + String.format("%03d", RandomSingleton.getInstance().nextInt(1000));
    }

    /**
     * 批次号：到毫秒的时间加序号
     */
    public static String getBatchNumber() {
        // The result has 21 digits and no random part. Two values from the same millisecond differ
        // unless the counter moved by a multiple of 10000 between them.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }
}
