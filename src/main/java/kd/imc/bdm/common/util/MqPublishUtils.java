/*
 * Publishes each string in a list to one queue of one app through the platform MessagePublisher,
 * then logs how many were sent.
 */
package kd.imc.bdm.common.util;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 向平台消息队列发布消息
 */
public class MqPublishUtils {

    private static final Log LOG = LogFactory.getLog(MqPublishUtils.class);

    /**
     * 把每条消息发布到应用 appId 的队列 queue
     */
    public static void publish(String appId, String queue, List<String> messages) {
        // Messages are sent one at a time in list order. If a publish throws, later messages are
        // not sent and nothing is logged.
        for (String message : messages) {
            MessagePublisher.publish(appId, queue, message);
        }
        LOG.info(String.format("publish %s messages to %s/%s", messages.size(), appId, queue));
    }
}
