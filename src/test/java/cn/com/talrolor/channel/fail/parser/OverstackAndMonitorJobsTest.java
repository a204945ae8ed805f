package cn.com.talrolor.channel.fail.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.util.ChannelOverStatckHandler;
import cn.com.talrolor.util.GetInternalIP;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Overstack resend and counts, fail records, API-PC and speed queues, same-number limits, Yuexin reports and the
 * machine monitor, as Main starts them.
 */
public class OverstackAndMonitorJobsTest {

	static String overstack = SystemMessage.getString("channel_overstack_file_path");
	static String failed = SystemMessage.getString("channel_overstack_path");
	static String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

	/**
	 * Replaces the list with count placeholder values, for example to make a queue count as full.
	 */
	static void fill(String list, int count) {
		try (Jedis jedis = JedisUtil.getJedis(0)) {
			jedis.del(list);
			for (int i = 0; i < count; i++) {
				jedis.lpush(list, "old" + i);
			}
		}
	}

	static void startOverstack(String type) {
		new ChannelOverStackLogParser(SystemMessage.getString("channel_overstack_file_path", "/data/flume/channel_overstack/"), type).start();
	}

	@Test
	public void overstackFilesArePushedBackToTheirQueues() throws Exception {
		FileUtils.deleteDirectory(new File(overstack));
		It.del(0, "yx_421760_1", "hy_7", "api_q");
		// The 600-second file is older than the 300-second one, so y1–y3 must be pushed before y4.
		It.file(overstack + "channel_yx/yx_421760_1", "20240601.txt", 600, "y1", "y2", "y3");
		It.file(overstack + "channel_yx/yx_421760_1", "20240602.txt", 300, "y4");
		It.file(overstack + "channel_hy/hy_7", "20240601.txt", "h1");
		It.file(overstack + "api/api_q", "20240601.txt", "a1", "a2");

		for (String type : It.of("channel_hy", "channel_yx", "api")) {
			startOverstack(type);
		}

		It.waitFor(() -> It.list(0, "yx_421760_1").size() == 4);
		assertEquals("oldest file first", It.of("y1", "y2", "y3", "y4"), It.list(0, "yx_421760_1"));
		assertEquals(It.of("h1"), It.waitList(0, "hy_7", 1));
		assertEquals(It.of("a1", "a2"), It.waitList(0, "api_q", 2));
		// Files whose lines were pushed are removed from the queue folder.
		It.waitFor(() -> new File(overstack + "channel_yx/yx_421760_1").listFiles().length == 0);
		assertEquals(0, new File(overstack + "channel_yx/yx_421760_1").listFiles().length);
	}

	@Test
	public void aFullQueueTakesNothingAndItsFilesAreCounted() throws Exception {
		FileUtils.deleteDirectory(new File(overstack));
		// Five values are enough for the test to treat this queue as full.
		fill("yx_full_1", 5);
		It.file(overstack + "channel_yx/yx_full_1", "20240601.txt", "f1", "f2", "f3");
		It.file(overstack + "channel_hy/hy_full_2", "20240601.txt", "g1");
		fill("hy_full_2", 5);
		String server = GetInternalIP.getGInternalID();
		// The fields are queue name, "-", then server id. They are cleared so the counts below
		// come only from this run.
		JedisUtil.hdel("channel_over_stack", "yx_full_1-" + server, "hy_full_2-" + server);

		startOverstack("channel_yx");
		new ChannelOverStackCountParser().start();

		It.waitFor(() -> JedisUtil.hgetAll("channel_over_stack").containsKey("hy_full_2-" + server));
		assertEquals("3", JedisUtil.hgetAll("channel_over_stack").get("yx_full_1-" + server));
		assertEquals("1", JedisUtil.hgetAll("channel_over_stack").get("hy_full_2-" + server));
		// The server total is the sum of the queue line counts: 3 + 1 = 4. The count covers
		// hy_full_2 even though only the channel_yx parser was started.
		assertEquals("4", JedisUtil.hgetAll("over_stack_count").get("server" + server));
		// Gives the overstack parser time to push if it were going to, so the unchanged size
		// proves it did not.
		Thread.sleep(1500);
		assertEquals(5, It.list(0, "yx_full_1").size());
		assertTrue(new File(overstack + "channel_yx/yx_full_1", "20240601.txt").exists());
	}

	@Test
	public void channelOverstackGivesFailedSubmitsAndReports() throws Exception {
		FileUtils.deleteDirectory(new File(failed));
		It.del(0, "sms_submit", "sms_report", "inter_submit", "inter_report");
		// The progress of 1 skips T20. T2x has a bad size and gives nothing. T21 has 2 numbers ×
		// size 2, which gives 4 reports of NUM 1 each.
		It.progress("channel_20240601.txt", 1);
		It.file(failed, "channel_20240601.txt",
				"{\"taskId\":\"T20\",\"spId\":\"10001\",\"uId\":\"2001\",\"mdn\":\"13800138000\",\"content\":\"hi\",\"size\":1,\"source\":\"yx\"}",
				"{\"taskId\":\"T21\",\"spId\":\"10001\",\"uId\":\"2001\",\"mdn\":\"13800138000,13800138001\",\"content\":\"hi\",\"size\":2,\"source\":\"yx\"}",
				"{\"taskId\":\"T2x\",\"size\":\"x\"}",
				"{\"taskId\":\"T22\",\"spId\":\"10001\",\"uId\":\"2001\",\"mdn\":\"0085212345678\",\"content\":\"hi\",\"size\":1,\"source\":\"inter\"}");

		new ChannelOverStackFailLogParser("channel_overstack").start();

		It.waitFor(() -> !new File(failed, "channel_20240601.txt").exists());
		List<String> reports = It.list(0, "sms_report");
		assertEquals("the line handled before is not sent again", 4, reports.size());
		assertEquals(4, It.waitList(0, "sms_submit", 4).size());
		// The last report pushed is for the second number of T21.
		Map report = FailChannelLogParser.parse(reports.get(3));
		assertEquals("T21", report.get("TASKID"));
		assertEquals("13800138001", report.get("MDN"));
		assertEquals("1", report.get("NUM"));
		assertEquals("1", report.get("RESULT"));
		assertEquals("NOROUTE", report.get("DESC"));
		// The number starting with 00 goes to the inter lists instead of sms_report.
		assertEquals("0085212345678", FailChannelLogParser.parse(It.waitList(0, "inter_report", 1).get(0)).get("MDN"));
		assertEquals(1, It.waitList(0, "inter_submit", 1).size());
	}

	@Test
	public void apiOverstackGivesInterceptRecords() throws Exception {
		FileUtils.deleteDirectory(new File(failed));
		It.del(0, "sms_submit", "sms_report", "inter_submit", "inter_report");
		// The progress of 1 skips T17, T1x has no user or number, and T19 has inter=1. That leaves
		// T18 as the only sms_report entry.
		It.progress("yx_20240601.txt", 1);
		It.file(failed, "yx_20240601.txt",
				"{\"userId\":\"2001\",\"spCode\":\"10001\",\"tId\":\"T17\",\"mdn\":\"13800138000\",\"content\":\"hello\",\"isHttp\":\"1\",\"inter\":\"0\"}",
				"{\"tId\":\"T1x\",\"isHttp\":\"1\"}",
				"{\"userId\":\"2001\",\"spCode\":\"10001\",\"tId\":\"T18\",\"mdn\":\"13800138000\",\"content\":\"hello\",\"isHttp\":\"1\",\"inter\":\"0\"}",
				"{\"userId\":\"2001\",\"spCode\":\"10001\",\"tId\":\"T19\",\"mdn\":\"0085212345678\",\"content\":\"hello\",\"isHttp\":\"1\",\"inter\":\"1\"}");

		new ApiOverStackFailLogParser("api_overstack").start();

		It.waitFor(() -> !new File(failed, "yx_20240601.txt").exists());
		assertEquals("the line handled before is not sent again", 1, It.list(0, "sms_report").size());
		Map report = FailChannelLogParser.parse(It.list(0, "sms_report").get(0));
		assertEquals("T18", report.get("TASKID"));
		assertEquals("intercept", report.get("LIMIT_TYPE"));
		assertEquals("NOROUTE", report.get("DESC"));
		assertEquals("T18", FailChannelLogParser.parse(It.waitList(0, "sms_submit", 1).get(0)).get("TASKID"));
		assertEquals("T19", FailChannelLogParser.parse(It.waitList(0, "inter_report", 1).get(0)).get("TASKID"));
		assertEquals(1, It.waitList(0, "inter_submit", 1).size());
	}

	@Test
	public void pmFailLinesGiveNoRouteRecords() throws Exception {
		String dir = SystemMessage.getString("pm_fail_path");
		FileUtils.deleteDirectory(new File(dir));
		It.del(0, "sms_submit", "sms_report");
		String line = "{\"taskId\":\"%s\",\"uId\":\"2001\",\"size\":\"1\",\"source\":\"pm\",\"content\":\"hi\",\"spId\":\"10001\",\"mdn\":\"13800138000\"}";
		// The progress of 1 skips T22 and T2x lacks fields, so T23 is the only record.
		It.progress("pm_fail_20240601.txt", 1);
		It.file(dir, "pm_fail_20240601.txt", String.format(line, "T22"), "{\"taskId\":\"T2x\"}", String.format(line, "T23"));

		new PmFailLogParser("pm_fail").start();

		It.waitFor(() -> !new File(dir, "pm_fail_20240601.txt").exists());
		assertEquals("the line handled before is not sent again", 1, It.list(0, "sms_submit").size());
		Map submit = FailChannelLogParser.parse(It.list(0, "sms_submit").get(0));
		assertEquals("T23", submit.get("TASKID"));
		assertEquals("NOROUTE", submit.get("DESC"));
		assertEquals("2001", submit.get("UID"));
		assertEquals("T23", FailChannelLogParser.parse(It.waitList(0, "sms_report", 1).get(0)).get("TASKID"));

		File blocked = new File(SystemMessage.getString("backup_path"), "pm_fail");
		FileUtils.deleteDirectory(blocked);
		// A plain file where the backup folder should be makes the backup fail.
		It.file(blocked.getParent(), blocked.getName(), "a file where the backup folder goes");
		File pro = new File(SystemMessage.getString("processFile_path"), "pm_fail_20240602.txt.pro");
		try {
			It.file(dir, "pm_fail_20240602.txt", String.format(line, "T24"), String.format(line, "T25"));
			new PmFailLogParser("pm_fail").processFiles();
			assertTrue(new File(dir, "pm_fail_20240602.txt").exists());
			// Two characters mean both lines count as handled while the file itself stays in the
			// input folder.
			assertEquals("a file that could not be backed up keeps its progress", 2, pro.length());
		} finally {
			FileUtils.deleteQuietly(blocked);
			FileUtils.deleteDirectory(new File(dir));
			pro.delete();
		}
	}

	@Test
	public void apiPcFilesAreQueuedWhileTheQueueHasRoom() throws Exception {
		String dir = SystemMessage.getString("apc_fail_path", "/data/flume/fail/apc/");
		FileUtils.deleteDirectory(new File(dir));
		It.del(0, "apipc_yx_1");
		fill("apipc_yx_2", 6);
		It.file(dir, "apipc_yx_1-20240601.txt", "p1", "p2");
		It.file(dir, "apipc_yx_1-20240530.txt", 2 * 24 * 3600, "stale");
		It.file(dir, "apipc_yx_2-20240601.txt", "q1");

		new FailApiPcOverStackLogParser("apipc_yx_1", dir).start();

		assertEquals(It.of("p1", "p2"), It.waitList(0, "apipc_yx_1", 2));
		It.waitFor(() -> !new File(dir, "apipc_yx_1-20240530.txt").exists() && !new File(dir, "apipc_yx_1-20240601.txt").exists());
		assertTrue(new File(SystemMessage.getString("backup_path") + "/apipc_yx_1/" + today, "apipc_yx_1-20240530.txt").exists());
		assertTrue(new File(SystemMessage.getString("backup_path") + "/apipc_yx_1/" + today, "apipc_yx_1-20240601.txt").exists());
		assertEquals("a file a day old is only backed up", 2, It.list(0, "apipc_yx_1").size());
		assertTrue("a queue over its maximum takes nothing", new File(dir, "apipc_yx_2-20240601.txt").exists());
		assertEquals(6, It.list(0, "apipc_yx_2").size());
	}

	@Test
	public void linesRedisDidNotTakeAreSentAgain() throws Exception {
		String dir = SystemMessage.getString("fail_path") + "/apc_drop";
		FileUtils.deleteDirectory(new File(dir));
		It.del(0, "apipc_drop", "yx_drop_1");
		// The target list comes from the file name before "-": "apipc_drop-20240601.txt" goes to
		// list "apipc_drop", whatever name the parser was given.
		It.file(dir, "apipc_drop-20240601.txt", "p1", "p2");
		FailApiPcOverStackLogParser first = new FailApiPcOverStackLogParser("apipc_yx_1", dir);
		It.dropHeldBackPush(first::start);
		// Once the first parser is sleeping after the lost push, a second parser must send both
		// lines, once each.
		It.waitFor(() -> first.getState() == Thread.State.TIMED_WAITING);
		new FailApiPcOverStackLogParser("apipc_yx_1", dir).start();
		assertEquals(It.of("p1", "p2"), It.waitList(0, "apipc_drop", 2));

		It.file(dir + "/yx_drop_1", "20240601.txt", "d1", "d2");
		ChannelOverStatckHandler handler = new ChannelOverStatckHandler("yx_drop_1", dir + "/yx_drop_1", "channel_yx", 100L, 1, 1, 1000);
		It.dropHeldBackPush(handler::start);
		assertEquals(It.of("d1", "d2"), It.waitList(0, "yx_drop_1", 2));
		// Stops the handler's loop so it does not keep running after the test.
		handler.setRunning(false);
	}

	@Test
	public void speedLinesFillTheSpeedQueueUpToItsMaximum() throws Exception {
		String dir = SystemMessage.getString("insert_speed_fail_path");
		FileUtils.deleteDirectory(new File(dir));
		It.del(0, "sms_channel_speed");
		It.file(dir, "speed_fail_sms_channel_speed_1.txt", "s1", "s2", "s3");

		new ChannelSpeedParser(dir, "sms_channel_speed").start();

		assertEquals(It.of("s1", "s2", "s3"), It.waitList(0, "sms_channel_speed", 3));
		It.waitFor(() -> !new File(dir, "speed_fail_sms_channel_speed_1.txt").exists());

		// Filled to five after the first file has gone, so the second file must stay where it is.
		fill("sms_channel_speed", 5);
		It.file(dir, "speed_fail_sms_channel_speed_2.txt", "s4");
		new ChannelSpeedParser(dir, "sms_channel_speed").processFiles();
		assertTrue("a full queue takes nothing", new File(dir, "speed_fail_sms_channel_speed_2.txt").exists());
	}

	@Test
	public void limitLinesCountEachNumberForTwoDays() throws Exception {
		String dir = SystemMessage.getString("fail_path") + "/limit";
		FileUtils.deleteDirectory(new File(dir));
		It.del(0, "ulimit_10001_20240601");
		String line = "{\"spid\":\"10001\",\"phone\":\"%s\",\"createtime\":\"20240601\"}";
		// The first line is cut off and must be skipped. The key is ulimit_, then spid, "_", then
		// createtime.
		It.file(dir, "limit_1.txt", "{\"spid\":\"10001\"", String.format(line, "13800138000"), String.format(line, "13800138000"), String.format(line, "13800138001"));

		new SameMdnDayLimitToRedis().start();

		It.waitFor(() -> !new File(dir, "limit_1.txt").exists());
		Map<String, String> counts = JedisUtil.hgetAll("ulimit_10001_20240601");
		assertEquals("2", counts.get("13800138000"));
		assertEquals("1", counts.get("13800138001"));
		try (Jedis jedis = JedisUtil.getJedis(0)) {
			long ttl = jedis.ttl("ulimit_10001_20240601");
			// Two days is 172800 seconds. The lower bound of 172000 allows 800 seconds between the
			// write and this check.
			assertTrue(ttl > 172000 && ttl <= 172800);
		}
	}

	@Test
	public void yuexinLinesReachYuexinReportOnce() throws Exception {
		String dir = SystemMessage.getString("yuexin_parser_fail_path");
		FileUtils.deleteDirectory(new File(dir));
		It.del(0, "yuexin_report");
		It.file(dir, "yuexin_parser_fail_1", "{\"msgid\":\"2406011200001\",\"stat\":\"DELIVRD\"}", "{\"msgid\":\"2406011200002\"}");

		new FailYuexinReportParser().start();

		It.waitFor(() -> !new File(dir, "yuexin_parser_fail_1").exists());
		assertEquals(It.of("{\"msgid\":\"2406011200001\",\"stat\":\"DELIVRD\"}", "{\"msgid\":\"2406011200002\"}"), It.list(0, "yuexin_report"));
		assertFalse(new File(dir, "yuexin_parser_fail_1.length").exists());
	}

	@Test
	public void machineMonitorRecordsAndKeepsOtherHeartbeats() throws Exception {
		String agent = "server" + GetInternalIP.getGInternalID();
		It.sql("delete from platform_machine_monitor where agent_id=?", agent);
		It.sql("delete from platform_disk_monitor where agent_id=?", agent);
		It.del(0, "agentId");
		// The first heartbeat is two days old and the second is current. Only the current one,
		// together with this server's own, should remain.
		JedisUtil.hset("agentId", "server201_192.0.2.1", LocalDateTime.now().minusDays(2).toString());
		JedisUtil.hset("agentId", "server202_192.0.2.2", LocalDateTime.now().toString());

		new PlatformMachineParser().start();

		It.waitFor(() -> It.rows("select disk from platform_disk_monitor where agent_id=?", agent).size() > 0);
		assertEquals(It.of("/"), It.rows("select disk from platform_disk_monitor where agent_id=? and total_space>0", agent));
		It.waitFor(() -> It.rows("select agent_id from platform_machine_monitor where agent_id=?", agent).size() > 0);
		assertFalse(It.rows("select max_memory from platform_machine_monitor where agent_id=? and max_memory>0", agent).isEmpty());
		String own = agent + "_" + GetInternalIP.getLocalHostLANAddress();
		It.waitFor(() -> JedisUtil.hgetAll("agentId").containsKey(own));
		Map<String, String> heartbeats = JedisUtil.hgetAll("agentId");
		assertFalse("a stale heartbeat is dropped", heartbeats.containsKey("server201_192.0.2.1"));
		assertTrue("another server's heartbeat stays", heartbeats.containsKey("server202_192.0.2.2"));
		assertNotNull(heartbeats.get(own));
		List<String> fields = new ArrayList<String>(heartbeats.keySet());
		// Exactly two fields remain: this server's own and server202's.
		assertEquals(fields.toString(), 2, fields.size());
	}

	/** The child JVM of {@link #fullUserCpuIsStoredAsItsFigure}. */
	public static void main(String[] args) {
		new PlatformMachineParser().start();
	}

	@Test
	public void fullUserCpuIsStoredAsItsFigure() throws Exception {
		String agent = "server" + GetInternalIP.getGInternalID();
		It.sql("delete from platform_machine_monitor where agent_id=?", agent);
		File bin = Files.createTempDirectory("top").toFile();
		File top = It.file(bin.getPath(), "top", "#!/bin/sh",
				"echo '%Cpu(s):100.0 us,  0.0 sy,  0.0 ni,  0.0 id,  0.0 wa,  0.0 hi,  0.0 si,  0.0 st'");
		top.setExecutable(true);
		ProcessBuilder child = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				OverstackAndMonitorJobsTest.class.getName()).redirectErrorStream(true)
				.redirectOutput(new File(bin, "child.log"));
		// Putting bin first makes this top win over the system one.
		child.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		Process process = child.start();
		try {
			String sql = "select distinct cpu_payload from platform_machine_monitor where agent_id=? and cpu_payload in ('100.0', 'us.')";
			It.waitFor(() -> It.rows(sql, agent).size() > 0);
			assertEquals(It.of("100.0"), It.rows(sql, agent));
		} finally {
			process.destroy();
		}
	}
}
