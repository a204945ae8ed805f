package cn.com.talrolor.channel.fail.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.com.talrolor.sms.mq.SendToRocketMQHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.Test;

/**
 * mq_type=rocket: TaskMain started as the README starts it sends each line to RocketMQ, read back by a consumer.
 */
public class RocketModeTest {

	@Test
	public void taskLinesArriveOnTheirTopic() throws Exception {
		// These ports differ from the 9876/10911 used by main, so a server started by hand does
		// not clash. The broker also takes 20912 here.
		RocketMQServers.start(19876, 20911);
		File base = Files.createTempDirectory("rocket").toFile();
		// The multiline flag (?m) makes ^ and $ match each line, so only the parser_flag line is
		// replaced. Its value is the topic read back below.
		String settings = new String(Files.readAllBytes(Paths.get("src/main/resources/system.properties")), StandardCharsets.UTF_8)
				.replace("/data/flume", base.getAbsolutePath()).replace("mq_type=redis", "mq_type=rocket")
				.replace("rocketmq_namesrv_addr=127.0.0.1:9876", "rocketmq_namesrv_addr=127.0.0.1:19876")
				.replaceAll("(?m)^parser_flag=.*$", "parser_flag=api_sms_task");
		File conf = new File(base, "conf");
		conf.mkdirs();
		Files.write(new File(conf, "system.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8));
		It.file(base + "/fail/task", "task_20240601.log", "TASKID=T1\tMDN=13800138000\tCONTENT=你好", "TASKID=T2");

		// conf comes first on the class path, so its system.properties is found before the one in
		// target/classes.
		Process taskMain = new ProcessBuilder("java", "-Dfile.encoding=UTF-8", "-cp",
				conf.getAbsolutePath() + File.pathSeparator + "target/classes" + File.pathSeparator + "target/lib/*",
				"cn.com.talrolor.channel.fail.parser.TaskMain").redirectErrorStream(true).redirectOutput(new File(base, "task.log")).start();
		DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("fail_log_parser_test");
		consumer.setNamesrvAddr("127.0.0.1:19876");
		consumer.start();
		try {
			List<String> received = new ArrayList<String>();
			// Every try pulls each queue again from offset 0, so the list is cleared first. Any
			// exception, for example while the topic has no route yet, counts as not ready.
			It.waitFor(() -> {
				received.clear();
				try {
					for (MessageQueue queue : consumer.fetchSubscribeMessageQueues("api_sms_task")) {
						PullResult result = consumer.pull(queue, "task", 0, 32);
						if (result.getPullStatus() == PullStatus.FOUND) {
							for (MessageExt message : result.getMsgFoundList()) {
								received.add(new String(message.getBody(), StandardCharsets.UTF_8));
							}
						}
					}
				} catch (Exception e) {
					return false;
				}
				return received.size() >= 2;
			});
			// Messages from several queues arrive in no set order, so the list is sorted before
			// comparing.
			received.sort(null);
			assertEquals(It.of("TASKID=T1\tMDN=13800138000\tCONTENT=你好", "TASKID=T2"), received);
		} finally {
			consumer.shutdown();
			// TaskMain runs in a separate process and would outlive the test without this.
			taskMain.destroy();
		}
	}

	@Test
	public void aSendToANameServerThatDoesNotAnswerReturnsFalse() throws Exception {
		// send reports failure as false rather than throwing.
		assertFalse(SendToRocketMQHandler.getInstance().send("TASKID=T3", "sms_report", "report"));
	}
}
