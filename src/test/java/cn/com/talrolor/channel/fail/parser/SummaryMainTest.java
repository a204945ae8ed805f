package cn.com.talrolor.channel.fail.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * SummaryMain over sum_ files, on the real MariaDB.
 */
public class SummaryMainTest {

	static String summary = SystemMessage.getString("summary_path");
	static String backup = SystemMessage.getString("backup_path");
	static String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

	@Before
	public void clean() throws Exception {
		FileUtils.deleteDirectory(new File(summary));
		// Only SPIDs starting 9000 belong to this test, so other rows are left alone.
		It.sql("delete from sms_sp_province_summary where SPID like '9000%'");
	}

	@Test
	public void addSumsEachKeyIntoOneRow() throws Exception {
		// Rows with the same key are summed. For 上海: SUCC 28+2=30, FAIL 1+1=2, ARRIVE_SUCC
		// 27+2=29, ARRIVE_FAIL 1+0=1. A missing field counts as 0, as in 北京's 5,0,0,0.
		It.file(summary, "sum_1.txt",
				"{STAT_TIME=20240301, CHANNELID=101, OTYPE=2, SPID=900076, PROVINCE=上海, SUCC=28, FAIL=1, ARRIVE_SUCC=27, ARRIVE_FAIL=1}",
				"{STAT_TIME=20240301, CHANNELID=101, OTYPE=2, SPID=900076, PROVINCE=上海, SUCC=2, FAIL=1, ARRIVE_SUCC=2}",
				"{STAT_TIME=20240301, CHANNELID=101, OTYPE=1, SPID=900076, PROVINCE=北京, SUCC=5}");
		It.file(summary, "sum_2.txt", "{STAT_TIME=20240302, CHANNELID=102, OTYPE=3, SPID=900077, PROVINCE=广东, FAIL=4}");
		It.file(summary, "other.txt", "{STAT_TIME=20240302, CHANNELID=102, OTYPE=3, SPID=900078, PROVINCE=广东, FAIL=4}");
		It.file(summary, "sum_recent.txt", 5, "{STAT_TIME=20240302, CHANNELID=102, OTYPE=3, SPID=900079, PROVINCE=广东, FAIL=4}");

		SummaryMain.main(new String[] { "add" });

		assertEquals(It.of("2024-03-01,101,2,900076,上海,30,2,29,1", "2024-03-01,101,1,900076,北京,5,0,0,0",
				"2024-03-02,102,3,900077,广东,0,4,0,0"), rows());
		assertTrue(new File(backup + "/add/" + today, "sum_1.txt").exists());
		assertTrue(new File(backup + "/add/" + today, "sum_2.txt").exists());
		assertFalse(new File(summary, "sum_1.txt").exists());
		assertTrue(new File(summary, "other.txt").exists());
		assertTrue(new File(summary, "sum_recent.txt").exists());
	}

	@Test
	public void anotherTypeOnlyMovesTheFile() throws Exception {
		It.file(summary, "sum_3.txt", "{STAT_TIME=20240301, CHANNELID=101, OTYPE=2, SPID=900076, PROVINCE=上海, SUCC=28}");

		SummaryMain.main(new String[] { "check" });

		assertTrue(rows().isEmpty());
		assertTrue(new File(backup + "/check/" + today, "sum_3.txt").exists());
		assertFalse(new File(summary, "sum_3.txt").exists());
	}

	static List<String> rows() throws Exception {
		// OTYPE desc puts 900076's OTYPE 2 row before its OTYPE 1 row, matching the expected
		// order.
		return It.rows("select STAT_TIME,CHANNELID,OTYPE,SPID,PROVINCE,SUBMIT_SUCC,SUBMIT_FAIL,ARRIVE_SUCC,ARRIVE_FAIL"
				+ " from sms_sp_province_summary where SPID like '9000%' order by SPID,STAT_TIME,OTYPE desc");
	}
}
