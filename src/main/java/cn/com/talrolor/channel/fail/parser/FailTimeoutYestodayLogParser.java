/*
 * Runs as a polling thread that replays tab-separated log lines from one spool directory, resuming
 * each file from a per-file progress file and archiving the file once it has been read to the end.
 * For the "arrive_timeout" type, each line is parsed into fields and matched to its original
 * submission: first the request cached in Redis, then SMS_SUBMIT or INTER_SUBMIT rows in MySQL,
 * then optionally MongoDB. A match becomes a report message on the sms_report or inter_report
 * queue, and rows found by the status-0 fallback queries are then updated with the report's
 * message id. Unmatched lines still inside the arrive_timeout_days window are handed to
 * timeout_writer, which is built on the same directory this thread scans. For any other type, each
 * line goes to the message queue under that type, changed at most by an added bufa=1 tag.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MMSCMPPChannelIdHandler;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * Each instance serves one type and owns its own timeout_writer, while fail_writer and the
 * configuration fields are static and shared by all instances. run never returns, so an instance
 * holds its thread for the life of the process.
 */
public class FailTimeoutYestodayLogParser extends Thread {
	private static final Logger logger = Logger.getLogger(FailTimeoutYestodayLogParser.class);

	/**
	 * Overwritten by WorkFileFilter on every file it tests and read only there, so it holds the
	 * time of the most recent check rather than a start time.
	 */
	private long startTime;
	/**
	 * Files modified within this many seconds (120 s, or 120000 ms) are treated as still being
	 * written and are left for a later pass.
	 */
	private int activeSeconds = 120;

	private static final String SUFFIX_PROCESS_FILE = ".pro";
	/**
	 * Directory holding one ".pro" progress file per input file name, so two input files with the
	 * same name share one progress file.
	 */
	private static String processFile_path = SystemMessage.getString("processFile_path");
	private String type = "";
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	/**
	 * When this is "1", processFile appends a bufa=1 field to each qualifying line before handing
	 * it on.
	 */
	private static String bufa_flag = SystemMessage.getString("bufa");

	/**
	 * A key is one or more characters other than '=' or tab, and a value runs up to the next tab,
	 * so fields without '=' and empty fields between doubled tabs yield no entry.
	 */
	private static String parsePattern = "([^=\t]+)=([^\t]*)";
	private static Pattern pattern = Pattern.compile(parsePattern);
	private String path = "";
	/**
	 * format and format1 are used only by getTimeoutTaskInfo, for the submit time and the arrive
	 * time respectively.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	private SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * FastDateFormat is thread-safe, so this single static instance formats ARRIVE_TIME in reports
	 * and the CTIME bound of the Mongo lookup.
	 */
	public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

	/**
	 * Look-back in days for the MySQL searches that use it (default 7). The messageid-"1" SMS
	 * lookups, the arrive check and the Mongo lookup use a fixed 3 days instead.
	 */
	private static Integer someDayAgo = SystemMessage.getInteger("someDayAgo", 7);
	private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");

	/**
	 * Redis database index that holds the "arv_" keys, each mapping to a cached SendRequest.
	 */
	public static final int ARRIVE_REDIS_DATABASE = 6;

	private static String arrive_fail_path = SystemMessage.getString("arrive_fail_path");
	private static String arrive_timeout_path = SystemMessage.getString("arrive_timeout_yestoday_path", "/data/flume/fail/arrive_timeout_yestoday");
	/**
	 * Static and shared: it receives report strings only when the queue send throws in the static
	 * writeReport and writeInterReport.
	 */
	private static FileIntervalWriter fail_writer = new FileIntervalWriter(arrive_fail_path, "fail_report", "txt", "yyyyMMdd");
	private FileIntervalWriter timeout_writer = null;
	/**
	 * Only the value "1" enables the MongoDB fallback in parserTimeoutlog.
	 */
	private static String hl_mongodbflag = SystemMessage.getString("hl_mongodbflag", "0");
	/**
	 * Age limit, in days, for deferring an unmatched line. The default of 5 gives 432000 seconds.
	 */
	private static Integer arrive_timeout_days = SystemMessage.getInteger("arrive_timeout_days", 5);
	/**
	 * Its getChannels map is consulted by channel id when deciding whether a submit's SOURCE is an
	 * mms variant.
	 */
	private static MMSCMPPChannelIdHandler mmscmppChannelIdHandler = MMSCMPPChannelIdHandler.gechannelIdHandler();

	/**
	 * Admits every directory, then admits a file only if it is older than activeSeconds and its
	 * name starts with one of the listed prefixes.
	 */
	class WorkFileFilter implements FileFilter {
		public boolean accept(File path) {
			if (path.isDirectory()) {
				return true;
			}
			String filename = path.getName();
			// The age is measured against the clock at the moment of each test. For example, a
			// file last modified 90 s ago gives 90000 <= 120000, so it is rejected on this pass.
			startTime = System.currentTimeMillis();
			if ((startTime - path.lastModified()) <= activeSeconds * 1000) {
				return false;
			}

			// The empty if-branch falls through to accept. Any name without one of these six
			// prefixes is rejected.
			if (filename.startsWith("submit_") || filename.startsWith("arrive_") || filename.startsWith("reply_") || filename.startsWith("api_") || filename.startsWith("uuid_")
					|| filename.startsWith("fail_")) {
			} else {
				return false;
			}
			return true;
		}
	}

	/**
	 * Scanning is always done on arrive_timeout_path, whatever the type. timeout_writer is pointed
	 * at that same directory with the "arrive_fail_" prefix, which the filter's "arrive_" prefix
	 * also admits.
	 */
	public FailTimeoutYestodayLogParser(String type) {
		this.type = type;
		this.path = arrive_timeout_path;
		timeout_writer = new FileIntervalWriter(arrive_timeout_path, "arrive_fail_", "_timeout", "yyyyMMddHHmm");
	}

	/**
	 * Each pass is isolated: an exception from processFiles is printed and the loop continues.
	 */
	public void run() {
		while (true) {
			try {
				this.processFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Fixed 60-second pause between passes. An interrupt is printed and does not end
				// the loop.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void processFiles() {
		logger.info(type + ",start to processFiles ");
		File dir = new File(path);
		if (!dir.exists())
			return;
		// Files are handled in the order listFiles returns them, which is not guaranteed to be
		// sorted.
		File[] files = dir.listFiles(new WorkFileFilter());
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			// Directories admitted by the filter are skipped here, so subdirectories are never
			// descended into.
			if (file.isFile()) {
				processFile(file);
			}
		}
		logger.info(type + ",stop to processFiles ");
	}

	private void processFile(File file) {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			// A zero-length file is deleted without being backed up. No progress file is created
			// for it.
			if (0 == file.length()) {
				logger.info("skip empty file(" + file.getAbsolutePath() + ")");
				try {
					file.delete();
				} catch (Exception e) {
					logger.warn("Failed to delete " + file.getAbsolutePath(), e);
				}
				return;
			}
			// Reading resumes from the count of lines already recorded in the progress file.
			logger.info("processing " + file.getAbsolutePath());
			String line = null;
			File processFile_dir = new File(processFile_path);
			if (!processFile_dir.exists()) {
				processFile_dir.mkdirs();
			}
			// For example, an input "arrive_x.txt" gets the progress file
			// "<processFile_path>/arrive_x.txt.pro".
			String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE;
			long beginPos = loadProcessFile(processFileName);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			// Opened in append mode so that the marks written on earlier passes are kept and the
			// file length keeps counting handled lines.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));
			int processedLines = 0;
			while ((line = reader.readLine()) != null) {
				processedLines++;
				if (beginPos < processedLines) {
					if (line != null && !"".equals(line)) {
						logger.info(line);
						String new_line = line;
						// The tag is skipped when it is already present, for the update_api_task
						// type, and for lines carrying DESC=GB:0012.
						if ("1".equals(bufa_flag) && !line.contains("bufa=1") 
								&& !"update_api_task".equals(type)
								&& !line.contains("DESC=GB:0012") ) {
							new_line = line + "\tbufa=1";
						}
						
						// Only the arrive_timeout type goes through the report-matching logic.
						// Every other type sends the line to the queue with the type as both of
						// the first two arguments, and the boolean result is only logged.
						if ("arrive_timeout".equals(type)) {
							parserTimeoutlog(new_line);
						} else {
							boolean send_result = MQFactory.getInstance().send(new_line, type, type);
							logger.info("send_result:" + send_result + ",socket_topic:" + new_line);
						}
					}
					// One mark per line, blank lines included, and flushed at once, so a crash or
					// exception part-way through leaves an exact resume point. An exception from a
					// handler escapes before this mark, so that line is retried on the next pass.
					writer.write(1);
					writer.flush();
				}
			}
			// Closed before backup so the progress file is complete. The finally block closes it
			// again.
			if (writer != null) {
				writer.close();
			}

			File processFile = new File(processFileName);
			// The progress file is removed only if the source is gone after backup. If backup
			// fails, the source stays, the next pass finds every line already counted, sends
			// nothing again and retries the backup.
			backup(file);
			if (!file.exists()) {// 备份成功后才删除进度文件
				FileUtils.deleteQuietly(processFile);
			}
		} catch (Exception e) {
			// Any failure leaves both the input and its progress file in place, so the next pass
			// resumes after the last marked line.
			e.printStackTrace();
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
	}

	/**
	 * Runs the matching path described for arrive_timeout lines. Every outcome ends in a queue
	 * message, a deferred line on timeout_writer, or nothing, and in every case processFile marks
	 * the line as handled.
	 */
	private void parserTimeoutlog(String line) {
		Map record = parse(line);
		String channelId = (String) record.get("CHANNELID");
		String messageid = (String) record.get("MESSAGEID");
		String mdn = (String) record.get("MDN");
		String stat = (String) record.get("DESC");
		String arrive_time = (String) record.get("ARRIVE_TIME");
		String interSource = (String) record.get("SOURCE");
		// A line lacking any one of CHANNELID, MESSAGEID or MDN is silently ignored.
		if (channelId != null && messageid != null && mdn != null) {
			// For example, CHANNELID=12 and MESSAGEID=abc give the key "arv_12_abc".
			String arrive_key = "arv_" + channelId + "_" + messageid;
			String callMdn = "";
			SendRequest sendRequest = (SendRequest) JedisUtil.getObject(ARRIVE_REDIS_DATABASE, arrive_key);
			if (sendRequest != null) {
				// callMdn starts empty, so it is always taken from the cached request. Here it is
				// used only in the log line.
				if (callMdn == null || "".equals(callMdn))
					callMdn = sendRequest.getCallMdn();
				String taskId = sendRequest.getTaskId();
				String spId = sendRequest.getSpId();
				logger.info("spId:" + spId + ",taskId:" + taskId + ",mdn: " + mdn + ", callMdn: " + callMdn + ", msgID: " + messageid + ", stat: "
						+ stat);
				String source = sendRequest.getSource();
				String submitMdn = sendRequest.getMdn();
				// The decision uses the submitted number and source stored in the cached request,
				// not the fields of the log line.
				if (submitMdn.startsWith("00") || (StringUtils.isNotBlank(source) && source.contains("inter"))) {
					writeInterReport(sendRequest, record);
				} else {
					writeReport(sendRequest, record);
				}
				// The key is removed only after the report send has been attempted, so a later
				// line with the same channel and message id will not find it.
				JedisUtil.del(ARRIVE_REDIS_DATABASE, arrive_key);
			} else {
				boolean isTimeOut = false;
				JSONObject submit = null;
				// First search: the real message id, prefix-matched, in INTER_SUBMIT for numbers
				// starting "00" or an "inter" SOURCE, otherwise in SMS_SUBMIT.
				if (mdn.startsWith("00") || (StringUtils.isNotBlank(interSource) && interSource.contains("inter"))) {
					submit = getInterSubmitFromMysql(record);
				} else {
					submit = getSubmitFromMysql(record);
				}

				// Fallback search: status-0 rows whose messageid column is "1" for the same
				// channel and number.
				if (submit == null) {
					if (mdn.startsWith("00") || (StringUtils.isNotBlank(interSource) && interSource.contains("inter"))) {
						submit = getInterSubmitFromMysqlNoSubmit(record);
					} else {
						submit = getSubmitFromMysqlNoSubmit(record);
					}

					// A fallback row is discarded when SMS_Arrive already holds a row for its mdn,
					// taskid and num, so the same send is not reported twice.
					if (submit != null) {
						boolean arrived = getSubmitFromMysqlArrive(submit);
						if (arrived) {
							submit = null;
						}
					}
					
					// Set as soon as the first search fails, even if no fallback then matches. A
					// true value later causes the matched row to be updated.
					isTimeOut = true;
					// MongoDB is tried only when the flag is "1". Rows from it carry no ID or
					// STATUS.
					if (submit == null && "1".equals(hl_mongodbflag)) {
						submit = getSubmitFromMongodbNoSubmit(record);
					}

					// Still unmatched: a line inside the age window is deferred. A line with no
					// ARRIVE_TIME, or one older than the window, falls through with submit null
					// and is dropped.
					if (submit == null) {
						Date arrive_date = null;
						if (arrive_time != null) {
							try {
								String[] parsePatterns = new String[] { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" };
								// Both the compact and the dashed timestamp forms are accepted.
								arrive_date = DateUtils.parseDate(arrive_time, parsePatterns);
							} catch (ParseException e) {
								logger.info(arrive_time + "_" + e.getMessage(), e);
								// An unparsable ARRIVE_TIME counts as "now", giving an age of 0,
								// so that line is always deferred.
								arrive_date = new Date();
							}

							Date now = new Date();
							// Integer division in seconds. With the default of 5 days, an arrival
							// 2 days old gives 172800 < 432000 and is deferred, while one 6 days
							// old gives 518400 and is dropped.
							if (((now.getTime() - arrive_date.getTime()) / 1000) < (arrive_timeout_days * 24 * 60 * 60)) {
								logger.info("mdn:" + mdn + ",pa_id:" + channelId + ",messageid:" + messageid + ",has no submit!");
								// The original line, including any added bufa tag, is written out
								// for a later pass, and this line's report path ends here.
								timeout_writer.writeRecord(line);
								return;
							}
						}
					}
				}
				if (submit != null) {
					logger.info("submit:" + submit);
					String send_time = (String) submit.get("SENDTIME");
					Date date = new Date();
					if (send_time != null && !"".equals(send_time)) {
						try {
							String[] parsePatterns = new String[] { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" };
							date = DateUtils.parseDate(send_time, parsePatterns);
						} catch (ParseException e) {
							logger.info(send_time + "_" + e.getMessage(), e);
							date = new Date();
						}
						// A parsed SENDTIME is replaced by its epoch milliseconds as a string, and
						// an unparsable one by the current time. A null or empty SENDTIME is left
						// as it is.
						submit.put("SENDTIME", date.getTime() + "");
					}

					// A stored report_result code decides SOURCE through getMsgType. Otherwise
					// SOURCE is derived from the task id and the channel.
					if (submit.containsKey("REPORTRESULT")) {
						String msgType = getMsgType(submit.getString("REPORTRESULT"));
						submit.put("SOURCE", msgType);
					} else {
						String taskid = submit.getString("TASKID");
						// Character 13 of a task id of at least 18 characters selects the branch.
						// For example, if that character is '2' and CHANNELID is "5001", SOURCE
						// becomes "mmsweb". Shorter or null task ids leave SOURCE unset.
						if (taskid != null && taskid.length() >= 18) {
							String serverId = taskid.substring(12, 13);
							if (!"2".equals(serverId)) {
								// Outside the '2' branch, an "00" number wins over the mms test.
								// Inside it, the mms test is checked first.
								if (mdn.startsWith("00")) {
									submit.put("SOURCE", "interapi");
								} else if ((channelId != null && Integer.valueOf(channelId) >= 5000)
										|| mmscmppChannelIdHandler.getChannels().containsKey(channelId)) {
									submit.put("SOURCE", "mmsapi");
								} else {
									submit.put("SOURCE", "api");
								}
							} else {
								if ((channelId != null && Integer.valueOf(channelId) >= 5000)
										|| mmscmppChannelIdHandler.getChannels().containsKey(channelId)) {
									submit.put("SOURCE", "mmsweb");
								} else if (mdn.startsWith("00")) {
									submit.put("SOURCE", "inter");
								} else {
									submit.put("SOURCE", "web");
								}
							}
						}
					}
					// If sms_arrive_resend holds a row for this channel, number, message id and
					// task, the report is skipped and only logged.
					String id = getAgainSubmitFromMysql(submit);
					if (id == null || "".equals(id)) {
						// Marks every report produced on this path with ARRIVETIMEOUT=0.
						submit.put("ARRIVETIMEOUT", "0");
						String source = submit.getString("SOURCE");
						// Routing uses the SOURCE just derived, so a submit found in SMS_SUBMIT
						// can still go to inter_report when its SOURCE contains "inter".
						if (mdn.startsWith("00") || (StringUtils.isNotBlank(source) && source.contains("inter"))) {
							writeInterReport(submit);
						} else {
							writeReport(submit);
						}

						// Only rows found after the first search failed are updated, which sets
						// status 1 and writes the report's message id into the row.
						if (isTimeOut) {
							if (mdn.startsWith("00") || (StringUtils.isNotBlank(source) && source.contains("inter"))) {
								updateInterSubmit(submit);
							} else {
								updateSubmit(submit);
							}

						}
					} else {
						String taskId = submit.getString("TASKID");
						String spId = submit.getString("SPID");
						logger.info("report again_send,not process, spId:" + spId + ",taskId:" + taskId + ",mdn: " + mdn + ", callMdn: " + callMdn
								+ ", msgID: " + messageid + ", stat: " + stat);
					}
				}
			}
		}
	}

	/**
	 * Looks in INTER_SUBMIT, over the last someDayAgo days, for a status-0 row whose messageid is
	 * "1" for this channel and number. The null check on messageid can never fire. The result
	 * carries the report's own MESSAGEID, so that updateInterSubmit later writes that id into the
	 * row. Returns null on no match or on any error.
	 */
	public JSONObject getInterSubmitFromMysqlNoSubmit(Map record) {
		Connection conn = null;
		JSONObject object = null;
		PreparedStatement selectStatement = null;
		try {
			String channelId = (String) record.get("CHANNELID");
			String messageid = "1";
			String mdn = (String) record.get("MDN");
			String result = (String) record.get("RESULT");
			String desc = (String) record.get("DESC");
			String arrive_time = (String) record.get("ARRIVE_TIME");
			if (channelId == null || mdn == null || messageid == null) {
				return object;
			}

			conn = DbUtil.getConnection();
			String day = "2020-02-01";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 0 - someDayAgo);
			// The initial literal is overwritten: the bound is today minus someDayAgo days,
			// formatted yyyy-MM-dd, and compared with create_time by str_to_date.
			day = fst.format(c);
			String selectSql = "select id,taskid,sp_id,status,sizes,num,callmdn,send_time,sn,res_content,messageid from INTER_SUBMIT where status=0 and channelid=? and mdn=? and messageid=?"
					+ " and create_time>str_to_date(?,'%Y-%m-%d') limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, channelId);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, messageid);
			selectStatement.setString(4, day);
			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				JSONObject json = new JSONObject();
				String taskid = rs.getString("taskid");
				String spid = rs.getString("sp_id");
				String sizes = rs.getString("sizes");
				String num = rs.getString("num");
				String callmdn = rs.getString("callmdn");
				String send_time = rs.getString("send_time");
				String sn = rs.getString("sn");
				String content = rs.getString("res_content");
				String id = rs.getString("id");
				String status = rs.getString("status");

				json.put("TASKID", taskid);
				json.put("SPID", spid);
				json.put("SIZES", sizes);
				json.put("NUM", num);
				json.put("CALLMDN", callmdn);
				json.put("MESSAGEID", record.get("MESSAGEID"));
				json.put("CHANNELID", channelId);
				json.put("MDN", mdn);
				json.put("RESULT", result);
				json.put("DESC", desc);
				json.put("ARRIVE_TIME", arrive_time);
				json.put("SENDTIME", send_time);
				json.put("CONTENT", content);
				json.put("ID", id);
				json.put("STATUS", status);
				if (sn != null && !"".equals(sn)) {
					json.put("SN", sn);
				}
				object = json;
			}
			return object;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return null;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}

	/**
	 * Prefix-matches the report's message id against INTER_SUBMIT rows for the same channel and
	 * number within someDayAgo days. It returns the row's stored messageid, the report's RESULT,
	 * DESC and ARRIVE_TIME, and the row's ID and STATUS, or null on no match or error.
	 */
	public JSONObject getInterSubmitFromMysql(Map record) {
		Connection conn = null;
		JSONObject object = null;
		PreparedStatement selectStatement = null;
		try {
			String channelId = (String) record.get("CHANNELID");
			String messageid = (String) record.get("MESSAGEID");
			String mdn = (String) record.get("MDN");
			String result = (String) record.get("RESULT");
			String desc = (String) record.get("DESC");
			String arrive_time = (String) record.get("ARRIVE_TIME");
			if (channelId == null || mdn == null || messageid == null) {
				return object;
			}

			// Only the first 50 characters are used in the LIKE pattern. Longer stored ids still
			// match because the pattern ends in "%".
			if (messageid.length() > 50) {
				messageid = messageid.substring(0, 50);
			}

			conn = DbUtil.getConnection();
			String day = "2019-02-01";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 0 - someDayAgo);
			day = fst.format(c);
			String selectSql = "select id,taskid,sp_id,status,sizes,num,callmdn,send_time,sn,res_content,messageid from INTER_SUBMIT where channelid=? and mdn=? "
					+ " and messageid like ? and create_time>str_to_date(?,'%Y-%m-%d') limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, channelId);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, messageid + "%");
			selectStatement.setString(4, day);
			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				JSONObject json = new JSONObject();
				String taskid = rs.getString("taskid");
				String spid = rs.getString("sp_id");
				String sizes = rs.getString("sizes");
				String num = rs.getString("num");
				String callmdn = rs.getString("callmdn");
				String send_time = rs.getString("send_time");
				String new_messageid = rs.getString("messageid");
				String sn = rs.getString("sn");
				String content = rs.getString("res_content");
				String id = rs.getString("id");
				String status = rs.getString("status");

				json.put("TASKID", taskid);
				json.put("SPID", spid);
				json.put("SIZES", sizes);
				json.put("NUM", num);
				json.put("CALLMDN", callmdn);
				json.put("MESSAGEID", new_messageid);
				json.put("CHANNELID", channelId);
				json.put("MDN", mdn);
				json.put("RESULT", result);
				json.put("DESC", desc);
				json.put("ARRIVE_TIME", arrive_time);
				json.put("SENDTIME", send_time);
				json.put("CONTENT", content);
				json.put("ID", id);
				json.put("STATUS", status);
				if (sn != null && !"".equals(sn)) {
					json.put("SN", sn);
				}
				object = json;
			}
			return object;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return null;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}

	/**
	 * Sets status 1 and the JSON's MESSAGEID on the INTER_SUBMIT row with the JSON's ID. Errors
	 * are printed and not rethrown, so the caller cannot tell whether the update happened.
	 */
	public void updateInterSubmit(JSONObject json) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		try {
			long begin = System.currentTimeMillis();
			conn = DbUtil.getConnection();
			String id = (String) json.get("ID");
			String updateSql = "update INTER_SUBMIT set status=1,messageid=? where id=?";
			updateStatement = conn.prepareStatement(updateSql);
			String messageid = json.getString("MESSAGEID");
			updateStatement.setString(1, messageid);
			updateStatement.setString(2, id);
			int resp = updateStatement.executeUpdate();
			long duration = System.currentTimeMillis() - begin;
			logger.info("update INTER_SUBMIT set status=1,messageid=" + messageid + " where id=" + id + ",resp:" + resp + "(" + duration + "ms)");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (updateStatement != null) {
					updateStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}

	/**
	 * Sends the tab-separated form of the JSON, without ID, to inter_report. An empty string is
	 * not sent, and a failure is only printed, with no copy to fail_writer.
	 */
	public void writeInterReport(JSONObject json) {
		String mgs = getReportString(json);
		try {
			if (mgs != null && !"".equals(mgs)) {
				boolean send_result = MQFactory.getInstance().send(mgs, "inter_report", "report");
				logger.info("send_result:" + send_result + ",socket_topic:" + mgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the id of a matching sms_arrive_resend row created within someDayAgo days, or null
	 * when there is no match, a key field is missing, or an error occurs. A null therefore also
	 * lets the report through when the query itself fails.
	 */
	public String getAgainSubmitFromMysql(Map record) {
		Connection conn = null;
		String object = null;
		PreparedStatement selectStatement = null;
		try {
			String channelId = (String) record.get("CHANNELID");
			String mdn = (String) record.get("MDN");
			String messageid = (String) record.get("MESSAGEID");
			String taskid = (String) record.get("TASKID");
			if (channelId == null || mdn == null || messageid == null) {
				return object;
			}

			conn = DbUtil.getConnection();
			String day = "2020-02-01";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 0 - someDayAgo);
			day = fst.format(c);
			String selectSql = "select id from sms_arrive_resend where  channelid=? and mdn=? and messageid=?"
					+ " and create_time>str_to_date(?,'%Y-%m-%d') and taskid=? limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, channelId);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, messageid);
			selectStatement.setString(4, day);
			selectStatement.setString(5, taskid);
			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				String id = rs.getString("id");
				object = id;
			}
			return object;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return null;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}

	/**
	 * Maps a stored report_result code to a SOURCE label. For example, "4" gives "mmsweb". Unknown
	 * or null codes fall back to "api".
	 */
	public static String getMsgType(String source) {
		if ("1".equals(source))
			return "api";
		if ("2".equals(source))
			return "web";
		if ("3".equals(source))
			return "mmsapi";
		if ("4".equals(source))
			return "mmsweb";
		if ("5".equals(source))
			return "aimapi";
		if ("6".equals(source))
			return "aimweb";
		return "api";
	}

	/**
	 * Exact-match lookup in the Mongo collection sms_submit_timeout by PA_ID, MESSAGEID and MDN.
	 * Returns null when the channel or message id is missing. MDN may be null in the query.
	 */
	public DBObject getSubmit(Map record) {
		DBObject obj = new BasicDBObject();
		String pa_id = (String) record.get("CHANNELID");
		String messageid = (String) record.get("MESSAGEID");
		String mdn = (String) record.get("MDN");
		if (pa_id != null && messageid != null) {
			obj.put("PA_ID", pa_id);
			obj.put("MESSAGEID", messageid);
			obj.put("MDN", mdn);
			DBObject submit = MongoDBManager.getInstance().findOne("sms_submit_timeout", obj);
			return submit;
		}
		return null;
	}

	/**
	 * The SMS_SUBMIT counterpart of getInterSubmitFromMysql, with the same 50-character prefix
	 * match. It also copies a non-blank report_result as REPORTRESULT, which parserTimeoutlog
	 * prefers when setting SOURCE. Errors are logged and give null.
	 */
	public JSONObject getSubmitFromMysql(Map record) {
		Connection conn = null;
		JSONObject object = null;
		PreparedStatement selectStatement = null;
		try {
			String channelId = (String) record.get("CHANNELID");
			String messageid = (String) record.get("MESSAGEID");
			String mdn = (String) record.get("MDN");
			String result = (String) record.get("RESULT");
			String desc = (String) record.get("DESC");
			String arrive_time = (String) record.get("ARRIVE_TIME");
			if (channelId == null || mdn == null || messageid == null) {
				return object;
			}

			if (messageid.length() > 50) {
				messageid = messageid.substring(0, 50);
			}

			conn = DbUtil.getConnection();
			String day = "2019-02-01";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 0 - someDayAgo);
			day = fst.format(c);
			String selectSql = "select id,taskid,sp_id,status,sizes,num,callmdn,send_time,sn,res_content,messageid,report_result from SMS_SUBMIT where channelid=? "
					+ "and mdn=? " + " and messageid like ? and create_time>str_to_date(?,'%Y-%m-%d') limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, channelId);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, messageid + "%");
			selectStatement.setString(4, day);
			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				JSONObject json = new JSONObject();
				String taskid = rs.getString("taskid");
				String spid = rs.getString("sp_id");
				String sizes = rs.getString("sizes");
				String num = rs.getString("num");
				String callmdn = rs.getString("callmdn");
				String send_time = rs.getString("send_time");
				String new_messageid = rs.getString("messageid");
				String sn = rs.getString("sn");
				String content = rs.getString("res_content");
				String id = rs.getString("id");
				String status = rs.getString("status");
				String reportResult = rs.getString("report_result");

				json.put("TASKID", taskid);
				json.put("SPID", spid);
				json.put("SIZES", sizes);
				json.put("NUM", num);
				json.put("CALLMDN", callmdn);
				json.put("MESSAGEID", new_messageid);
				json.put("CHANNELID", channelId);
				json.put("MDN", mdn);
				json.put("RESULT", result);
				json.put("DESC", desc);
				json.put("ARRIVE_TIME", arrive_time);
				json.put("SENDTIME", send_time);
				json.put("CONTENT", content);
				json.put("ID", id);
				json.put("STATUS", status);
				if (StringUtils.isNotBlank(reportResult)) {
					json.put("REPORTRESULT", reportResult);
				}
				if (sn != null && !"".equals(sn)) {
					json.put("SN", sn);
				}
				object = json;
			}
			return object;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}

	/**
	 * Status-0 SMS_SUBMIT rows whose messageid is "1", limited to the last 3 days rather than
	 * someDayAgo. The report's MESSAGEID is put into the result for the later updateSubmit.
	 */
	public JSONObject getSubmitFromMysqlNoSubmit(Map record) {
		Connection conn = null;
		JSONObject object = null;
		PreparedStatement selectStatement = null;
		try {
			String channelId = (String) record.get("CHANNELID");
			String messageid = "1";
			String mdn = (String) record.get("MDN");
			String result = (String) record.get("RESULT");
			String desc = (String) record.get("DESC");
			String arrive_time = (String) record.get("ARRIVE_TIME");
			if (channelId == null || mdn == null || messageid == null) {
				return object;
			}

			conn = DbUtil.getConnection();
			String day = "2020-02-01";
			Calendar c = Calendar.getInstance();
			// A fixed 3-day window: the bound is today minus 3 days at day resolution.
			c.add(Calendar.DAY_OF_MONTH, 0 - 3);
			day = fst.format(c);
			String selectSql = "select id,taskid,sp_id,status,sizes,num,callmdn,send_time,sn,res_content,messageid,report_result from SMS_SUBMIT"
					+ " where status=0 and channelid=? and mdn=? and messageid=? and create_time>str_to_date(?,'%Y-%m-%d') limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, channelId);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, messageid);
			selectStatement.setString(4, day);
			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				JSONObject json = new JSONObject();
				String taskid = rs.getString("taskid");
				String spid = rs.getString("sp_id");
				String sizes = rs.getString("sizes");
				String num = rs.getString("num");
				String callmdn = rs.getString("callmdn");
				String send_time = rs.getString("send_time");
				String sn = rs.getString("sn");
				String content = rs.getString("res_content");
				String id = rs.getString("id");
				String status = rs.getString("status");
				String reportResult = rs.getString("report_result");

				json.put("TASKID", taskid);
				json.put("SPID", spid);
				json.put("SIZES", sizes);
				json.put("NUM", num);
				json.put("CALLMDN", callmdn);
				json.put("MESSAGEID", record.get("MESSAGEID"));
				json.put("CHANNELID", channelId);
				json.put("MDN", mdn);
				json.put("RESULT", result);
				json.put("DESC", desc);
				json.put("ARRIVE_TIME", arrive_time);
				json.put("SENDTIME", send_time);
				json.put("CONTENT", content);
				json.put("ID", id);
				json.put("STATUS", status);
				if (sn != null && !"".equals(sn)) {
					json.put("SN", sn);
				}
				if (StringUtils.isNotBlank(reportResult)) {
					json.put("REPORTRESULT", reportResult);
				}
				object = json;
			}
			return object;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}

	/**
	 * Returns the first status-0 SMS_SUBMIT row within 3 days for the channel and number, with no
	 * message id condition. Which row is returned among several is left to the database, because
	 * the query has no ORDER BY.
	 */
	public JSONObject getSubmitFromMysqlByMdn(Map record) {
		Connection conn = null;
		JSONObject object = null;
		PreparedStatement selectStatement = null;
		try {
			String channelId = (String) record.get("CHANNELID");
			String mdn = (String) record.get("MDN");
			String result = (String) record.get("RESULT");
			String desc = (String) record.get("DESC");
			String arrive_time = (String) record.get("ARRIVE_TIME");
			if (channelId == null || mdn == null) {
				return object;
			}

			conn = DbUtil.getConnection();
			String day = "2020-02-01";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 0 - 3);
			day = fst.format(c);
			String selectSql = "select id,taskid,sp_id,status,sizes,num,callmdn,send_time,sn,res_content,messageid from SMS_SUBMIT"
					+ " where status=0 and channelid=? and mdn=? and create_time>str_to_date(?,'%Y-%m-%d') limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, channelId);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, day);
			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				JSONObject json = new JSONObject();
				String taskid = rs.getString("taskid");
				String spid = rs.getString("sp_id");
				String sizes = rs.getString("sizes");
				String num = rs.getString("num");
				String callmdn = rs.getString("callmdn");
				String send_time = rs.getString("send_time");
				String sn = rs.getString("sn");
				String content = rs.getString("res_content");
				String id = rs.getString("id");
				String status = rs.getString("status");
				String messageid = rs.getString("messageid");

				json.put("TASKID", taskid);
				json.put("SPID", spid);
				json.put("SIZES", sizes);
				json.put("NUM", num);
				json.put("CALLMDN", callmdn);
				json.put("MESSAGEID", messageid);
				json.put("CHANNELID", channelId);
				json.put("MDN", mdn);
				json.put("RESULT", result);
				json.put("DESC", desc);
				json.put("ARRIVE_TIME", arrive_time);
				json.put("SENDTIME", send_time);
				json.put("CONTENT", content);
				json.put("ID", id);
				json.put("STATUS", status);
				if (sn != null && !"".equals(sn)) {
					json.put("SN", sn);
				}
				object = json;
			}
			return object;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}
	
	/**
	 * True only if SMS_Arrive has a row within 3 days for the submit's mdn, taskid and num.
	 * CHANNELID is checked for null but is not part of the query. Errors yield false, which lets
	 * the fallback match stand.
	 */
	public boolean getSubmitFromMysqlArrive(JSONObject record) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String channelId = (String) record.get("CHANNELID");
			String mdn = (String) record.get("MDN");
			String taskid = (String) record.get("TASKID");
			String num = (String) record.get("NUM");
			if (channelId == null || mdn == null) {
				return false;
			}

			conn = DbUtil.getConnection();
			String day = "2020-02-01";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 0 - 3);
			day = fst.format(c);
			String selectSql = "select * from SMS_Arrive where  mdn=? and taskid=? and num=?"
					+ " and create_time>str_to_date(?,'%Y-%m-%d') limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, mdn);
			selectStatement.setString(2, taskid);
			selectStatement.setString(3, num);
			selectStatement.setString(4, day);
			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}

	/**
	 * Mongo fallback: finds an sms_submit document whose CID and MDN match and whose MID is "1",
	 * created after a bound 3 days back. The result has no ID, STATUS, SN or REPORTRESULT.
	 */
	public JSONObject getSubmitFromMongodbNoSubmit(Map record) {
		String channelId = (String) record.get("CHANNELID");
		String messageid = "1";
		String mdn = (String) record.get("MDN");
		String result = (String) record.get("RESULT");
		String desc = (String) record.get("DESC");
		String arrive_time = (String) record.get("ARRIVE_TIME");

		DBObject whereFields = new BasicDBObject();
		whereFields.put("CID", channelId);
		whereFields.put("MDN", mdn);
		whereFields.put("MID", messageid);
		String day = "2019-02-01";
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 0 - 3);
		// CTIME is compared as a string against yyyyMMddHHmmss text. Because that format is
		// fixed-width, string order equals time order, provided CTIME is stored in the same form.
		day = REPORT_FORMAT.format(c);
		DBObject ctime = new BasicDBObject();
		ctime.put("$gt", day);
		whereFields.put("CTIME", ctime);
		DBObject rs = MongoDBManager.getInstance().findOne("sms_submit", whereFields);
		if (rs == null) {
			return null;
		}

		String taskid = (String) rs.get("TID");
		String spid = (String) rs.get("SID");
		String sizes = (String) rs.get("SIZE");
		String num = (String) rs.get("NUM");
		String callmdn = (String) rs.get("CMDN");
		String send_time = (String) rs.get("STIME");
		String content = (String) rs.get("MSG");

		JSONObject json = new JSONObject();
		json.put("TASKID", taskid);
		json.put("SPID", spid);
		json.put("SIZES", sizes);
		json.put("NUM", num);
		json.put("CALLMDN", callmdn);
		json.put("MESSAGEID", record.get("MESSAGEID"));
		json.put("CHANNELID", channelId);
		json.put("MDN", mdn);
		json.put("RESULT", result);
		json.put("DESC", desc);
		json.put("ARRIVE_TIME", arrive_time);
		json.put("SENDTIME", send_time);
		json.put("CONTENT", content);
		return json;
	}

	/**
	 * Returns send_type from sms_send_task for the given id within someDayAgo days, or null when
	 * the id is null, there is no row, or an error occurs.
	 */
	public String getTaskType(String taskid) {
		Connection conn = null;
		String object = null;
		PreparedStatement selectStatement = null;
		try {
			if (taskid == null) {
				return object;
			}
			conn = DbUtil.getConnection();
			String day = "2018-02-01";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 0 - someDayAgo);
			day = fst.format(c);
			String selectSql = "select send_type from sms_send_task where id=? and createtime>str_to_date(?,'%Y-%m-%d') limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, taskid);
			selectStatement.setString(2, day);
			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				String send_type = rs.getString("send_type");
				object = send_type;
			}
			return object;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return null;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}

	}

	/**
	 * Rebuilds a tab-separated KEY=value line with the keys upper-cased, in the map's own
	 * iteration order, and passes it to FlumeLogParser.processLine with this instance's type. For
	 * example, {mdn=1, desc=X} could become "MDN=1\tDESC=X". A null map does nothing.
	 */
	public void processTimeOutArrive(Map<String, String> map) {
		StringBuffer buffer = new StringBuffer();
		if (map != null) {
			Iterator<String> it = map.keySet().iterator();
			String key = null;
			Object value = null;
			int n = 0;
			while (it.hasNext()) {
				key = (String) it.next();
				value = (String) map.get(key);
				if (n > 0) {
					buffer.append("\t");
				}
				buffer.append(key.toUpperCase()).append("=").append(value);
				n++;
			}
			try {
				FlumeLogParser.processLine(buffer.toString(), type);
				logger.info(buffer.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same as writeInterReport but on the sms_report topic. A failed send is only printed.
	 */
	public void writeReport(JSONObject json) {
		String mgs = getReportString(json);
		try {
			if (mgs != null && !"".equals(mgs)) {
				boolean send_result = MQFactory.getInstance().send(mgs, "sms_report", "report");
				logger.info("send_result:" + send_result + ",sms_report:" + mgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Used for the Redis-matched path. Unlike the JSON variant, an exception from the queue send
	 * saves the report string through fail_writer.
	 */
	public static void writeReport(SendRequest sendRequest, Map deliverReport) {
		String mgs = getReportString(sendRequest, deliverReport);
		try {
			boolean send_result = MQFactory.getInstance().send(mgs, "sms_report", "report");
			logger.info("send_result:" + send_result + ",report_topic:" + mgs);
		} catch (Exception e) {
			fail_writer.writeRecord(mgs);
			e.printStackTrace();
		}
	}

	public static void writeInterReport(SendRequest sendRequest, Map deliverReport) {
		String mgs = getReportString(sendRequest, deliverReport);
		try {
			boolean send_result = MQFactory.getInstance().send(mgs, "inter_report", "report");
			logger.info("send_result:" + send_result + ",inter_report:" + mgs);
		} catch (Exception e) {
			fail_writer.writeRecord(mgs);
			e.printStackTrace();
		}
	}

	/**
	 * Sets status 1 and the JSON's MESSAGEID on the SMS_SUBMIT row with the JSON's ID. For Mongo
	 * matches there is no ID, so there is no row with that id to change.
	 */
	public void updateSubmit(JSONObject json) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		try {
			long begin = System.currentTimeMillis();
			conn = DbUtil.getConnection();
			String id = (String) json.get("ID");
			String updateSql = "update SMS_SUBMIT set status=1,messageid=? where id=?";
			updateStatement = conn.prepareStatement(updateSql);
			String messageid = json.getString("MESSAGEID");
			updateStatement.setString(1, messageid);
			updateStatement.setString(2, id);
			int resp = updateStatement.executeUpdate();
			long duration = System.currentTimeMillis() - begin;
			logger.info("update SMS_SUBMIT set status=1,messageid=" + messageid + " where id=" + id + ",resp:" + resp + "(" + duration + "ms)");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (updateStatement != null) {
					updateStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}

	/**
	 * Emits "KEY=value\t" for every key except ID, leaving a trailing tab. A key whose value is
	 * null is written as the text "null", because the null is concatenated.
	 */
	public String getReportString(JSONObject json) {
		StringBuffer buff = new StringBuffer();
		if (json != null) {
			Iterator it = json.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = (String) json.getString(key);
				if (key != null && !key.equals("ID")) {
					buff.append(key + "=" + value);
					buff.append("\t");
				}
			}
		}
		return buff.toString();
	}

	/**
	 * Builds the report line in a fixed field order from the cached request, taking only
	 * MESSAGEID, DESC and ARRIVETIMEOUT from the log record.
	 */
	public static String getReportString(SendRequest sendRequest, Map report) {
		StringBuffer buff = new StringBuffer();
		String spid = sendRequest.getSpId();
		buff.append("SPID=");
		buff.append(spid);
		buff.append("\t");

		String msgId = report.get("MESSAGEID") == null ? "" : (String) report.get("MESSAGEID");

		buff.append("MESSAGEID=");
		buff.append(msgId);
		buff.append("\t");

		buff.append("CHANNELID=");
		buff.append(sendRequest.getChannelId());
		buff.append("\t");

		String callMdn = sendRequest.getCallMdn();
		buff.append("CALLMDN=");
		buff.append(callMdn);
		buff.append("\t");

		String mdn = sendRequest.getMdn();
		buff.append("MDN=");
		buff.append(mdn);
		buff.append("\t");

		buff.append("NUM=");
		buff.append(sendRequest.getNum());
		buff.append("\t");

		String stat = (String) report.get("DESC");
		// RESULT is 0 only for the exact DESC "DELIVRD". Any other value, null included, gives 1.
		if ("DELIVRD".equals(stat)) {
			buff.append("RESULT=" + 0);
			buff.append("\t");

		} else {
			buff.append("RESULT=" + 1);
			buff.append("\t");
		}

		buff.append("DESC=");
		buff.append(stat);
		buff.append("\t");

		String arriveTimeOut = (String) report.get("ARRIVETIMEOUT");

		if (arriveTimeOut != null && !"".equals(arriveTimeOut)) {
			// The extra leading tab leaves an empty field, which parse skips because its pattern
			// needs at least one key character.
			buff.append("\t");
			buff.append("ARRIVETIMEOUT=");
			buff.append(arriveTimeOut);
			buff.append("\t");
		}

		buff.append("ARRIVE_TIME=");
		// ARRIVE_TIME is the time this report is built, not the arrival time from the log line.
		buff.append(REPORT_FORMAT.format(new Date()));
		buff.append("\t");

		String taskid = sendRequest.getTaskId();
		buff.append("TASKID=");
		buff.append(taskid);
		buff.append("\t");

		int size = sendRequest.getSize();
		buff.append("SIZES=");
		buff.append(size);
		buff.append("\t");

		long sendTime = sendRequest.getSendTime();
		buff.append("SENDTIME=");
		buff.append(sendTime);
		buff.append("\t");

		String content = sendRequest.getContent();
		if (content != null && !"".equals(content)) {
			buff.append("CONTENT=");
			// CR, LF and CRLF become form feeds, and tabs are removed, so the content cannot break
			// the tab-separated layout.
			buff.append(sendRequest.getContent().replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
			buff.append("\t");
		}

		String sn = sendRequest.getSn();
		if (sn != null && !"".equals(sn)) {
			// SN and SOURCE are preceded rather than followed by a tab, so the line ends without a
			// trailing tab when either is present.
			buff.append("\t");
			buff.append("SN=");
			buff.append(sn);
		}

		String source = sendRequest.getSource();
		if (source != null && !"".equals(source)) {
			buff.append("\t");
			buff.append("SOURCE=");
			buff.append(source);
		}

		return buff.toString();
	}

	/**
	 * Copies SPID, TASKID, FEEMDN, SERVICEID, SIZES and NUM from the submit into the given record
	 * and adds DURATION in milliseconds. If SPID, MDN or TASKID is missing, the record comes back
	 * unchanged. The map is changed in place and also returned.
	 */
	public Map<String, String> getTimeoutTaskInfo(Map<String, String> record, DBObject submit) {
		try {
			String pa_id = record.get("PA_ID");
			String mdn = record.get("MDN");
			String messageid = record.get("MESSAGEID");
			String arrive_time = record.get("ARRIVE_TIME");
			String spId = (String) submit.get("SPID");
			String taskId = (String) submit.get("TASKID");
			if (spId == null || mdn == null || taskId == null) {
				return record;
			}

			String feemdn = (String) submit.get("FEEMDN");
			String serviceId = (String) submit.get("SERVICEID");
			String submit_time = (String) submit.get("SEND_TIME");
			String sizes = (String) submit.get("SIZES");
			String num = (String) submit.get("NUM");

			record.put("SPID", spId);
			record.put("TASKID", taskId);
			record.put("FEEMDN", feemdn);
			record.put("SERVICEID", serviceId);
			record.put("SIZES", sizes);
			record.put("NUM", num);

			// SEND_TIME must match yyyy-MM-dd HH:mm:ss:SSS and ARRIVE_TIME yyyyMMddHHmmss. For
			// example, 10:00:00:000 and 100005 on the same day give DURATION "5000". If parsing
			// fails, the copied fields stay but DURATION is not set.
			Date date = format.parse(submit_time);
			Date date1 = format1.parse(arrive_time);
			record.put("DURATION", String.valueOf(date1.getTime() - date.getTime()));

			logger.info("mdn:" + mdn + ",pa_id:" + pa_id + ",messageid:" + messageid + ",has submit!");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}
		return record;
	}

	/**
	 * Turns a tab-separated line into a Properties map. For example, "mdn=1\tdesc=a=b" gives
	 * MDN="1" and DESC="a=b", since a value may contain '='.
	 */
	public static Properties parse(String line) {
		Properties result = new Properties();
		Matcher m = pattern.matcher(line);
		while (m.find()) {
			String key = m.group(1).trim();
			String value = m.group(2).trim();
			// Keys are upper-cased after trimming, so "desc" and "DESC" collide and the later
			// field wins.
			result.put(key.toUpperCase(), value);
		}
		return result;
	}

	// One character is appended to the progress file per handled line, so its length is the resume position.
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
	 * Copies the file under backup_path/<type>/<yyyyMMdd>, or under
	 * backup_path/bufa/<type>/<yyyyMMdd> when its name contains "_bufa_". It deletes the source
	 * only after the copy succeeds. Any error is logged and the source is left in place, which
	 * processFile uses to decide whether to keep the progress file.
	 */
	public void backup(File srcFile) {
		try {
			String backup_path = SystemMessage.getString("backup_path");
			String today = sdf.format(new Date());
			// The date directory is the day of the backup, not the day of the file.
			File backup_dir = new File(backup_path + File.separator + type, today);
			if (!backup_dir.exists()) {
				backup_dir.mkdirs();
			}
			String srcName = srcFile.getName();
			// destFile is first set for the normal directory and then replaced only for "_bufa_"
			// names.
			File destFile = new File(backup_dir, srcFile.getName());
			if (srcName != null && srcName.contains("_bufa_")) {
				backup_dir = new File(backup_path + File.separator + "bufa" + File.separator + type, today);
				if (!backup_dir.exists()) {
					backup_dir.mkdirs();
				}
				destFile = new File(backup_dir, srcFile.getName());
			}
			FileUtils.copyFile(srcFile, destFile);
			// Reached only if copyFile did not throw. A quiet delete that fails leaves the source,
			// so the next pass will see it again and back it up again.
			FileUtils.deleteQuietly(srcFile);
		} catch (Exception e) {
			logger.warn("backup files error: ", e);
		}
	}
}
