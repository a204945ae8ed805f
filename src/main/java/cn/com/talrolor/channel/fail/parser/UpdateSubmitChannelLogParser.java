/*
 * Replays failed submit-update log lines into a message queue, but only inside a configured daily
 * time window. The run loop wakes every minute and asks validSendTime whether now is inside
 * process_time_b..process_time_e. If it is, processFiles picks idle up_submit_ files from
 * fail_path/update_submit_channel, runs one FlexibleWorker thread per file in latch-gated groups,
 * and then deletes files left behind. Each worker's processFile sends lines through MQFactory over
 * a Redis pipeline. It also writes a side .pro progress file under processFile_path with one byte
 * per handled line, so an interrupted file resumes where it stopped on a later pass.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.ListSubTUtil;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisDataException;

public class UpdateSubmitChannelLogParser extends Thread {

	private static final Logger logger = Logger.getLogger(UpdateSubmitChannelLogParser.class);

	/**
	 * Overwritten with the current time by every WorkFileFilter.accept call for each file it
	 * checks; only accept reads it.
	 */
	private long startTime;

	/**
	 * Files modified within this many seconds count as still being written and are skipped; 300 *
	 * 1000 gives the 300000 ms window used in accept.
	 */
	private int activeSeconds = 300;

	private static final String SUFFIX_PROCESS_FILE = ".pro";

	private static String processFile_path = SystemMessage.getString("processFile_path");

	/**
	 * Matches tab-separated key=value pairs: a key is a run without '=' or tab, and a value is a
	 * run without tab, so an empty value is allowed.
	 */
	private static String parsePattern = "([^=\t]+)=([^\t]*)";

	private static Pattern pattern = Pattern.compile(parsePattern);

	private static String fail_path = SystemMessage.getString("fail_path", "/data/flume/fail");
	/**
	 * Passed to ListSubTUtil.subList to group the files; processFiles overwrites it with 2 when
	 * mq_type is redis, and that change lasts for the life of the process.
	 */
	public static int thread_size = SystemMessage.getInteger("thread_size", 20);
	/**
	 * Daily window in HH:mm:ss; with the defaults the end is earlier than the start, so the window
	 * runs from 20:00 across midnight to 07:00.
	 */
	public static String process_time_b = SystemMessage.getString("process_time_b", "20:00:00");
	public static String process_time_e = SystemMessage.getString("process_time_e", "07:00:00");
	public static String mq_type = SystemMessage.getString("mq_type");

	/**
	 * 定义过滤
	 */
	class WorkFileFilter implements FileFilter {
		/**
		 * Directories pass this filter, and processFiles drops them afterwards by keeping only
		 * isFile entries. A file passes only when it is older than activeSeconds and its name
		 * starts with up_submit_.
		 */
		public boolean accept(File path) {

			if (path.isDirectory()) {
				return true;
			}
			String filename = path.getName();

			startTime = System.currentTimeMillis();
			// 5分钟未更新的文件
			if (startTime - path.lastModified() <= activeSeconds * 1000) {
				return false;
			}
			if (!filename.startsWith("up_submit_")) {
				return false;
			}

			return true;
		}
	}

	public void run() {

		while (true) {

			try {
				// 只在设定的时间段内处理
				String sendTimeResult = validSendTime(process_time_b, process_time_e);
				// validSendTime returns "1" only when now is outside the window; null, which
				// includes an unparsable time, lets processing go ahead.
				if (!"1".equals(sendTimeResult)) {
					processFiles();
				}

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			try {
				// Sleeps one minute after every pass, whether the pass ran, was skipped or threw,
				// so a failing pass is retried each minute.
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 解析文件
	 */
	private void processFiles() {

		logger.info("start to processFiles ");
		String type = "update_submit_channel";
		// Only the update_submit_channel subfolder of fail_path is scanned; if it does not exist
		// the pass does nothing.
		File dir = new File(fail_path + "/" + type);

		if (!dir.exists()) {
			return;
		}

		File[] submit_files = dir.listFiles(new WorkFileFilter());

		List<File> list = new ArrayList<File>();
		for (int i = 0; i < submit_files.length; i++) {
			File file = submit_files[i];
			if (file.isFile()) {

				list.add(file);
			}
		}

		if ("redis".equals(mq_type)) {
			thread_size = 2;// 只需要2个线程
		}

		// Groups run one after another. All files in a group start at once, one thread each, and
		// the latch holds this thread until every worker in that group has counted down, including
		// workers that failed or are still waiting on the queue-length check.
		List<List<File>> alllist = ListSubTUtil.subList(list, thread_size);

		for (int i = 0; i < alllist.size(); i++) {

			List<File> sublist = alllist.get(i);

			CountDownLatch cdl = new CountDownLatch(sublist.size());
			for (int j = 0; j < sublist.size(); j++) {
				File file = sublist.get(j);
				FlexibleWorker work = new FlexibleWorker(file, cdl);
				work.start();
			}

			try {
				cdl.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// 删除已处理的文件
		for (int i = 0; i < submit_files.length; i++) {
			File file = submit_files[i];
			// A file whose .pro progress file still exists stopped partway, for example on a
			// failed send, and is kept so the next pass resumes it; files still present without a
			// progress file are removed.
			if (file.exists() && file.isFile() && !new File(processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE).exists()) {// 处理中断的文件留着续处理
				FileUtils.deleteQuietly(file);
			}
		}

		logger.info("stop to processFiles ");
	}

	private void processFile(File file) throws IOException {

		BufferedReader reader = null;
		BufferedWriter writer = null;

		Jedis jedis = null;
		Pipeline pipeline = null;

		try {
			// skip empty file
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

			File processFile_dir = new File(processFile_path);
			if (!processFile_dir.exists()) {
				processFile_dir.mkdirs();
			}

			// read process file
			String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE;
			long beginPos = loadProcessFile(processFileName);

			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			// Append mode creates the progress file right away, so from here on processFiles keeps
			// this file for resumption even if no line gets written.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));

			int processedLines = 0;
			String line = null;

			jedis = JedisUtil.getJedis(0);
			pipeline = jedis.pipelined();

			int num = 0;
			while ((line = reader.readLine()) != null) {
				processedLines++;
				// 进度文件每处理一行记一个字节，跳过已处理的行
				if (beginPos < processedLines) {

					if (line != null && !"".equals(line)) {

						num++;// 按照批次提交
						// The pipeline is synced before every 1000th non-blank line is sent, so
						// queued commands go out in batches; whatever remains is synced in the
						// finally block.
						if (num % 1000 == 0) {
							pipeline.sync();
						}
						boolean send_result = MQFactory.getInstance().send(line, "update_submit", "update_submit", pipeline);
						
						logger.info("send_result:"+send_result+",topic:update_submit"+","+line);
						if (!send_result) {// 未发出的行留到下一轮
							return;
						}

					}
					// Writes the character with code 1 and flushes after each handled line so the
					// count survives a crash; blank lines are counted too, which keeps the byte
					// count equal to the line number.
					writer.write(1);
					writer.flush();
				}

			}

			if (writer != null) {
				writer.close();
			}

			File processFile = new File(processFileName);
			FileUtils.deleteQuietly(processFile);
			FileUtils.deleteQuietly(file);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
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

			// 统一关闭
			if (pipeline != null) {
				try {
					pipeline.sync();
					pipeline.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 关闭jedis连接
			if (jedis != null) {
				jedis.close();
			}
		}

	}

	/**
	 * 解析上传提交数据，拆分为 key value形式
	 */
	public static Properties parse(String line) {
		// Example: "spid=100\tdesc=DELIVRD" gives SPID=100 and DESC=DELIVRD; keys are trimmed and
		// upper-cased, so a repeated key keeps its last value.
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
	 * Returns the progress file's length in bytes, or 0 when it does not exist; processFile treats
	 * this as the number of lines to skip.
	 */
	private long loadProcessFile(String processFileName) {

		long i = 0L;

		File processFile = new File(processFileName);
		if (!processFile.exists()) {
			return 0l;
		}

		i = processFile.length();

		return i;
	}

	/**
	 * Handles one file and counts down its group's latch in finally, so processFiles can move on
	 * to the next group even when processing throws.
	 */
	private class FlexibleWorker extends Thread {

		private File file = null;
		private CountDownLatch cdl;

		public FlexibleWorker(File file, CountDownLatch cdl) {
			this.file = file;
			this.cdl = cdl;
		}

		public void run() {

			try {

				processFile(file);
				
				// 队列消息数量限制
				if ("redis".equals(mq_type)) {
					// With a Redis queue the worker keeps its latch slot, polling every 5 s, until
					// the update_submit list drops below 100000 entries; this holds back the next
					// group while the consumer catches up.
					Long len = JedisUtil.llen(0, "update_submit");

					while (len >= 100000) {
						try {
							Thread.sleep(5 * 1000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						len = JedisUtil.llen(0, "update_submit");
					}
				}

			} catch (Exception e) {
				logger.info(e.getMessage(), e);
				// These two Redis error messages, and any JedisDataException with a message, make
				// the worker wait 60 s before releasing the latch, which delays its group; other
				// errors release it at once.
				if (e.getMessage() != null && e.getMessage().contains("NOREAD You can't read against a non-read redis")) {
					try {
						Thread.sleep(60 * 1000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else if (e.getMessage() != null && e.getMessage().contains("ERR handle response, backend conn reset")) {
					try {
						Thread.sleep(60 * 1000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else if (e.getMessage() != null && e instanceof JedisDataException) {
					try {
						Thread.sleep(60 * 1000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}

			} finally {
				this.cdl.countDown();
			}
		}
	}
	/**
	 * 字符串转换date类型比较，是否在发送时间段
	 */
	public static String validSendTime(String beginSendTime, String endSendTime) {
		// Maps both HH:mm:ss times onto today's date and compares them with now. When begin <= end
		// the window is one span; otherwise it wraps midnight. Example with 20:00:00 and 07:00:00:
		// at 23:00 now >= begin and at 06:00 now <= end, so both return null; at 12:00 neither
		// holds and "1" is returned.
		try {
			Date nowdate = new Date();// 当前时间
			long nlongtime = nowdate.getTime();
			Date beginDate = DateUtils.parseDate(beginSendTime, new String[] { "HH:mm:ss" });// 开始时间
			Date endDate = DateUtils.parseDate(endSendTime, new String[] { "HH:mm:ss" });// 结束时间
			// 把当前年月日加到beginDate
			Calendar calendarBegin = Calendar.getInstance();
			calendarBegin.setTime(beginDate);
			int hour = calendarBegin.get(Calendar.HOUR_OF_DAY);
			int minite = calendarBegin.get(Calendar.MINUTE);
			int second = calendarBegin.get(Calendar.SECOND);
			// Keeps only the parsed hour, minute and second and moves them onto today's date,
			// because parsing with HH:mm:ss alone yields a date on the epoch day.
			calendarBegin.setTime(nowdate);
			calendarBegin.set(Calendar.HOUR_OF_DAY, hour);
			calendarBegin.set(Calendar.MINUTE, minite);
			calendarBegin.set(Calendar.SECOND, second);
			Date bDate = calendarBegin.getTime();
			// 把当前年月日加到endDate
			Calendar calendarEnd = Calendar.getInstance();
			calendarEnd.setTime(endDate);
			int hourEnd = calendarEnd.get(Calendar.HOUR_OF_DAY);
			int miniteEnd = calendarEnd.get(Calendar.MINUTE);
			int secondEnd = calendarEnd.get(Calendar.SECOND);
			calendarEnd.setTime(nowdate);
			calendarEnd.set(Calendar.HOUR_OF_DAY, hourEnd);
			calendarEnd.set(Calendar.MINUTE, miniteEnd);
			calendarEnd.set(Calendar.SECOND, secondEnd);
			Date eDate = calendarEnd.getTime();

			long blongtime = bDate.getTime();
			long elongtime = eDate.getTime();
			if (blongtime <= elongtime) {
				// 开始结束时间在同一天
				if (nlongtime >= blongtime && nlongtime <= elongtime) {
					return null;
				} else {
					return "1";
				}

			} else {
				// 结束时间为明天
				if (nlongtime >= blongtime || nlongtime <= elongtime) {
					return null;
				} else {
					return "1";
				}
			}
		} catch (ParseException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

}
