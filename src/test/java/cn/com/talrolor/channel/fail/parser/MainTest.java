package cn.com.talrolor.channel.fail.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Main started as the README starts it, in a child JVM, with every flag and switch on.
 */
public class MainTest {

	@Test
	public void mainStartsAndForwardsAReportFile() throws Exception {
		File base = Files.createTempDirectory("main").toFile();
		// Starts from the shipped settings, moves every /data/flume path into the temp folder and
		// turns on every parser flag and switch.
		String settings = new String(Files.readAllBytes(Paths.get("src/main/resources/system.properties")), StandardCharsets.UTF_8)
				.replace("/data/flume", base.getAbsolutePath())
				.replaceAll("(?m)^parser_flag=.*$", "parser_flag=deduct_sms,sms_submit,sms_report,inter_submit,inter_report,yx_3,"
						+ "reply,sms_reply,timeout,nomatch,platform_arrive,inter_platform_arrive,update_api_task,channel_report,"
						+ "channel_reply,api_sms_task")
				+ "\nfailRedisChannelLogParser_flag=1\nfailRedisChannelSubmitLogParser_flag=1\nSubmitNoReportLogParser_flag=1"
				+ "\nSubmitUpdateReportLogParser_flag=1\nswitch_push_cmpp_report_summary=1\nsingle_flag=1\n";
		File conf = new File(base, "conf");
		conf.mkdirs();
		Files.write(new File(conf, "system.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8));
		new File(base, "fail").mkdirs();
		String line = "CHANNELID=101\tMESSAGEID=0601123045000123\tMDN=13800138000\tRESULT=0\tDESC=DELIVRD\tARRIVE_TIME=20240601123100\tSOURCE=api";
		It.file(base + "/fail/arrive", "arrive_20240601.log", line);
		// Cleared so the single value waited for below can only be this line.
		It.del(0, "sms_report");

		// The conf folder comes first on the classpath so its system.properties is found before
		// the one in target/classes. target/lib must already hold the dependencies.
		Process main = new ProcessBuilder("java", "-Dfile.encoding=UTF-8", "-cp",
				conf.getAbsolutePath() + File.pathSeparator + "target/classes" + File.pathSeparator + "target/lib/*",
				"cn.com.talrolor.channel.fail.parser.Main").redirectErrorStream(true)
				.redirectOutput(new File(base, "main.log")).start();
		try {
			assertEquals(It.of(line), It.waitList(0, "sms_report", 1));
			File log = new File(base, "main.log");
			// Waits until the log shows the startup lines before checking that Main is still alive
			// and every thread has started.
			It.waitFor(() -> It.lines(log).toString().contains("ReportTimeOutLogParser - start"));
			assertTrue("Main keeps running", main.isAlive());
			String started = It.lines(log).toString();
			assertTrue(!started.contains("Exception in thread"));
			for (String thread : It.of("ReportTimeOutLogParser - start", "FailYuexinReportParser - start",
					"CMPPReplyLogParser - start", "LongMsgReportMysqlParser - start", "SubmitUpdateReportLogParser - start",
					"FailChannelLogParser - channel_reply,start", "FailTimeoutYestodayLogParser - arrive_timeout,start")) {
				assertTrue(thread, started.contains(thread));
			}
		} finally {
			// destroy() in finally keeps the child JVM from outliving a failing test.
			main.destroy();
		}
	}
}
