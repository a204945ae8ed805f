/*
 * Polls a directory every 30 seconds for arrive_fail_* files and writes each usable line into
 * sms_arrive_timeout_record. run loops until the inherited stop flag is set, and processFiles
 * hands accepted files to processFile in parallel. processFile parses each line with parse and
 * stores it with insertArrive. Lines whose insert returns false go to fail_writer, which is built
 * with the same directory and arrive_fail_ prefix the filter accepts, so they can return on a
 * later pass. A file is deleted once all its lines have been read.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.HookThread;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class ReportTimeOutLogParser extends HookThread {

	private static final Logger logger = Logger.getLogger(ReportTimeOutLogParser.class);

	/**
	 * Splits tab-separated key=value pairs: a key stops at the first '=' and a value runs to the
	 * next tab, so "CONTENT=a=b" gives key CONTENT and value "a=b".
	 */
	protected static String parsePattern = "([^=\t]+)=([^\t]*)";
	protected static Pattern pattern = Pattern.compile(parsePattern);

	private static final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Pause between passes, in seconds.
	 */
	private static final int CHANNEL_CONFIG_REFRESH_INTERVAL = 30;// 轮询周期(秒)

	private static String arrive_fail_path = SystemMessage.getString("apipc", "/data/flume/fail/arriveTimeOut/");
	private static FileIntervalWriter fail_writer = new FileIntervalWriter(arrive_fail_path, "arrive_fail_", ".txt",
			"yyyyMMddHHmmss");

	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();

	class WorkFileFilter implements FileFilter {
		/**
		 * Directories pass, while files changed in the last 60 seconds or not named arrive_fail_*
		 * are skipped until a later pass.
		 */
		public boolean accept(File path) {
			if (path.isDirectory())
				return true;
			String filename = path.getName();
			Long startTime = System.currentTimeMillis(); // 获取开始时间
			if (((startTime - path.lastModified()) <= (60 * 1000)))
				return false;
			if (!filename.startsWith("arrive_fail_")) {
				return false;
			}
			return true;
		}
	}

	public void run() {
		// An exception from one pass is logged and the loop continues; stop is checked only
		// between passes, so shutdown can wait for a running pass plus the sleep.
		while (!stop) {
			try{
				processFiles();
			}catch(Exception e){
				logger.error("[{}]ReportTimeOutLogParser 监控线程刷新",e);
			}
			
			try {
				Thread.sleep(CHANNEL_CONFIG_REFRESH_INTERVAL * 1000);
			} catch (InterruptedException e) {
				logger.error("[{}]ReportTimeOutLogParser 线程休眠异常",e);
			}
		}
	}

	/**
	 * 检查工作目录
	 */
	public void processFiles() {
		logger.info("start to processFiles ");
		File dir = new File(arrive_fail_path);
		// 检查目录
		if (!dir.exists())
			return;

		// 获取工作目录中的文件列表
		List<File> files = Arrays.asList(dir.listFiles(new WorkFileFilter()));
		// map is lazy, and collect is the terminal step that makes processFile run for every file;
		// files are handled concurrently, so processFile and insertArrive run on several threads
		// at once.
		files.parallelStream().map(t -> processFile(t)).collect(Collectors.toList());
		logger.info("stop to processFiles ");
	}

	private Boolean processFile(File file) {
		BufferedReader reader = null;
		try {
			if (0 == file.length()) {
				logger.info("skip empty file(" + file.getAbsolutePath() + ")");
				try {
					file.delete();
				} catch (Exception e) {
					logger.warn("Failed to delete " + file.getAbsolutePath(), e);
				}
				// An empty file is deleted and counts as handled.
				return true;
			}
			
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
			String line = null;
			int i = 0;
			while ((line = reader.readLine()) != null) {
				// A line that throws while parsing or inserting is logged and dropped; it is not
				// written to fail_writer.
				if (line != null && !"".equals(line)) {
					i++;
					try {
						logger.info(i + ",line:" + line);
						JSONObject json = parse(line);
						// Lines without TASKID, including the empty result parse gives for
						// unrecognised lines, are skipped without any record.
						if (json != null && !json.isEmpty() && json.containsKey("TASKID")) {
							Boolean b = insertArrive(json);
							logger.info(i + ",line insertArrive:" + b);
							if (!b) {
								fail_writer.writeRecord(line);
							}
						}
					} catch (Exception e) {
						logger.error("处理异常：" + e.getMessage(), e);
					}
				}
			}
			if(reader!=null){
				reader.close();
			}
			// Reached after every line was read, so the file is deleted even when some lines
			// failed; lines rejected with false were already copied out through fail_writer.
			FileUtils.deleteQuietly(file);
			return Boolean.TRUE;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}finally{
			try {
				if(reader!=null){
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached after a read error; the file is kept and picked up again on a later pass.
		return Boolean.FALSE;
	}

	/**
	 * Binds the record to 21 placeholders, with sysdate() filling CREATE_TIME. Returns true when a
	 * row was written or a required field is blank. Returns false on a missing connection, a bad
	 * number or an SQL error, and processFile then rewrites the line.
	 */
	public static Boolean insertArrive(JSONObject json) {
		String INSERT_SQL = "INSERT INTO `sms_arrive_timeout_record` (`TASKID`, `MESSAGEID`, `MDN`, `CALLMDN`, `RESULT`, `STAT_DESC`, `ARRIVE_TIME`, `SP_ID`, `CREATE_TIME`, `STATUS`, `CHANNELID`, `SIZES`, `NUM`, `OTYPE`, `PROVINCE`, `source`,sign, `res_content`,SN,UID,PRICE,SEND_TIME) VALUES ( ?,?,?,?,?,?,?,?,sysdate(),?,?,?,?,?,?,?,?,?,?,?,?,?);";
		Boolean b = false;
		Connection conn = null;
		PreparedStatement insertStatement= null;
		try {
			conn = DbUtil.getConnection();
			if (conn == null) {
				logger.error("获取数据库连接失败");
				return Boolean.FALSE;
			}
			String messageid = json.getString("MESSAGEID");
			String arriveTime = json.getString("ARRIVE_TIME");
			String sizes = json.getString("SIZES");
			String channelId = json.getString("CHANNELID");
			String num = json.getString("NUM");
			String callMdn = json.getString("CALLMDN");
			String taskid = json.getString("TASKID");
			Integer status = json.getInteger("STATUS");
			String desc = json.getString("DESC");
			String sendTime = json.getString("SENDTIME");
			String content = json.getString("CONTENT");
			String source = json.getString("SOURCE");
			String sn = json.getString("SN");
			String result = json.getString("RESULT");
			Integer spid = json.getInteger("SPID");
			String mdn= json.getString("MDN");
			String uid = json.getString("UID");
			Integer otype = json.getInteger("OTYPE");
			Integer price = json.getInteger("PRICE");
			
			// A record missing TASKID, SIZES, NUM, CALLMDN or SENDTIME returns TRUE, so it is
			// dropped rather than retried.
			if (StringUtils.isBlank(taskid) || StringUtils.isBlank(sizes) || StringUtils.isBlank(num) || StringUtils.isBlank(callMdn) || StringUtils.isBlank(sendTime)) {
				return Boolean.TRUE;
			}
			if (otype == null) {
				otype = mdnRegexUtil.isValid(mdn);
			}
			String formatSendTime;
			try{
				// SENDTIME must be epoch milliseconds; a value such as "abc" fails here and
				// returns FALSE.
				formatSendTime = FAST_DATE_FORMAT.format(Long.parseLong(sendTime));
			}catch(NumberFormatException e){
				logger.error("sendTime 格式错误: " + sendTime, e);
				return Boolean.FALSE;
			}
			String sign = ReplaceSignUtil.getContainsSign(content);
			// The province is looked up from the first seven characters of MDN; an MDN shorter
			// than seven characters throws and ends in the outer catch.
			String mdnProvince = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
			
			try{
				insertStatement = conn.prepareStatement(INSERT_SQL);
				insertStatement.setString(1, taskid);
				insertStatement.setString(2, messageid);
				insertStatement.setString(3, mdn);
				insertStatement.setString(4, callMdn);
				// A NumberFormatException from parseInt is not an SQLException, so it skips the
				// charset retry and the outer catch returns false.
				insertStatement.setInt(5, Integer.parseInt(result));
				insertStatement.setString(6, desc);
				insertStatement.setString(7, arriveTime);
				insertStatement.setInt(8, spid);
				insertStatement.setInt(9, status!=null?status:0);
				insertStatement.setInt(10, Integer.parseInt(channelId));
				insertStatement.setInt(11, Integer.parseInt(sizes));
				insertStatement.setInt(12, Integer.parseInt(num));
				insertStatement.setInt(13, otype);
				insertStatement.setString(14, mdnProvince);
				insertStatement.setString(15, source);
				// setObject with an explicit type binds SQL NULL when sign, uid or price is null.
				insertStatement.setObject(16, sign,java.sql.Types.VARCHAR);
				insertStatement.setString(17, content);
				if(StringUtils.isNotBlank(sn)){
					insertStatement.setString(18, sn);
				}else{
					insertStatement.setString(18, "");
				}
				insertStatement.setObject(19, uid,java.sql.Types.VARCHAR);
				insertStatement.setObject(20, price, java.sql.Types.INTEGER);
				insertStatement.setString(21, formatSendTime);
				
				// Sets the connection character set to utf8mb4 before the insert so four-byte
				// characters in the content can be stored.
				try (PreparedStatement charsetStatement = conn
			             .prepareStatement("SET NAMES utf8mb4");) {
			        charsetStatement.executeUpdate();
			    }
				int rs = insertStatement.executeUpdate();
				b = rs > 0;
			}catch(SQLException e){
				// On SQL state HY000 or an "Incorrect string value" message, the character set is
				// sent again and the insert is retried once; a second failure is thrown to the
				// outer catch.
				if (e.getSQLState().equalsIgnoreCase("HY000") 
	    				|| e.getMessage().contains("Incorrect string value")) {//HY000 utf8mb4
	           logger.info("HY000:####set names utf8mb4...");
				 try (PreparedStatement charsetStatement = conn
			                .prepareStatement("SET NAMES utf8mb4");) {
			            charsetStatement.executeUpdate();
			     }
				 int rs = insertStatement.executeUpdate();
				 b = rs > 0;
				}else{
					b = false;
				}
			}
		} catch (Exception e) {
			b = false;
			logger.error("插入到达记录失败", e);
		}finally{
			try{
				if(conn!=null){
					conn.close();
				}
				if(insertStatement!=null)
					insertStatement.close();
			}catch(SQLException e){
				logger.error("关闭数据库连接失败", e);
			}
		}
		return b;
	}

	/**
	 * Handles only lines containing both "SN" and "MDN"; other lines give an empty object. Valid
	 * JSON is parsed with its own key case, so a lowercase "taskid" fails the TASKID check.
	 * Otherwise the pattern fills upper-cased keys with trimmed values, except CONTENT, which
	 * keeps its surrounding spaces: "TASKID=5\tSN=a\tMDN=b" gives TASKID "5", SN "a", MDN "b".
	 */
	public static JSONObject parse(String line) {
		JSONObject result = new JSONObject();
		if(line.contains("SN") && line.contains("MDN")){
			if(JSON.isValid(line)){
				result = JSONObject.parseObject(line);
			}else{
				Matcher m = pattern.matcher(line);
				while (m.find()) {
					String key = m.group(1).trim();
					String value =  "";
					if("CONTENT".equals(key.toUpperCase())){
						value = m.group(2);
					}else{
						value = m.group(2).trim();
					}
					result.put(key.toUpperCase(), value);
				}
			}
		}else{
			return result;
		}
		return result;
	}
}
