package cn.com.talrolor.channel.fail.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TaskMain with all five task types, as it is started, on the real Redis.
 */
public class TaskMainTest {

	static String task = SystemMessage.getString("task_fail_path");
	static String billing = SystemMessage.getString("billing_fail_path");
	static String mdn = SystemMessage.getString("mdn_fail_path");
	static String apiReport = SystemMessage.getString("api_report_path");
	static String backup = SystemMessage.getString("backup_path");
	static String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

	@BeforeClass
	public static void startTaskMain() throws Exception {
		for (String dir : It.of(task, billing, mdn, apiReport, backup)) {
			FileUtils.deleteDirectory(new File(dir));
		}
		It.del(0, "api_sms_task", "api_flow_task", "billing_task", "mdn_task", "api_report_topic", "api_report");
		// The task folder is shared, so T1 and T2 may land on either api_sms_task or
		// api_flow_task.
		It.file(task, "task_20240601.log", "TASKID=T1\tSPID=10001\tMDN=13800138000\tCONTENT=hello", "TASKID=T2\tSPID=10001");
		// B1 already carries bufa=1, and it must come out with bufa=1 only once.
		It.file(billing, "crontab_fail_20240601.log", "TASKID=B1\tbufa=1");
		It.file(billing, "reject_fail_bufa_20240601.log", "TASKID=B2");
		// other_ is not a prefix this task reads. task_recent.log must stay and task_empty.log
		// must be deleted.
		It.file(billing, "other_20240601.log", "TASKID=B3");
		It.file(billing, "task_recent.log", 5, "TASKID=B4");
		It.file(billing, "task_empty.log");
		// With the progress entry of 1 for this file, only the second line, M1, is expected on
		// mdn_task.
		It.progress("api_audit_fail_20240601.log", 1);
		It.file(mdn, "api_audit_fail_20240601.log", "TASKID=M0", "TASKID=M1");
		It.file(apiReport, "api_crontab_fail_20240601.log", "MSGID=R1\tSTAT=DELIVRD");
		// main returns while the tasks keep running, which is why every test waits.
		TaskMain.main(new String[0]);
	}

	@Test
	public void apiSmsAndFlowTasksShareTheTaskFolder() throws Exception {
		It.waitFor(() -> It.list(0, "api_sms_task").size() + It.list(0, "api_flow_task").size() >= 2);
		List<String> sent = new ArrayList<String>(It.list(0, "api_sms_task"));
		sent.addAll(It.list(0, "api_flow_task"));
		assertTrue(sent.contains("TASKID=T1\tSPID=10001\tMDN=13800138000\tCONTENT=hello\tbufa=1"));
		assertTrue(sent.contains("TASKID=T2\tSPID=10001\tbufa=1"));
		It.waitFor(() -> !new File(task, "task_20240601.log").exists());
		assertTrue(new File(backup + "/api_sms_task/" + today, "task_20240601.log").exists()
				|| new File(backup + "/api_flow_task/" + today, "task_20240601.log").exists());
	}

	@Test
	public void billingTaskTakesOnlyFinishedFilesOfItsPrefixes() throws Exception {
		List<String> sent = It.waitList(0, "billing_task", 2);
		assertEquals(2, sent.size());
		assertTrue("bufa=1 is added once", sent.containsAll(It.of("TASKID=B1\tbufa=1", "TASKID=B2\tbufa=1")));
		It.waitFor(() -> !new File(billing, "reject_fail_bufa_20240601.log").exists() && !new File(billing, "crontab_fail_20240601.log").exists()
				&& !new File(billing, "task_empty.log").exists());
		assertTrue(new File(backup + "/billing_task/" + today, "crontab_fail_20240601.log").exists());
		// A file with bufa in its name is backed up under bufa/ instead.
		assertTrue(new File(backup + "/bufa/billing_task/" + today, "reject_fail_bufa_20240601.log").exists());
		assertTrue("another prefix stays", new File(billing, "other_20240601.log").exists());
		assertTrue("a file still being written stays", new File(billing, "task_recent.log").exists());
		assertFalse("an empty file is deleted", new File(billing, "task_empty.log").exists());
		// The .pro progress file is gone once its file is done.
		assertFalse(new File(SystemMessage.getString("processFile_path"), "crontab_fail_20240601.log.pro").exists());
	}

	@Test
	public void mdnTask() throws Exception {
		It.waitFor(() -> !new File(mdn, "api_audit_fail_20240601.log").exists());
		assertEquals("the line handled before is not sent again", It.of("TASKID=M1\tbufa=1"), It.list(0, "mdn_task"));
		assertTrue(new File(backup + "/mdn_task/" + today, "api_audit_fail_20240601.log").exists());
	}

	@Test
	public void apiReportGoesToSendTopic() throws Exception {
		assertEquals(It.of("MSGID=R1\tSTAT=DELIVRD\tbufa=1"), It.waitList(0, "api_report_topic", 1));
		assertTrue(It.list(0, "api_report").isEmpty());
	}
}
