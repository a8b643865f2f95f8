// Stand-in for the host platform (kd.bos): the message queue. A published message is appended, as one
// line of JSON, to <data folder>/mq/<appId>/<queue>.jsonl; nothing consumes it.
package kd.bos.mq;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.Store;

public class MessagePublisher {

    private MessagePublisher() {
    }

    public static synchronized void publish(String appId, String queue, Object message) {
        Path file = Store.dataDir().resolve("mq").resolve(appId).resolve(queue + ".jsonl");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, Collections.singletonList(JSON.toJSONString(message)), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
