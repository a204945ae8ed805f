package cn.com.talrolor.channel.fail.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Insert-submit queue, delayed reports, long-SMS charging and long-SMS completion, as Main starts them.
 */
public class SubmitAndLongSmsJobsTest {

	/**
	 * Taken once when the class loads. Backup folders are named by this day.
	 */
	static String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

	@Test
	public void insertSubmitGoesToTheBatchListOfItsSpOrToInsertSubmit() throws Exception {
		String dir = SystemMessage.getString("insert_submit_fail_path");
		FileUtils.deleteDirectory(new File(dir));
		It.del(0, "submit_batch_10011", "insert_submit", "count_submit_batch");
		// Naming submit_batch_10011 in count_submit_batch sends SP 10011 to its own list. SP 10012
		// has no entry there and goes to insert_submit.
		JedisUtil.hset("count_submit_batch", "submit_batch_10011", "1");
		It.file(dir, "submit_20240601.log", "SPID=10011\tTASKID=A1\tCONTENT= hi there ", "{\"SPID\":\"10012\",\"TASKID\":\"A2\"}");

		new FailChannelSubLogParser("insert_submit", dir).start();

		JSONObject batch = JSONObject.parseObject(It.waitList(0, "submit_batch_10011", 1).get(0));
		assertEquals("A1", batch.getString("TASKID"));
		assertEquals(" hi there ", batch.getString("CONTENT"));
		assertEquals("1", batch.getString("BUFA"));
		List<String> other = It.waitList(0, "insert_submit", 1);
		assertEquals(1, other.size());
		assertEquals("A2", JSONObject.parseObject(other.get(0)).getString("TASKID"));
	}

	@Test
	public void delayedReportsGetANewSharedArriveTime() throws Exception {
		String dir = SystemMessage.getString("delay_arrive_path");
		FileUtils.deleteDirectory(new File(dir));
		// The shared arrive time of T6 is kept under radom_T6_13800138000. A value left by an
		// earlier run could otherwise be picked up again.
		It.del(0, "sms_report", "radom_T6_13800138000");
		String line = "SPID=%s\tTASKID=%s\tMDN=13800138000\tSIZES=%s\tNUM=%s\tRESULT=0\tDESC=DELIVRD\tARRIVE_TIME=20240601123100";
		// 7300 and 600 fall on either side of the 7200 default passed below. Only the first file
		// is expected to be read.
		It.file(dir, "delay_arrive_20240601.log", 7300, String.format(line, "10001", "T6", "2", "1"),
				String.format(line, "10001", "T6", "2", "2"), String.format(line, "10002", "T7", "1", "1"));
		It.file(dir, "delay_arrive_recent.log", 600, String.format(line, "10001", "T8", "1", "1"));

		new FailDelayArriveLogParser("sms_report", dir, SystemMessage.getInteger("delay_arrive_second", 7200)).start();

		List<String> reports = It.waitList(0, "sms_report", 3);
		assertEquals(3, reports.size());
		Map first = FailChannelLogParser.parse(reports.get(0));
		Map second = FailChannelLogParser.parse(reports.get(1));
		Map failed = FailChannelLogParser.parse(reports.get(2));
		// Both parts of T6 (SIZES=2) get one new ARRIVE_TIME, and it is also stored in Redis.
		assertNotEquals("20240601123100", first.get("ARRIVE_TIME"));
		assertEquals(first.get("ARRIVE_TIME"), second.get("ARRIVE_TIME"));
		assertEquals(first.get("ARRIVE_TIME"), JedisUtil.get("radom_T6_13800138000"));
		assertEquals("0", first.get("RESULT"));
		assertEquals("an SP in failSp fails", "1", failed.get("RESULT"));
		assertEquals("GB:0012", failed.get("DESC"));
		assertTrue("a file not idle for delay_arrive_second waits", new File(dir, "delay_arrive_recent.log").exists());
	}

	@Test
	public void longSmsPartsAreForwardedOnceChargeableAndKeptOtherwise() throws Exception {
		String dir = SystemMessage.getString("long_sms_fail_path");
		FileUtils.deleteDirectory(new File(dir));
		It.del(0, "sms_report_yx", "long_sms_fail", "long_sms_succ_L2_13800138000_101_3", "long_sms_L3_13800138000_101_3");
		// Seeded with a 600-second expiry. L2 is expected to be forwarded as delivered, and L3 is
		// expected unchanged.
		JedisUtil.setex("long_sms_succ_L2_13800138000_101_3", "1", 600);
		JedisUtil.setex("long_sms_L3_13800138000_101_3", "3", 600);
		long now = System.currentTimeMillis();
		String line = "TASKID=%s\tMDN=13800138000\tCHANNELID=101\tNUM=2\tSIZES=3\tRESULT=1\tDESC=UNDELIV\tSENDTIME=%d";
		// Nine hours old, L1 is forwarded as it stands.
		String old = String.format(line, "L1", now - 9 * 3600 * 1000L);
		String sibling = String.format(line, "L3", now);
		String waiting = String.format(line, "L4", now);
		String noSizes = "TASKID=L5\tMDN=13800138000\tCHANNELID=101\tNUM=2\tRESULT=1\tDESC=UNDELIV\tSENDTIME=" + now;
		// L0 has an empty SENDTIME and is dropped. L4 and L5 must end up together in the one
		// remaining file.
		It.file(dir, "long_fail_202406011230", old, String.format(line, "L2", now), sibling,
				"TASKID=L0\tMDN=13800138000\tCHANNELID=101\tNUM=2\tSIZES=3\tSENDTIME=", waiting, noSizes);

		new LongSmsReportLogParser(dir, "long_sms_charging").start();

		List<String> sent = It.waitList(0, "sms_report_yx", 3);
		assertEquals(3, sent.size());
		assertEquals(old, sent.get(0));
		Map succeeded = FailChannelLogParser.parse(sent.get(1));
		assertEquals("L2", succeeded.get("TASKID"));
		assertEquals("0", succeeded.get("RESULT"));
		assertEquals("DELIVRD", succeeded.get("DESC"));
		assertEquals(It.of(sent.get(1)), It.list(0, "long_sms_fail"));
		assertEquals(sibling, sent.get(2));
		It.waitFor(() -> !new File(dir, "long_fail_202406011230").exists());
		File[] kept = new File(dir).listFiles();
		assertEquals(1, kept.length);
		assertEquals("a line without SENDTIME is left out, one without SIZES waits", It.of(waiting, noSizes), It.lines(kept[0]));
		assertTrue(new File(SystemMessage.getString("backup_path") + "/long_sms_charging/" + today, "long_fail_202406011230").exists());
	}

	@Test
	public void longSmsRowsAreForwardedOrDeletedByTheirGroup() throws Exception {
		String day = new SimpleDateFormat("yyMMdd").format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
		String t1 = day + "123045200001", t2 = day + "123045200002", t3 = day + "123045200003";
		It.sql("delete from sms_arrive_long_sms");
		It.sql("delete from sms_arrive where taskid like ?", day + "123045%");
		It.del(0, "api_arrive", "platform_arrive");
		String insert = "insert into sms_arrive_long_sms(TASKID,MDN,SIZES,CHANNELID,NUM,source,content,create_time)"
				+ " values(?,'13800138000',?,101,?,?,?,now())";
		// t1 has 2 of 3 parts plus an sms_arrive row, and t2 has both of its 2 parts. t3 has 1 of
		// 3 and must stay.
		It.sql(insert, t1, 3, 1, "api", "part1");
		It.sql(insert, t1, 3, 2, "web", "part2");
		It.sql("insert into sms_arrive(taskid,mdn,CHANNELID,SIZES,num,create_time) values(?,'13800138000',101,3,3,now())", t1);
		It.sql(insert, t2, 2, 1, "api", "whole1");
		It.sql(insert, t2, 2, 2, "api", "whole2");
		It.sql(insert, t3, 3, 1, "api", "waiting");

		new LongMsgReportMysqlParser("long_sms").start();

		It.waitFor(() -> It.rows("select TASKID from sms_arrive_long_sms").size() == 1);
		assertEquals(It.of(t3), It.rows("select TASKID from sms_arrive_long_sms"));
		// Only the api part of t1 reaches api_arrive, while both of its parts reach
		// platform_arrive. Nothing of t2 is forwarded.
		assertEquals(It.of("part1"), It.list(0, "api_arrive"));
		List<String> platform = new ArrayList<String>(It.list(0, "platform_arrive"));
		platform.sort(null);
		assertEquals(It.of("part1", "part2"), platform);
	}
}
