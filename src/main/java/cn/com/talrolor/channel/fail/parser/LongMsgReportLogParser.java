/*
 * Runs as an endless background thread that every minute scans one directory for long-message
 * failure logs and forwards some of their lines to message queues. Each line is parsed, and the
 * part count it claims (SIZES) is compared with the count held in Redis for the same task, number
 * and channel. If Redis shows fewer parts and SMS_ARRIVE has no matching receipt, the line is sent
 * to "platform_arrive", and also to "api_arrive" when the conditions for that are met. Progress is
 * kept in a side file with one byte per handled line, so a restart resumes where it stopped.
 * Finished logs are copied to a dated backup folder and removed.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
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
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class LongMsgReportLogParser extends Thread {
	private final Logger logger = Logger.getLogger(LongMsgReportLogParser.class);
	/**
	 * Written by the filter on every file it checks, so it holds the time of the most recent
	 * check.
	 */
	private long startTime;
	// 记录多长时间都没有更新修改时间的文件被处理
	private int activeSeconds = SystemMessage.getInteger("LongMsgReportLogParser_activeSeconds", 2 * 60 * 60);

	// 处理文件后缀
	private static final String SUFFIX_PROCESS_FILE = ".pro";
	private static String processFile_path = SystemMessage.getString("processFile_path");
	private String type = "longmsg_report";
	private String path = "";
	//一般redis保存端子长短信信息
	public static int REDIS_MSGID_DATABASE_NUM_ = 5;
	//再提交redis保存端子及长短信信息
	public static int REDIS_AGAIN_DATABASE_NUM_ = 7;
	private static FastDateFormat daysdf = FastDateFormat.getInstance("yyyyMMdd");

	/**
	 * Directories pass this filter, but processFiles only hands regular files on to processFile.
	 */
	class WorkFileFilter implements FileFilter {
		@Override
		public boolean accept(File path) {
			if (path.isDirectory())
				return true;
			String filename = path.getName();
			// 修改不够时间不归档处理
			startTime = System.currentTimeMillis();
			// With 7200 seconds, a file changed within the last 7,200,000 ms is skipped, because
			// it may still be being written.
			if (startTime - path.lastModified() <= activeSeconds * 1000)
				return false;
			if (!filename.startsWith("longmsg_fail_")) {
				return false;
			}
			return true;
		}
	}

	public LongMsgReportLogParser(String path, String type) {
		this.path = path;
		this.type = type;
		// The resubmit type waits 1800 seconds instead of 7200.
		if ("again_send_longmsg".equals(type)) {
			//再提交类型使用较短的等待时间
			activeSeconds = 30 * 60;
		}
	}

	@Override
	public void run() {
		// The loop never ends; errors from a pass are printed and the next pass runs after the
		// sleep.
		while (true) {
			try {
				processFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 处理日志文件
	 */
	private void processFiles() {
		logger.info("start to processFiles ");
		File dir = new File(path);
		if (!dir.exists())
			return;
		File[] files = dir.listFiles(new WorkFileFilter());
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile()) {
				processFile(file);
			}
		}
		logger.info("stop to processFiles ");
	}

	private void processFile(File file) {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			if (0 == file.length()) {
				logger.info("skip empty file(" + file.getAbsolutePath() + ")");
				try {
					file.delete();
				} catch (Exception e) {
					logger.warn("Failed to delete " + file.getAbsolutePath(), e);
				}
				return;
			}
			logger.info(type + ",processing " + file.getAbsolutePath());

			File processFile_dir = new File(processFile_path);
			if (!processFile_dir.exists()) {
				processFile_dir.mkdirs();
			}

			String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE;
			// The progress file's length is the number of lines already handled in earlier runs.
			long beginPos = loadProcessFile(processFileName);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));
			int processedLines = 0;

			String line = null;
			while ((line = reader.readLine()) != null) {
				processedLines++;
				// 处理文件中每个字符代表一行已处理，跳过这些行
				if (beginPos < processedLines) {
					logger.info(line);
					try {
						if (line != null && !"".equals(line)) {
							Map record = FailChannelLogParser.parse(line);
							String channelId = (String) record.get("CHANNELID");
							String mdn = (String) record.get("MDN");
							String taskId = (String) record.get("TASKID");
							String num = (String) record.get("NUM");
							String sizes = (String) record.get("SIZES");

							if (channelId != null && taskId != null && mdn != null && num != null) {
								String msgKey = "rl_" + taskId + "_" + mdn + "_" + channelId;
								// 判断在redis中是否有此端子记录
								int dbnum = REDIS_MSGID_DATABASE_NUM_;
								if ("again_send_longmsg".equals(type)) {
									dbnum = REDIS_AGAIN_DATABASE_NUM_;
								}
								String partCount = JedisUtil.get(dbnum, msgKey);
								logger.info(msgKey + ",len:" + partCount + ",size:" + sizes);
								// A missing Redis count is treated as zero parts received.
								if (partCount == null || "".equals(partCount)) {
									partCount = "0";
								}
								// SIZES "3" with Redis "2" goes on to the database check, while a
								// Redis count of "3" falls to the else branch. A non-numeric value
								// throws here; the catch below logs it, and the line is still
								// marked as done.
								if (sizes != null && partCount != null && !sizes.equals(partCount) &&
										Integer.valueOf(sizes) > Integer.valueOf(partCount)) {
									boolean arrived = getArriveFromMysql(record);
									//判断数据库是否有回执记录，没有再提交
									if (!arrived) {
										// Only non-resubmit logs whose source is api, mmsapi or
										// cmpp are also sent to the API queue.
										if (!("again_send_longmsg".equals(type))) {
											//判断api的失败日志后才发送回执
											String source = (String) record.get("SOURCE");
											if ("api".equals(source) || "mmsapi".equals(source) || "cmpp".equals(source)) {
												boolean send_result = MQFactory.getInstance().send(line, "api_arrive", "arrive");
												logger.info("--------result:" + send_result + ",api_arrive:" + line);
											}
										}
										//将当前回执发送给platform
										boolean send_result = MQFactory.getInstance().send(line, "platform_arrive", "arrive");
										logger.info("--------result:" + send_result + ",platform_arrive:" + line);
									}
								} else {
									logger.info("--------again_send_indb:" + line);
								}
							}
						}
					} catch (Exception e) {
						logger.error(line + "_" + e.getMessage(), e);
					}

					// One marker byte per line, written even when handling failed, so the line is
					// not retried. Flushing right away keeps the progress file accurate if the
					// process stops.
					writer.write(1);
					writer.flush();
				}
			}
			if (null != writer)
				writer.close();
			File processFile = new File(processFileName);
			backup(file);
			// backup removes the source only after a successful copy; otherwise the progress file
			// is kept, so the next pass skips lines already handled.
			if (!file.exists()) {// 备份成功后才删除进度文件
				FileUtils.deleteQuietly(processFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != reader)
					reader.close();
				if (null != writer)
					writer.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

	}

	/**
	 * 从db中获取回执信息
	 *
	 * @param record 日志记录
	 * @return 是否已有回执记录
	 */
	public boolean getArriveFromMysql(Map record) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			// When mdn or taskId is null, no query runs and the method returns false.
			if (mdn != null && taskId != null) {
				conn = DbUtil.getConnection();
				String selectSql = "select id from SMS_ARRIVE where taskid=? and mdn=? and num=? and create_time>str_to_date(?,'%Y%m%d') limit 1";
				selectStatement = conn.prepareStatement(selectSql);
				selectStatement.setString(1, taskId);
				selectStatement.setString(2, mdn);
				selectStatement.setString(3, num);

				// The first six characters of taskId are read as yyMMdd and given the prefix "20",
				// which limits the search to receipts created after that day.
				String day = "20" + taskId.substring(0, 6);
				selectStatement.setString(4, day);
				ResultSet rs = selectStatement.executeQuery();
				// True as soon as any matching receipt row exists.
				return rs.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if (null != selectStatement) {
					selectStatement.close();
				}
				if (null != conn) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		// Query errors also land here, so a failed lookup counts as "no receipt" and the line is
		// sent.
		return false;
	}


	/**
	 * 读取处理文件
	 *
	 * @param processFileName 文件名
	 * @return 文件大小
	 */
	private long loadProcessFile(String processFileName) {
		long length = 0;
		File processFile = new File(processFileName);
		if (!processFile.exists())
			return 0;
		// Each handled line adds one byte, so the length equals the count of handled lines.
		length = processFile.length();
		return length;
	}

	public void backup(File srcFile) {
		try {
			String backup_path = SystemMessage.getString("backup_path");
			String today = daysdf.format(new Date());
			// The target is backup_path/type/yyyyMMdd, using today's date.
			File backup_dir = new File(backup_path + File.separator + type, today);
			if (!backup_dir.exists()) {
				backup_dir.mkdirs();
			}
			String srcName = srcFile.getName();
			File destFile = new File(backup_dir, srcFile.getName());
			// Names containing "_bufa_" go instead under backup_path/bufa/type/yyyyMMdd.
			if (srcName != null && srcName.contains("_bufa_")) {
				backup_dir = new File(backup_path + File.separator + "bufa" + File.separator + type, today);
				if (!backup_dir.exists()) {
					backup_dir.mkdirs();
				}
				destFile = new File(backup_dir, srcFile.getName());
			}
			FileUtils.copyFile(srcFile, destFile);
			// The source is deleted only when copyFile has not thrown; a failed copy leaves the
			// file in place.
			FileUtils.deleteQuietly(srcFile);
		} catch (Exception e) {
			logger.warn("backup files error: ", e);
		}

	}

}
