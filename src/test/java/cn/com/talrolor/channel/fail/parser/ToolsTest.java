package cn.com.talrolor.channel.fail.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The tools with their own main, run as the README runs them. The fixed /Users paths they name are made for the
 * run and removed after it.
 */
public class ToolsTest {

	static String fail = SystemMessage.getString("fail_path");
	List<File> made = new ArrayList<File>();

	/** writes a file at a path the tool names, remembering the first folder this made */
	File fixed(String path, String... lines) throws Exception {
		// Walks up to the highest folder that does not exist yet. If the parent already exists,
		// only the file is remembered; otherwise that top folder is remembered. Example: with only
		// /Users present, /Users/devuser/Desktop/data/x.txt remembers /Users/devuser.
		File file = new File(path);
		File top = file.getParentFile();
		while (top.getParentFile() != null && !top.getParentFile().exists()) {
			top = top.getParentFile();
		}
		made.add(top.exists() ? file : top);
		return It.file(file.getParent(), file.getName(), lines);
	}

	@After
	public void removeFixedPaths() {
		for (File file : made) {
			FileUtils.deleteQuietly(file);
		}
	}

	@Test
	public void xuniCopiesTheNumbersOfYueyang() throws Exception {
		It.sql("delete from mdn_segment where prefix in ('1380013','1390730')");
		// Only prefix 1390730 is 岳阳, so only the two 139073 numbers are expected in the output.
		It.sql("insert into mdn_segment(prefix,province,city) values('1380013','北京','北京'),('1390730','湖南','岳阳')");
		fixed("/Users/devuser/Desktop/data/hunnan1027-1.txt", "13800138000", "13907300001", "13907300002");
		// The tool writes this file, so it is remembered here for removal.
		made.add(new File("/Users/devuser/Desktop/data/hunnan1027-2.txt"));

		InsertSubmitAndArriveByXuni.main(new String[0]);

		assertEquals(It.of("13907300001", "13907300002"), It.lines(new File("/Users/devuser/Desktop/data/hunnan1027-2.txt")));
	}

	@Test
	public void xuniSubmitSqlTakesKeyValueLines() throws Exception {
		fixed("/Users/devuser/software/channel4/a.txt", "TASKID=T1\tMDN=13800138000\tCALLMDN=1069012345\tCONTENT=hi\tSIGN=【云朵】"
				+ "\tSIZE=1\tNUM=1\tCHANNELID=101\tSPID=100076\tSENDTIME=1709260245000\tEXTEND=12");

		new InsertSubmitAndArriveByXuni().processFiles();

		List<String> submits = It.lines(new File("/Users/devuser/software/channel4/submit_0.sql"));
		assertEquals(1, submits.size());
		// SIGN comes before CONTENT inside double quotes.
		assertTrue(submits.get(0), submits.get(0).contains("VALUES ('T1', '0', '13800138000', '0', '发送成功', '1069012345', \"【云朵】hi\", 100076, "));
	}

	@Test(timeout = 60000)
	public void xuni2WritesSqlWithSequenceTaskIds() throws Exception {
		FileUtils.deleteDirectory(new File(fail, "apipc_file"));
		FileUtils.deleteDirectory(new File(fail, "yi"));
		new File(fail, "yi").mkdirs();
		// The " in the content and the ' in the caller number must come out escaped as \" and \'.
		It.file(fail + "/apipc_file", "100076.csv", "20240301,2,1,0,he\"llo,101,1069'0123");
		It.file(fail + "/apipc_file", "mdn.txt", "13800138000", "13800138001");

		InsertSubmitAndArriveByXuni2.main(new String[0]);

		List<String> submits = It.lines(new File(fail + "/yi", "submit_10007620240301.sql"));
		assertEquals(3, submits.size());
		for (String submit : submits) {
			// The task ID starts with the csv date 20240301 as 240301, followed by 12 digits.
			assertTrue(submit, submit.matches("INSERT INTO `sms_submit` .* VALUES \\('240301\\d{12}', .*"));
			assertTrue(submit, submit.contains(", '1069\\'0123") && submit.contains(", \"he\\\"llo\", "));
		}
		assertEquals(3, It.lines(new File(fail + "/yi", "arrive_10007620240301.sql")).size());
		assertFalse(new File(fail + "/apipc_file", "100076.csv").exists());

		It.file(fail + "/apipc_file", "100076.csv", "20240302,1,0,0,hello,101,10690123");
		// With mdn.txt empty, the second run must leave the csv in place.
		It.file(fail + "/apipc_file", "mdn.txt");
		InsertSubmitAndArriveByXuni2.main(new String[0]);
		assertTrue("with no numbers the row waits", new File(fail + "/apipc_file", "100076.csv").exists());
	}

	@Test
	public void xuniOneWritesReportSql() throws Exception {
		FileUtils.deleteDirectory(new File(fail, "apipc_file"));
		// Removed first so lines from an earlier run are not counted.
		new File(fail, "arrive_10008020240301.sql").delete();
		It.file(fail + "/apipc_file", "100080.csv", "20240301,2,1,0,x,101,10690123");
		It.file(fail + "/apipc_file", "mdn.txt", "13800138000");

		InsertSubmitAndArriveByXuniOne.main(new String[0]);

		List<String> reports = It.lines(new File(fail, "arrive_10008020240301.sql"));
		assertEquals(3, reports.size());
		assertTrue(reports.get(0).startsWith("INSERT INTO `report`") && reports.get(0).contains("13800138000"));
	}

	@Test
	public void unreportedSubmitsBecomeDeliveredReports() throws Exception {
		String base = "/Users/example-user/Documents/channel-fail-log-parser";
		fixed(base + "/b/report.csv", "13800138000,T1,1");
		// T1 already has a report and is quoted here, so the quotes must not stop the match. Only
		// T2 becomes a report.
		fixed(base + "/a/submit.csv", "\"T1\",M1,1,01/03/2024 10:30:45,13800138000", "T2,M2,1,01/03/2024 10:30:46,13800138001");
		// Created by hand because the tool writes 111.csv into it.
		new File(base, "c").mkdirs();

		CreateUnknowToSuccFile.main(new String[0]);

		List<String> reports = It.lines(new File(base + "/c/111.csv"));
		assertEquals(1, reports.size());
		java.util.Map report = FailChannelLogParser.parse(reports.get(0));
		assertEquals("T2", report.get("TASKID"));
		assertEquals("13800138001", report.get("MDN"));
		assertEquals("DELIVRD", report.get("DESC"));
		assertEquals("M2", report.get("MESSAGEID"));
	}

	@Test
	public void billingAgainWritesTheBillingOfEachTask() throws Exception {
		It.sql("delete from im_send_task_summary where id in (207319,207320)");
		It.sql("delete from im_sp_info where id=1350");
		It.sql("insert into im_send_task_summary(id,SP_ID,ALLNUMBER,TOTAL,product_id,createid) values(207319,1350,10,12,'p1','u1')");
		It.sql("insert into im_sp_info(id,SP_FEE_TYPE) values(1350,'prepaid')");
		// 207320 has no summary row, so only 207319 is written.
		fixed("/Users/sampleuser/207319", "207319,a", "207320,unknown");
		made.add(new File("/Users/sampleuser/billing_fail_201605171546.log"));

		BillingAgain.main(new String[0]);

		assertEquals(It.of("ID=207319\tPRODUCT_ID=p1\tSP_ID=1350\tFEETYPE=prepaid\tALLNUMBER=10\tTOTAL=12\tCREATEID=u1"),
				It.lines(new File("/Users/sampleuser/billing_fail_201605171546.log")));
	}
}
