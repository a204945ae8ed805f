/*
 * Runs as a background thread that, once an hour, scans the directory `path` for files whose names
 * start with arrive_fail_noreport and that have not been modified for activeSeconds. For each line
 * of tab-separated key=value fields, it looks up the matching row in SMS_SUBMIT_NOREPORT by
 * TASKID, MDN and NUM and deletes that row by sid. Progress through each file is kept in a
 * companion .pro file under processFile_path that gains one character per handled line, so a pass
 * stopped by an exception resumes after the lines already done. When a file has been read to the
 * end, its .pro file is deleted and the file is copied into a dated backup directory, then
 * removed.
 */
package cn.com.talrolor.channel.fail.parser;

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
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 定时清理没状态报告的补发信息
 */
public class NoReportLogParser extends Thread {


	private static final Logger logger = Logger.getLogger(NoReportLogParser.class);

	/**
	 * Overwritten by WorkFileFilter on every accept call, so it holds the time of the most recent
	 * file check.
	 */
	private long startTime;
	/**
	 * Files modified within this many seconds are treated as still being written; 3600 * 1000 =
	 * 3,600,000 ms fits in an int.
	 */
	private int activeSeconds = 3600;
	private static final String SUFFIX_PROCESS_FILE = ".pro";
	private static String processFile_path = SystemMessage.getString("processFile_path");
	private String type = "";
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Captures one key=value pair at a time: the key holds no '=' or tab, and the value runs up to
	 * the next tab.
	 */
	private static String parsePattern = "([^=\t]+)=([^\t]*)";
	private static Pattern pattern = Pattern.compile(parsePattern);
	private String path = "";

	/**
	 * Directories pass this filter, but processFiles keeps only plain files.
	 */
	class WorkFileFilter implements FileFilter {
		public boolean accept(File path) {
			if (path.isDirectory())
				return true;
			String filename = path.getName();
			startTime = System.currentTimeMillis();
			// Example: a file last modified 10 minutes ago gives 600,000 ms, which is <=
			// 3,600,000, so it is skipped this pass.
			if ((startTime - path.lastModified()) <= (activeSeconds * 1000)) {
				// 小于活动文件时间
				return false;
			}
			if (!filename.startsWith("arrive_fail_noreport")) {
				return false;
			}
			return true;
		}

	}


	/**
	 * type labels the log lines and names the backup subdirectory; path is the directory scanned
	 * each pass.
	 */
	public NoReportLogParser(String type, String path) {
		super();
		this.type = type;
		this.path = path;
	}

	/**
	 * 清理没状态报告的补发信息
	 */
	public void run() {

		// An exception in one pass is printed and the loop goes on; each pass is followed by a
		// one-hour sleep.
		while (true) {

			try {
				processFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(1000 * 60 * 60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}


	}

	private void processFiles() {

		logger.info(type + ",start to processFiles ");
		File dir = new File(path);
		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles(new WorkFileFilter());
		for (int index = 0; index < files.length; index++) {
			File file = files[index];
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
			// An empty file is deleted with no progress file and no backup.
			if (0 == file.length()) {
				logger.info("skip empty file(" + file.getAbsolutePath() + ")");
				try {
					file.delete();
				} catch (Exception e) {
					logger.warn("Failed to delete " + file.getAbsolutePath(), e);
				}
				return;
			}
			logger.info("processing " + file.getAbsolutePath());
			String line = null;
			// create processFile_path
			File processFile_dir = new File(processFile_path);
			if (!processFile_dir.exists()) {
				processFile_dir.mkdirs();
			}
			String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE;
			// The .pro file's length equals the number of lines already handled, so it serves as
			// the resume position.
			long beginPos = loadProcessFile(processFileName);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			// Opened in append mode so that progress from an earlier interrupted pass is kept.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));
			int processedLines = 0;
			while ((line = reader.readLine()) != null) {
				processedLines++;
				if (beginPos < processedLines) {
					if (line != null && !"".equals(line)) {
						logger.info(line);
						/**添加没状态报告的 处理对应的下发信息*/
						parserNoReportlog(line);
					}
					//write
					writer.write(1);
					// Each line past beginPos, blank or not, has just appended one character;
					// flushing at once keeps the .pro length in step with the handled lines.
					writer.flush();
				}
			}
			if (writer != null) {
				writer.close();
			}
			//删除file
			File processFile = new File(processFileName);
			// Reached only after every line was read without exception; otherwise the .pro file
			// stays and the source file is not backed up.
			FileUtils.deleteQuietly(processFile);

			//file backup
			backup(file);

		} catch (Exception ex) {
			ex.printStackTrace();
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
	 * 解析没状态报告的数据 用mdn taskid num去匹配前面的下发数据 删除sms_submit_noreport
	 */
	private void parserNoReportlog(String line) {
		// parse line
		Map record = parse(line);
		// parse upper-cases its keys, so lower-case field names in the log also match here.
		String taskid = (String) record.get("TASKID");
		String num = (String) record.get("NUM");
		String mdn = (String) record.get("MDN");
		// All three fields are required at this point, while the lookup itself would accept an
		// empty NUM.
		if (taskid == null || mdn == null || num == null) {
			return;
		}
		// 根据taskid,num,mdn取得sid
		String sid = getNoReportSubmitFromMysql(record);
		if (sid == null) {
			logger.info("mdn:" + mdn + ",taskid:" + taskid + ",num:" + num + ",has no submit!");
			return;
		}
		// delete SMS_SUBMIT_NOREPORT
		int r = deleteSubmit(sid);
		// r is the number of rows the delete removed.
		logger.info("delete sid:" + sid + ",taskid:" + taskid + ",num:" + num + ",mdn:" + mdn + ",r:" + r);

	}


	/**
	 * Returns the sid of the first matching row, or null when the record lacks TASKID or MDN or
	 * nothing matches. Query errors are rethrown unchecked and reach processFile's catch.
	 */
	public String getNoReportSubmitFromMysql(Map record) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			String taskid = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			if (taskid == null || mdn == null) {
				return null;
			}
			conn = DbUtil.getConnection();
			String sql = "select sid from SMS_SUBMIT_NOREPORT where taskid=? and mdn=? ";
			// The NUM filter and its third parameter are added under the same condition, so the
			// placeholders always match the bound values.
			if (num != null && !"".equals(num)) {
				sql += " and num=?";
			}
			ps = conn.prepareStatement(sql);
			ps.setString(1, taskid);
			ps.setString(2, mdn);
			if (num != null && !"".equals(num)) {
				ps.setString(3, num);
			}
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getString("sid");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			throw new RuntimeException(e);// 查询失败时该行留到下一轮
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return null;
	}

	/**
	 * delete sms_submit_noreport
	 */
	public int deleteSubmit(String sid) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {

			// Each call opens and closes its own connection; failures are rethrown unchecked, just
			// as in the lookup.
			conn = DbUtil.getConnection();
			String sql = "delete from SMS_SUBMIT_NOREPORT where sid=? ";
			ps = conn.prepareStatement(sql);
			ps.setString(1, sid);
			return ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			throw new RuntimeException(e);// 删除失败时该行留到下一轮
		} finally {
			try {
				if (ps != null) {
					ps.close();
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
	 * Example: "taskid=t1\tNUM= 2 \tMDN=m1" yields TASKID=t1, NUM=2, MDN=m1; values are trimmed,
	 * and a repeated key keeps its last value.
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
	 * Returns 0 when no .pro file exists yet, so a new file is read from its first line.
	 */
	private long loadProcessFile(String processFileName) {
		long fileLength = 0;
		File processFile = new File(processFileName);
		if (!processFile.exists()) {
			return 0;
		}
		fileLength = processFile.length();
		return fileLength;
	}

	/**
	 * Copies the file to backup_path/type/yyyyMMdd, or to backup_path/bufa/type/yyyyMMdd when the
	 * name contains _bufa_, and then deletes the source. Errors are only logged.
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
			File destFile = new File(backup_dir, srcFile.getName());
			if (srcName != null && srcName.contains("_bufa_")) {
				backup_dir = new File(backup_path + File.separator + "bufa" + File.separator + type, today);
				if (!backup_dir.exists()) {
					backup_dir.mkdirs();
				}
				destFile = new File(backup_dir, srcFile.getName());
			}
			FileUtils.copyFile(srcFile, destFile);
			FileUtils.deleteQuietly(srcFile);
		} catch (Exception e) {
			logger.warn("backup files error: ", e);
		}

	}


}
