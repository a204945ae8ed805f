package cn.com.talrolor.channel.fail.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * No-report bookkeeping, resend and timeout-record jobs, as Main starts them.
 */
public class NoReportAndResendJobsTest {

	static String fail = SystemMessage.getString("fail_path");
	static String channel = SystemMessage.getString("channel_fail_path");
	/**
	 * Task ids start with today's yyMMdd, so the cleanups below can match them by that prefix.
	 */
	static String day = new SimpleDateFormat("yyMMdd").format(new Date());
	static String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
	static String noreport = "insert into SMS_SUBMIT_NOREPORT(TASKID,MDN,NUM,CREATE_TIME) values(?,'13800138000',1,now())";

	@BeforeClass
	public static void segments() throws Exception {
		It.sql("delete from mdn_segment where prefix='1380013'");
		It.sql("insert into mdn_segment(prefix,province,city) values('1380013','北京','北京')");
		// Runs after the insert. The rows expected below give 北京 as the province of 13800138000.
		MdnProvinceUtil.init();
		// Clears today's task ids and the fixed 240101 one left by earlier runs.
		It.sql("delete from SMS_SUBMIT_NOREPORT where TASKID like ? or TASKID like '240101%'", day + "%");
	}

	static String task(String n) {
		// With a day of 240612, task("01") gives "240612153000000001", the same 18 characters as
		// "240101000000000004".
		return day + "1530000000" + n;
	}

	@Test
	public void submitsWithoutReportBecomeNoReportRows() throws Exception {
		for (String dir : It.of(fail + "/report_norpt", fail + "/submit_norpt", SystemMessage.getString("arrive_noreport_path"))) {
			FileUtils.deleteDirectory(new File(dir));
		}
		// Task 02 starts with a row, so the test can show that a report removes it.
		It.sql(noreport, task("02"));
		String key = "TASKID=%s\tMDN=13800138000\tNUM=1";
		It.file(fail + "/report_norpt", "norpt_report_1.txt", String.format(key, task("01")), String.format(key, task("02")),
				String.format(key, task("03")), String.format(key, "240101000000000004"));
		String submit = "TASKID=%s\tMDN=13800138000\tNUM=1\tSPID=1350\tCHANNELID=1001\tSIZES=1\tCONTENT=【云朵】hello";
		It.file(fail + "/submit_norpt", "norpt_submit_1.txt", String.format(submit, task("01")), String.format(submit, task("05")));
		// A subfolder in the input folder must not stop the files beside it from being read.
		new File(fail + "/submit_norpt/folder").mkdirs();

		new SubmitNoReportLogParser().start();

		It.waitFor(() -> !new File(fail + "/submit_norpt", "norpt_submit_1.txt").exists());
		// 01 has a report and gets no row, 02's row is gone, and only 05 is stored, with its sign
		// taken from the content.
		assertEquals(It.of(task("05") + ",1350,1001,【云朵】,2,北京,【云朵】hello"),
				It.rows("select TASKID,SP_ID,CHANNELID,SIGN,OTYPE,PROVINCE,RES_CONTENT from SMS_SUBMIT_NOREPORT where TASKID in (?,?,?)",
						task("01"), task("02"), task("05")));
		assertFalse(new File(fail + "/report_norpt", "norpt_report_1.txt").exists());
		assertEquals("a recent report with no row waits", It.of(String.format(key, task("03"))),
				It.lines(only(fail + "/report_norpt", "norpt_report_")));
		assertEquals("an old one goes to the no-report history", It.of(String.format(key, "240101000000000004")),
				It.lines(only(SystemMessage.getString("arrive_noreport_path"), "arrive_fail_noreport_")));
	}

	@Test
	public void noReportFilesDeleteTheirRows() throws Exception {
		String dir = SystemMessage.getString("arrive_noreport_path") + "/idle";
		FileUtils.deleteDirectory(new File(dir));
		It.sql(noreport, task("06"));
		// 3700 seconds makes the file more than an hour old.
		It.file(dir, "arrive_fail_noreport_202406111200.txt", 3700, "TASKID=" + task("06") + "\tMDN=13800138000\tNUM=1");

		new NoReportLogParser("arrive_noreport", dir).start();

		It.waitFor(() -> It.rows("select SID from SMS_SUBMIT_NOREPORT where TASKID=?", task("06")).isEmpty());
		assertTrue(It.rows("select SID from SMS_SUBMIT_NOREPORT where TASKID=?", task("06")).isEmpty());
		It.waitFor(() -> !new File(dir, "arrive_fail_noreport_202406111200.txt").exists());
		assertTrue(new File(SystemMessage.getString("backup_path") + "/arrive_noreport/" + today,
				"arrive_fail_noreport_202406111200.txt").exists());
	}

	@Test
	public void submitUpdatesUpdateTheirRowOrWaitForAnArrive() throws Exception {
		String dir = fail + "/submit_update";
		FileUtils.deleteDirectory(new File(dir));
		// Earlier submit_update_ leftovers are removed so only() finds exactly the one this run
		// writes.
		String rewritten = SystemMessage.getString("arrive_fail_noreport_path");
		new File(rewritten).mkdirs();
		for (File old : FileUtils.listFiles(new File(rewritten), new String[] { "txt" }, false)) {
			if (old.getName().startsWith("submit_update_")) {
				old.delete();
			}
		}
		It.sql(noreport, task("07"));
		It.sql("delete from sms_arrive where taskid like ?", day + "1530%");
		// Task 07 has a no-report row, 08 has no row of either kind, and 09 has an arrive row.
		// Only 08 is expected in the rewritten file.
		It.sql("insert into sms_arrive(taskid,mdn,num,create_time) values(?,'13800138000',1,now())", task("09"));
		String line = "TASKID=%s\tMDN=13800138000\tNUM=1\tCHANNELID=1001\tCALLMDN=106901\tMESSAGEID=M%s\tRESULT=3";
		It.file(dir, "submit_update_202406121530.txt", 400, String.format(line, task("07"), "7"), String.format(line, task("08"), "8"),
				String.format(line, task("09"), "9"));

		new SubmitUpdateReportLogParser().start();

		It.waitFor(() -> !new File(dir, "submit_update_202406121530.txt").exists());
		assertEquals(It.of("3,1001,106901,M7"),
				It.rows("select RES_RESULT,CHANNELID,CALLMDN,MESSAGEID from SMS_SUBMIT_NOREPORT where TASKID=?", task("07")));
		assertEquals(It.of(String.format(line, task("08"), "8")), It.lines(only(rewritten, "submit_update_")));
	}

	@Test
	public void upSubmitLinesReachUpdateSubmitInsideTheWindow() throws Exception {
		String dir = fail + "/update_submit_channel";
		FileUtils.deleteDirectory(new File(dir));
		It.del(0, "update_submit");
		// The line with only a TASKID must still go through unchanged. The file that is 10 seconds
		// old must be left alone.
		It.file(dir, "up_submit_202406121530.txt", 400, "TASKID=U1\tMDN=13800138000\tNUM=1\tCHANNELID=1001", "TASKID=U2");
		It.file(dir, "up_submit_recent.txt", 10, "TASKID=U3");

		new UpdateSubmitChannelLogParser().start();

		assertEquals(It.of("TASKID=U1\tMDN=13800138000\tNUM=1\tCHANNELID=1001", "TASKID=U2"), It.waitList(0, "update_submit", 2));
		It.waitFor(() -> !new File(dir, "up_submit_202406121530.txt").exists());
		assertTrue(new File(dir, "up_submit_recent.txt").exists());
	}

	@Test
	public void theTimeWindowTakesNothingOutsideIt() throws Exception {
		SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
		long now = System.currentTimeMillis(), hour = 3600 * 1000L;
		// From these cases: null when the current time lies inside start–end, "1" when it lies
		// outside. An end before the start means the window runs over midnight.
		assertEquals("1", UpdateSubmitChannelLogParser.validSendTime(hms.format(new Date(now + hour)), hms.format(new Date(now + 2 * hour))));
		assertNull(UpdateSubmitChannelLogParser.validSendTime(hms.format(new Date(now - hour)), hms.format(new Date(now + hour))));
		assertEquals("1", UpdateSubmitChannelLogParser.validSendTime(hms.format(new Date(now + hour)), hms.format(new Date(now - hour))));
		assertNull("a window over midnight", UpdateSubmitChannelLogParser.validSendTime(hms.format(new Date(now + hour)),
				hms.format(new Date(now + 30 * 60 * 1000L))));
	}

	@Test
	public void taskAgainNumbersNotSentYetGoToPm81() throws Exception {
		FileUtils.deleteDirectory(new File(channel, "submitagain_fail"));
		FileUtils.deleteDirectory(new File(channel, "taskagain_fail"));
		It.del(3, "pm_81");
		It.file(channel + "/submitagain_fail", "submitagain_1.txt", "13900139000");
		// 13900139000 is listed as already submitted, so only 13900139001 is expected in pm_81.
		It.file(channel + "/taskagain_fail", "taskagain_1.txt", "MDN=13900139000\tCOUNT=sent", "MDN=13900139001\tCOUNT=hello");

		new SubmitAgainSendLogParser().processFiles();

		List<String> sent = It.list(3, "pm_81");
		assertEquals(1, sent.size());
		JSONObject json = JSONObject.parseObject(sent.get(0));
		assertEquals("13900139001", json.getString("mdn"));
		assertEquals("hello", json.getString("content"));
		assertEquals("1350", json.getString("spId"));
		assertFalse(new File(channel + "/taskagain_fail", "taskagain_1.txt").exists());
		assertTrue(new File(channel + "/submitagain_fail", "submitagain_1.txt").exists());
	}

	@Test
	public void timeoutReportsBecomeRecordsAndFailedLinesWait() throws Exception {
		String dir = SystemMessage.getString("apipc");
		FileUtils.deleteDirectory(new File(dir));
		It.sql("delete from sms_arrive_timeout_record where TASKID like ?", day + "%");
		String line = "TASKID=%s\tMDN=13800138000\tCALLMDN=1069012345\tRESULT=%s\tSPID=1350\tCHANNELID=1001\tSIZES=1\tNUM=1"
				+ "\tSENDTIME=1718177400000\tSN=abc123\tCONTENT=【云朵】hello\tDESC=DELIVRD\tARRIVE_TIME=20240612153100";
		String bad = String.format(line, task("11"), "x");
		// The line with RESULT "x" must come back in a new arrive_fail_ file. The line with only
		// TASKID and MDN gives neither a record nor a retained line.
		It.file(dir, "arrive_fail_1.txt", 120, String.format(line, task("10"), "0"), bad, "TASKID=" + task("12") + "\tMDN=13800138000");

		ReportTimeOutLogParser parser = new ReportTimeOutLogParser();
		parser.start();
		try {
			It.waitFor(() -> !new File(dir, "arrive_fail_1.txt").exists());
			// Formatted in this JVM's time zone, the same one the row is expected in.
			String sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1718177400000L));
			assertEquals(It.of(task("10") + ",13800138000,0,DELIVRD,【云朵】,北京,2," + sent + ",abc123"), It.rows(
					"select TASKID,MDN,RESULT,STAT_DESC,sign,PROVINCE,OTYPE,date_format(SEND_TIME,'%Y-%m-%d %H:%i:%s'),SN from sms_arrive_timeout_record"
							+ " where TASKID like ?", day + "%"));
			assertEquals(It.of(bad), It.lines(only(dir, "arrive_fail_")));
		} finally {
			parser.close();
		}
	}

	@Test
	public void submitResponsesAreJoinedWithTheirSeqIdsAndLookedUp() throws Exception {
		FileUtils.deleteDirectory(new File(channel, "submitresp_fail"));
		FileUtils.deleteDirectory(new File(channel, "seqid_fail"));
		It.sql("delete from SMS_SUBMIT where channelid=1001");
		It.sql("insert into SMS_SUBMIT(taskid,mdn,messageid,channelid,create_time) values('T1','13800138000','M1',1001,now())");
		String id = It.rows("select id from SMS_SUBMIT where channelid=1001").get(0);
		// M2 has no SMS_SUBMIT row, and seqId 125 has no response line, so T3 must never be
		// logged.
		It.file(channel + "/submitresp_fail", "recieveTemp_20240612.txt", "msgId:M1,seqId:123,c:1001", "msgId:M2,seqId:124,c:1001");
		It.file(channel + "/seqid_fail", "seqidTemp_20240612.txt",
				"seqId:123,paId:1001,spid:1350,callMdn:1069,taskid:T1,mdn:13800138000,content:hi",
				"seqId:124,paId:1001,spid:1350,callMdn:1069,taskid:T2,mdn:13800138001,content:hey",
				"seqId:125,paId:1001,spid:1350,callMdn:1069,taskid:T3,mdn:13800138002,content:none");
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		// The log output is the only result checked here. The appender is removed in finally so it
		// cannot collect output from other tests.
		Logger.getLogger(FailRedisChannelLogParser.class).addAppender(appender);
		try {
			new FailRedisChannelLogParser().processFiles();
		} finally {
			Logger.getLogger(FailRedisChannelLogParser.class).removeAppender(appender);
		}
		// The id is the SMS_SUBMIT id joined to the message id by "_".
		assertTrue(log.toString().contains("id:" + id + "_M1,channelId:1001,taskid:T1,mdn:13800138000"));
		assertTrue(log.toString().contains("send_result:true,submit_topic:TASKID=T2\tMESSAGEID=M2\tSEQUENCENO=124"));
		assertFalse(log.toString().contains("TASKID=T3"));
	}

	@Test
	public void submitRecordsOfListedTasksAreExtracted() throws Exception {
		FileUtils.deleteDirectory(new File(channel, "taskid_fail"));
		FileUtils.deleteDirectory(new File(channel, "submit_fail"));
		It.file(channel + "/taskid_fail", "seqidTemp_a.txt", "T1", "T3");
		// Lines without "TASKID=" continue the previous record and are expected joined to it by a
		// form feed. T2 is not in the task list and is dropped.
		File submits = It.file(channel + "/submit_fail", "seqidTemp_b.txt", "TASKID=T1\tMDN=13800138000\tCONTENT=first", "second line",
				"TASKID=T2\tMDN=13800138001", "TASKID=T3\tMDN=13800138002\tCONTENT=last", "its end");

		new FailRedisChannelSubmitLogParser().processFiles();

		assertEquals(It.of("TASKID=T1\tMDN=13800138000\tCONTENT=first\fsecond line", "TASKID=T3\tMDN=13800138002\tCONTENT=last\fits end"),
				It.lines(new File(submits + "_new")));
		new FailRedisChannelSubmitLogParser().processFiles();
		// Running again must skip files ending in _new; otherwise each run would add another
		// suffix.
		assertFalse("its own output is not read again", new File(submits + "_new_new").exists());
	}

	static File only(String dir, String prefix) {
		List<File> found = new ArrayList<File>();
		for (File file : new File(dir).listFiles()) {
			if (file.isFile() && file.getName().startsWith(prefix)) {
				found.add(file);
			}
		}
		// The prefix is the failure message, so a miss names the file kind.
		assertEquals(prefix, 1, found.size());
		return found.get(0);
	}
}
