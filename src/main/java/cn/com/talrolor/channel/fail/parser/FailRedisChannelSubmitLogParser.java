/*
 * Matches failed-submit records against a set of task ids, and also builds, parses and publishes
 * tab-separated key=value SMS lines. processFiles first reads the matching files in the configured
 * folder's taskid_fail subfolder into one map of task ids. It then streams each matching file in
 * submit_fail through processSeqIdFile, which copies records whose TASKID is in that map to a
 * sibling file ending in _new. parse reads the same format that getReportString and
 * getSubmitString write. The static helpers query and update the SMS_SUBMIT table through DbUtil
 * and publish reports through MQFactory, and backup moves a file into a dated folder.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class FailRedisChannelSubmitLogParser {

	private final static Logger logger = Logger
			.getLogger(FailRedisChannelSubmitLogParser.class);
	private String type = "";
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	/**
	 * A key is a run of characters other than '=' and tab, and the value runs to the next tab; for
	 * "TASKID=7\tMDN=139", parse yields TASKID=7 and MDN=139.
	 */
	private static String parsePattern = "([^=\t]+)=([^\t]*)";
	private static Pattern pattern = Pattern.compile(parsePattern);
	/**
	 * Root folder read by processFiles; its taskid_fail and submit_fail subfolders hold the input
	 * files.
	 */
	private String channel_fail_path = SystemMessage
			.getString("channel_fail_path");

	/**
	 * FastDateFormat is thread-safe, so the static helpers can share this one instance for the
	 * ARRIVE_TIME and SEND_TIME stamps.
	 */
	public static FastDateFormat REPORT_FORMAT = FastDateFormat
			.getInstance("yyyyMMddHHmmss");
	public static final int ARRIVE_REDIS_DATABASE = 6;

	/**
	 * Age window in days for getSubmitFromMysql, read from configuration with 1 as the default.
	 */
	private static Integer someDayAgo = SystemMessage.getInteger("someDayAgo",1);
	private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");
	/**
	 * Selects input files in both folders. Directories pass here but are dropped later by the
	 * isFile checks. Names ending in _new are refused, so processSeqIdFile's own output is never
	 * read back as input.
	 */
	class WorkFileFilter implements FileFilter {
		public boolean accept(File path) {
			if (path.isDirectory()) {
				return true;
			}
			String filename = path.getName();
			if (filename.endsWith("_new")) {// 本类输出的文件
				return false;
			}
			if (!filename.startsWith("recieveTemp")
					&& !filename.startsWith("arriveTemp") && !filename.startsWith("seqidTemp")) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Order matters: the task-id map must be complete before any submit_fail file is filtered, so
	 * the two folders are walked in sequence. If taskid_fail is absent nothing happens, and if
	 * submit_fail is absent the collected ids are discarded.
	 */
	public void processFiles() {

		logger.info("start to processFiles ");
		File dir = new File(channel_fail_path + File.separator + "taskid_fail");
		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles(new WorkFileFilter());
		// Union of the task ids from all taskid_fail files; duplicates collapse to one key, and
		// first-seen order is kept.
		Map<String, String> submit_map = new LinkedHashMap<String, String>();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile()) {
				Map map = processSubmitFile(file);
				logger.info(file.getPath() + ":size:" + (map == null ? 0 : map.size()));
				if (map != null) {
					submit_map.putAll(map);
				}

			}
		}

		dir = new File(channel_fail_path + File.separator + "submit_fail");
		if (!dir.exists()) {
			return;
		}

		files = dir.listFiles(new WorkFileFilter());
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile()) {

				logger.info(file.getPath() + ":" + "start");
				// The returned map is only used for the size in the log line below.
				Map<String, Map> map = processSeqIdFile(file, submit_map);

				logger.info(file.getPath() + ":" + "size:" + (map == null ? 0 : map.size()));
			}

		}

		logger.info("stop to processFiles ");
	}

	/**
	 * Treats each non-empty line as one task id and stores it as a key with an empty value. A
	 * zero-length file is deleted and yields null, which the caller logs as size 0. On a read
	 * error the stack trace is printed, and the lines read before the error are still returned.
	 */
	private Map<String, String> processSubmitFile(File file) {
		BufferedReader reader = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			if (0 == file.length()) {
				logger.info("skip empty file(" + file.getAbsolutePath() + ")");
				// 空文件删除
				try {
					file.delete();
				} catch (Exception e) {
					logger.warn("Failed to delete " + file.getAbsolutePath(), e);
				}
				return null;
			}

			
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			String line = null;
			while ((line = reader.readLine()) != null) {
				
				if (line == null || "".equals(line)) {
					continue;
				}
				map.put(line, "");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return map;
	}

	/**
	 * Splits the file into records: a record starts at a line beginning with TASKID= and takes in
	 * every following line up to the next such line, joined by form feeds. Each finished record is
	 * parsed, and if its TASKID is a key of submit_map, the raw record text is written
	 * newline-terminated to the _new file. An empty file is deleted and gives null.
	 */
	private Map<String, Map> processSeqIdFile(File file,
			Map<String, String> submit_map) {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		Map<String, Map> map = new HashMap<String, Map>();
		try {
			if (0 == file.length()) {
				logger.info("skip empty file(" + file.getAbsolutePath() + ")");
				// 空文件删除
				try {
					file.delete();
				} catch (Exception e) {
					logger.warn("Failed to delete " + file.getAbsolutePath(), e);
				}
				return null;
			}

			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			// Opened without append, so each run rewrites the _new file from scratch next to the
			// source.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file+"_new")));
			String line = null;
			String str = "";
			int i = 0;
			while ((line = reader.readLine()) != null) {
				
				if (line == null || "".equals(line)) {
					continue;
				}
				// The first non-empty line always opens a record, even if it does not start with
				// TASKID=.
				if(i==0){
					str=line;
					i++;
				}else{
					if(!line.startsWith("TASKID=")){
						// Since parse ends a value only at a tab, a continuation becomes part of
						// the last value: "TASKID=5\tCONTENT=hi" plus "\f" plus "there" gives
						// CONTENT "hi\fthere".
						str+="\f"+line;
					}else{
						Properties json = parse(str);
						logger.info(json);
						String taskid = (String) json.get("TASKID");
						if(taskid!=null&&submit_map.containsKey(taskid)){
							logger.info("taskid:"+taskid+",has");
							writer.write(str);
							writer.write("\n");
							writer.flush();
						}
						// The TASKID= line just read starts the next record only after the
						// previous record has been checked and written.
						str = line;
					}
				}
				
			}
			// The loop checks a record only when the next one starts, so the last record is
			// checked here; if every line was blank, str stays empty and nothing is written.
			String taskid = (String) parse(str).get("TASKID");
			if(taskid!=null&&submit_map.containsKey(taskid)){
				writer.write(str + "\n");
			}
			writer.flush();

		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return map;
	}
	
	/**
	 * Publishes one report line built by getReportString with "sms_report" and "report"; a null or
	 * empty status sends nothing. Send failures are printed, not rethrown.
	 */
	public static void writeReport(String spid,String msgId,String channelId,
			String callMdn,
			String mdn,
			String stat,String taskid){
		if (stat==null||"".equals(stat)) {
			return;
		}
		
		
		String mgs = getReportString(spid, msgId, channelId, callMdn, mdn, stat, taskid);
		boolean send_result = false;
		try {
			send_result = MQFactory.getInstance().send(mgs, "sms_report", "report");
			logger.info("send_result:"+send_result+",report_topic:"+mgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds the submit line, then looks for a matching SMS_SUBMIT row. When a row is found only
	 * its id is logged; otherwise the built line is logged with send_result set to true.
	 */
	public static void writeSubmit(String spid,String msgId,String channelId,
			String callMdn,
			String mdn,String seqid,
			String taskid,String content){
		boolean send_result = false;
		String mgs = getSubmitString(spid, msgId, channelId, callMdn, mdn,seqid,taskid, content);
		try {
			String id = FailRedisChannelSubmitLogParser.getSubmitFromMysql(channelId,mdn,taskid);
			if(id!=null){
				
				logger.info("id:"+id+",channelId:"+channelId+",taskid:"+taskid+",mdn:"+mdn);
			}else{
				send_result = true;
				logger.info("send_result:"+send_result+",submit_topic:"+mgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a tab-separated report line in the format parse reads back. RESULT is 0 only for the
	 * status DELIVRD; for example, stat UNDELIV gives RESULT=1 and DESC=UNDELIV. ARRIVE_TIME is
	 * formatted yyyyMMddHHmmss, while SENDTIME is epoch milliseconds.
	 */
	public static String getReportString(String spid,String msgId,String channelId,
			String callMdn,
			String mdn,String stat,String taskid){
		StringBuffer buff = new StringBuffer();
		buff.append("SPID=");
		buff.append(spid);
		buff.append("\t");
		buff.append("MESSAGEID=");
		buff.append(msgId);
		buff.append("\t");
		buff.append("CHANNELID=");
		buff.append(channelId);
		buff.append("\t");
		buff.append("CALLMDN=");
		buff.append(callMdn);
		buff.append("\t");
		buff.append("MDN=");
		buff.append(mdn);
		buff.append("\t");
		buff.append("NUM=0");
		buff.append("\t");
		if ("DELIVRD".equals(stat)) {
			buff.append("RESULT=0");
			buff.append("\t");
		} else {
			buff.append("RESULT=1");
			buff.append("\t");
		}

		buff.append("DESC=");
		buff.append(stat);
		buff.append("\t");
		buff.append("ARRIVE_TIME=");
		buff.append(REPORT_FORMAT.format(new Date()));
		buff.append("\t");
		buff.append("TASKID=");
		buff.append(taskid);
		buff.append("\t");
		buff.append("SIZES=1");
		buff.append("\t");
		buff.append("SENDTIME=");
		buff.append(System.currentTimeMillis());
		buff.append("\t");
		buff.append("SOURCE=api");
		
		return buff.toString();
	}
	
	/**
	 * Keys are trimmed and upper-cased, values only trimmed. A repeated key keeps its last value,
	 * and a line with no '=' yields an empty Properties.
	 */
	public static Properties parse(String line) {
		Properties result = new Properties();
		Matcher m = pattern.matcher(line);
		while (m.find()) {
			String key = m.group(1).trim();
			String value = m.group(2).trim();
			result.put(key.toUpperCase(), value);
		}
		return result;
	}
	
	/**
	 * The line starts with TASKID=, the marker processSeqIdFile uses to begin a record; RESULT and
	 * DESC are fixed to a successful send.
	 */
	public static String getSubmitString(String spid,String msgId,String channelId,
			String callMdn,
			String mdn,String seqid,
			String taskid,String content){
		StringBuffer buffer = new StringBuffer();
		buffer.append("TASKID=");
		buffer.append(taskid);
		buffer.append("\t");
		buffer.append("MESSAGEID=");
		buffer.append(msgId);
		buffer.append("\t");
		buffer.append("SEQUENCENO=");
		buffer.append(seqid);
		buffer.append("\t");
		buffer.append("SIZES=");
		buffer.append(1);
		buffer.append("\t");
		buffer.append("MDN=");
		buffer.append(mdn);
		buffer.append("\t");
		buffer.append("NUM=0");
		buffer.append("\t");
		buffer.append("RESULT=0");
		buffer.append("\t");
		buffer.append("DESC=发送成功");
		buffer.append("\t");
		buffer.append("CALLMDN=");
		buffer.append(callMdn);
		buffer.append("\t");
		buffer.append("CONTENT=");
		buffer.append(content);
		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(spid);
		buffer.append("\t");
		buffer.append("SEND_TIME=");
		buffer.append(REPORT_FORMAT.format(new Date()));
		buffer.append("\t");
		buffer.append("CHANNELID=");
		buffer.append(channelId);
		buffer.append("\t");
		buffer.append("SOURCE=api");
		return buffer.toString();
	}
	/**
	 * Moves a file to backup_path/type/yyyyMMdd, or to backup_path/bufa/type/yyyyMMdd when its
	 * name contains _bufa_; type is empty here, so that segment adds nothing. The plain dated
	 * folder is created even for _bufa_ files. The source is deleted only after the copy returns,
	 * so a failed copy is logged and the file stays where it was.
	 */
	public void backup(File srcFile) {
		try {
			String backup_path = SystemMessage.getString("backup_path");
			String today = sdf.format(new Date());
			File backup_dir = new File(backup_path + File.separator + type,
					today);
			if (!backup_dir.exists()) {
				backup_dir.mkdirs();
			}

			String srcName = srcFile.getName();
			File destFile = new File(backup_dir, srcFile.getName());
			if (srcName != null && srcName.contains("_bufa_")) {
				backup_dir = new File(backup_path + File.separator + "bufa"
						+ File.separator + type, today);
				if (!backup_dir.exists()) {
					backup_dir.mkdirs();
				}
				destFile = new File(backup_dir, srcFile.getName());
			}

			FileUtils.copyFile(srcFile, destFile);
			// 文件复制完毕删掉源文件
			FileUtils.deleteQuietly(srcFile);
		} catch (Exception e) {
			logger.warn("backup files error: ", e);
		}

	}
	
	/**
	 * Returns "id_messageid" for one SMS_SUBMIT row matching this channel, number and task that
	 * was created after the cutoff day. Returns null when channelId or mdn is null, when no row
	 * matches, or when the query fails.
	 */
	public static String getSubmitFromMysql(String channelId,String mdn,String taskId) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		String id = null;
		try {
			if(channelId==null||mdn==null){
				return null;
			}
			
			conn = DbUtil.getConnection();

			String day = "2018-02-01";

			// With someDayAgo at 1 the cutoff is yesterday as yyyy-MM-dd; str_to_date turns that
			// into midnight, so rows created later than the start of yesterday match.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, -someDayAgo);
			day = fst.format(c);

			String selectSql = "select id,messageid from SMS_SUBMIT where channelid=? and mdn=? and taskid=? and create_time>str_to_date(?,'%Y-%m-%d') limit 1";

			selectStatement = conn.prepareStatement(selectSql);

			selectStatement.setString(1, channelId);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, taskId);
			selectStatement.setString(4, day);

			ResultSet rs = selectStatement.executeQuery();

			if (rs.next()) {
				logger.info(rs.getString(1)+":"+rs.getString(2));
				id = rs.getString(1)+"_"+rs.getString(2);
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}

		return id;
	}
	
	/**
	 * Sets messageid on the SMS_SUBMIT row with this Id. The statement is closed inside the try
	 * and the connection in finally; errors are printed and logged.
	 */
	public static String updateSubmit(String messageid,String id) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		
		String result = "-1";
		
		try {
			conn = DbUtil.getConnection();

			String updateSqlCode = "update SMS_SUBMIT set messageid=? where Id=?";

			updateStatement = conn.prepareStatement(updateSqlCode);
			
			updateStatement.setString(1, messageid);
			updateStatement.setString(2, id);
			
			updateStatement.executeUpdate();
			updateStatement.close();

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}

		return result;
	}

}
