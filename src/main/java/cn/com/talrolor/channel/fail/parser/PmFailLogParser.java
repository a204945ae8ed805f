/*
 * A polling thread scans a folder for files whose names begin with "pm_fail_" and that have gone
 * unmodified for over a minute. It reads each line as a JSON record and turns every number in the
 * record's comma-separated mdn field into failed submit and report messages on a message queue.
 * Progress for each file is kept in a side ".pro" file that gains one character per handled line,
 * so its length equals the number of lines already done and a later pass resumes after them. A
 * finished file is copied to a dated backup folder and deleted, and its progress file is removed
 * only once the source is gone.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PmFailLogParser extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(PmFailLogParser.class);
	private static final String SUFFIX_PROCESS_FILE = ".pro";
	/**
	 * Folder for the ".pro" progress files, read once when the class loads.
	 */
	private static String processFile_path = SystemMessage.getString("processFile_path");
	private String path = "";
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private static FastDateFormat SUBMIT_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private String type = "";

	private static String pm_fail_path = SystemMessage.getString("pm_fail_path", "/data/flume/fail/pm_file");
	
	/**
	 * Written by the filter on every file it checks, as the reference time for the age test.
	 */
	private long startTime;
	/**
	 * Files modified within this many seconds are skipped as possibly still being written.
	 */
	private int activeSeconds = 60;

	/**
	 * Accepts every directory and only files older than activeSeconds whose names start with
	 * "pm_fail_"; processFiles then drops directories with its isFile check.
	 */
	class WorkFileFilter implements FileFilter {

		public boolean accept(File path) {
			if (path.isDirectory()) {
				return true;
			}

			String filename = path.getName();
			startTime = System.currentTimeMillis();
			// For example, a file last modified 30 s ago gives 30000 <= 60000, so it is skipped
			// until a later pass.
			if (startTime - path.lastModified() <= activeSeconds * 1000) {
				return false;
			}
			if (!filename.startsWith("pm_fail_")) {
				return false;
			}
			return true;
		}
	}

	public PmFailLogParser(String type) {
		this.type = type;
		this.path = pm_fail_path;

	}

	public void run() {
		// Runs forever: an exception in a pass is printed, and the next pass starts after a
		// one-minute sleep.
		while(true) {
			try {
				processFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(1*60*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void processFiles() {

		logger.info(type + ",start to processFiles ");

		File dir = new File(this.path);
		if (!dir.exists()) {
			return;
		}

		File files[] = dir.listFiles(new WorkFileFilter());
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile()) {
				this.processFile(file);
			}
		}
		logger.info(type + ",stop to processFiles ");
	}

	private void processFile(File file) {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			// An empty file is deleted without a backup and gets no progress file.
			if (0 == file.length()) {
				logger.info("skip empty file(" + file.getAbsolutePath() + ")");
				try {
					file.delete();
				} catch (Exception e) {
					logger.warn("Failed to delete " + file.getAbsolutePath(), e);
				}
				return;
			}
			logger.info("processing " + file.getAbsolutePath() );
			File processFile_dir = new File(processFile_path);
			if (!processFile_dir.exists()) {
				processFile_dir.mkdirs();
			}
			String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE;

			// Resume point, taken as the byte length of the progress file; each handled line
			// appends one character, so length equals lines done.
			long beginPos = this.loadProcessFile(processFileName);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			// Opened in append mode so new marks extend the count kept from earlier passes.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));

			int processedLines = 0;
			String line = null;
			Map<String,Integer> map = new HashMap<String,Integer>();
			int n =1;
			while ((line = reader.readLine()) != null) {
				processedLines++;
				if (beginPos < processedLines) {
					
					try {
						// Blank lines send nothing, but they are still counted and marked below.
						if(line!=null && !"".equals(line)){
							n++;
							logger.info(n +":"+line);
							JSONObject json =JSONObject.parseObject(line); 
							if(json!=null){
								String failDesc ="NOROUTE";
								String taskId = json.getString("taskId");
								String userId = json.getString("uId");
								String length = json.getString("size");
								String source = json.getString("source");
								String smsContent = json.getString("content");
								String spId = json.getString("spId");
								String mdn = json.getString("mdn");
								// A missing or non-numeric size makes Integer.valueOf throw; the
								// error is logged with the line, and the line is still marked as
								// done.
								createFailRecord(taskId, smsContent,spId,Integer.valueOf(length), mdn, failDesc,userId,source);
							}
						}
					} catch (Exception e) {
						logger.error(line + "_" + e.getMessage(), e);
					}

					// The mark is written and flushed after every line, successful or not, so a
					// crash leaves the count accurate up to the last line handled.
					writer.write("1");
					writer.flush();
				}
				
			}
			Iterator  it=map.keySet().iterator();
			while(it.hasNext()){
				String key = (String)it.next();
				int v = map.get(key);
				logger.info(key +","+v);
			}
			File processFile = new File(processFileName);
			// If the backup fails, the source stays and so does its progress file, so the next
			// pass skips the lines already sent.
			backup(file);
			if (!file.exists()) {// 备份成功后才删除进度文件
				FileUtils.deleteQuietly(processFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (null != reader)
					reader.close();
				if (null != writer) {
					writer.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies the file to backup_path/type/yyyyMMdd, or to backup_path/bufa/type/yyyyMMdd when its
	 * name contains "_bufa_", then deletes the source; any error is logged and the source is left
	 * in place.
	 */
	public void backup(File srcFile) {
		try {
			String backup_path = SystemMessage.getString("backup_path");
			String today = sdf.format(new Date()); 
			File backup_dir = new File(backup_path + File.separator + type, today);
			if (!backup_dir.exists()) {
				backup_dir.mkdirs();
			}
			String srcName = srcFile.getName();
			// The default destination is built first and is replaced for "_bufa_" names.
			File destFile = new File(backup_dir, srcFile.getName());
			if (srcName!=null && srcName.contains("_bufa_")) {
				backup_dir = new File(backup_path + File.separator + "bufa" + File.separator + type, today);
				if (!backup_dir.exists()) {
					backup_dir.mkdirs();
				}
				destFile = new File(backup_dir, srcFile.getName());
			}
			FileUtils.copyFile(srcFile, destFile);
			FileUtils.deleteQuietly(srcFile);
		} catch (Exception e) {
			logger.warn("backup files error: ",e);
		} 
	}

	private long loadProcessFile(String processFileName) {
		long i = 0;
		File processFile = new File(processFileName);
		if (!processFile.exists()) {
			return 0;
		}
		i = processFile.length();
		return i;
	}

	/**
	 * Splits the comma-separated list and sends one set of messages per number, each with an empty
	 * price; for example, "a,b" gives two calls to putFailSubmitAndReport.
	 */
	public static void createFailRecord(String taskId, String content,String spId,int len, String faillist, String failDesc,String uid,String source) {

		if (faillist == null || "".equals(faillist) || ",".equals(faillist))
			return;
		String[] blackmdns = faillist.split(",");
		String price = "";
		if (blackmdns != null && blackmdns.length > 0) {
			for (int i = 0; i < blackmdns.length; i++) {
				String mdn = blackmdns[i];
				price = "";
				putFailSubmitAndReport(taskId, content,spId,len, mdn, failDesc,uid,price,source);
			}
		}

	}

	/**
	 * Sends len submit/report pairs per number, with NUM running from 0 to len-1; a size of 3
	 * gives three of each. A source containing "inter" picks the inter_ topics, and anything else,
	 * blank included, picks the sms_ topics.
	 */
	private static void putFailSubmitAndReport(String taskId, String content,String spId,int len, String mdn, String failDesc,String uid,String price,String source) {
		for (int i = 0; i < len; i++) {
			String submit = getSubmitString(taskId, content,spId,len, mdn, i, failDesc,uid,price,source);
			String report = getReportString(taskId, content,spId,len, mdn, i, failDesc,uid,price,source);
			if(StringUtils.isNotBlank(source)&&source.contains("inter")){
				MQFactory.getInstance().send(submit, "inter_submit", taskId);
                MQFactory.getInstance().send(report, "inter_report", taskId);
			}else{
				MQFactory.getInstance().send(submit, "sms_submit", taskId);
                MQFactory.getInstance().send(report, "sms_report", taskId);
			}
			logger.info(report);
		}
	}

	/**
	 * Builds a tab-separated KEY=value line with RESULT fixed at 1 and CONTENT last; UID and PRICE
	 * appear only when non-empty.
	 */
	public static String getSubmitString(String taskId, String content,String spId,int len,
			String mdn, int num, String failDesc,String uid,String price,String source) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("TASKID=");
		buffer.append(taskId);
		buffer.append("\t");
		buffer.append("MESSAGEID=0");
		buffer.append("\t");
		buffer.append("SEQUENCENO=0");
		buffer.append("\t");
		buffer.append("SIZES=");
		buffer.append(len);
		buffer.append("\t");
		buffer.append("MDN=");
		buffer.append(mdn);
		buffer.append("\t");
		buffer.append("NUM=");
		buffer.append(num);
		buffer.append("\t");
		buffer.append("RESULT=");
		buffer.append("1");
		buffer.append("\t");
		buffer.append("DESC=");
		buffer.append(failDesc);
		buffer.append("\t");
		buffer.append("CALLMDN=");
		buffer.append("10699000");
		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(spId);
		buffer.append("\t");
		buffer.append("SEND_TIME=");
		buffer.append(SUBMIT_FORMAT.format(new Date()));
		buffer.append("\t");
		buffer.append("CHANNELID=");
		buffer.append("0");
		if(uid!=null&&!"".equals(uid)){
			buffer.append("\t");
			buffer.append("UID=");
			buffer.append(uid);
		}
		if(price!=null&&!"".equals(price)){
			buffer.append("\t");
			buffer.append("PRICE=");
			buffer.append(price);
		}
		buffer.append("\t");
		buffer.append("SOURCE="+source);
		buffer.append("\t");
		buffer.append("CONTENT=");
		// Each line break becomes a form feed, with CRLF giving two, and each tab becomes a space,
		// so the content cannot split the record or its fields.
		if(content!=null){
			buffer.append(content.replaceAll("\r\n", "\f\f" )
					  .replaceAll( "\n", "\f" )
					  .replaceAll( "\r", "\f" )
					  .replaceAll( "\t"," "));
		}
		
		return buffer.toString();
	}

	/**
	 * Builds the matching report line with the same fields, but its DESC values "limit" and
	 * "g_limit" become DB:1037 and values starting with "beautiful" become DB:1043; the NOROUTE
	 * sent by processFile passes through unchanged.
	 */
	public static String getReportString(String taskId, String content,String spId,int len,
			String mdn, int num, String failDesc,String uid,String price,String source) {
		StringBuffer buff = new StringBuffer();
		buff.append("SPID=");
		buff.append(spId);
		buff.append("\t");
		buff.append("MESSAGEID=0");
		buff.append("\t");
		buff.append("CHANNELID=0");
		buff.append("\t");
		buff.append("CALLMDN=");
		buff.append("10699000");
		buff.append("\t");
		buff.append("MDN=");
		buff.append(mdn);
		buff.append("\t");
		buff.append("NUM=");
		buff.append(num);
		buff.append("\t");
		buff.append("RESULT=");
		buff.append("1");
		buff.append("\t");
		buff.append("DESC=");
		if("limit".equals(failDesc)){
			buff.append("DB:1037");
		}else if("g_limit".equals(failDesc)){
			buff.append("DB:1037");
		} else if( failDesc.startsWith("beautiful")){
			buff.append("DB:1043");
		}else{
			buff.append(failDesc);
		}
		buff.append("\t");
		buff.append("ARRIVE_TIME=");
		// A single timestamp feeds both ARRIVE_TIME, formatted as yyyyMMddHHmmss, and SENDTIME, in
		// epoch milliseconds, so the two always match.
		long now = System.currentTimeMillis();
		String reportTime = REPORT_FORMAT.format(new Date(now));
		buff.append(reportTime);
		buff.append("\t");
		buff.append("TASKID=");
		buff.append(taskId);
		buff.append("\t");
		buff.append("SIZES=");
		buff.append(len);
		buff.append("\t");
		buff.append("SENDTIME=");
		buff.append(now);
		buff.append("\t");
		buff.append("SOURCE="+source);
		if(uid!=null&&!"".equals(uid)){
			buff.append("\t");
			buff.append("UID=");
			buff.append(uid);
		}
		if(price!=null&&!"".equals(price)){
			buff.append("\t");
			buff.append("PRICE=");
			buff.append(price);
		}
		buff.append("\t");
		buff.append("CONTENT=");
		if(content!=null){
			buff.append(content.replaceAll("\r\n", "\f\f" )
							  .replaceAll( "\n", "\f" )
							  .replaceAll( "\r", "\f" )
							  .replaceAll( "\t"," "));
		}

		return buff.toString();
	}
}
