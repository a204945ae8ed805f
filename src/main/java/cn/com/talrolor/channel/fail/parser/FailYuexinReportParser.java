/*
 * Runs as a background thread that, once a minute, scans a configured folder for entries whose
 * names start with yuexin_parser_fail_ and sends each line of those files to the message queue
 * under yuexin_report. A file is deleted once all its lines are sent. Progress for each file is
 * kept in a sibling .length file that gains one character per sent line, so when a send fails,
 * that file stops and the next pass resumes after the lines already sent. Files last modified more
 * than a day ago are deleted first, and only files still present afterwards are sent.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class FailYuexinReportParser extends Thread {
	private static final Logger logger = Logger
			.getLogger(FailYuexinReportParser.class);
	
	private final String parseFailPath = SystemMessage.getString("yuexin_parser_fail_path","/data/flume/fail/yuexin/");
	

	private static final long ONE_DAY_MILLIS = 24 * 3600 * 1000L;

	static class WorkFileFilter implements FileFilter {
		public boolean accept(File path) {
			if (path.isDirectory()) {
				return true;
			}
			return (path.getName().startsWith("yuexin_parser_fail_"));
		}
	}

	@Override
	public void run() {
		// Exceptions from a pass are logged and the loop goes on; an interrupt during the sleep is
		// only logged, so the thread keeps running.
		while (true) {
			try {
				processFiles();
			} catch (final Exception e) {
				logger.error("Failed to processFiles", e);
			}
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				logger.error("thread sleep exception", e);
			}
		}
	}

	private void processFiles() {
		logger.info("start to processFiles");
		final File dir = new File(parseFailPath);
		if (!dir.exists()) {
			return;
		}
		final File[] files = dir.listFiles(new WorkFileFilter());
		if (files == null) {
			return;
		}

		for (File file : files) {
			// The limit is 24*3600*1000 = 86,400,000 ms, so a file untouched for 25 hours is
			// removed here; if the delete succeeded, isFile below returns false and nothing is
			// sent.
			if (System.currentTimeMillis() - file.lastModified() > ONE_DAY_MILLIS)
				try {
					Files.deleteIfExists(Paths.get(file.getAbsolutePath()));
					logger.info("delete fail file " + file.getAbsolutePath());
				} catch (IOException e1) {
					logger.error("delete length file error:" + e1.getMessage(), e1);
				}
			if (file.isFile()) {
				doSaveDatabaseRecord(file);
			}
		}
		logger.info("stop to processFiles ");
	}

	private void doSaveDatabaseRecord(File file) {
		File recordLengthFile = new File(file.getAbsolutePath() + ".length");
		long length = 0;
		if (recordLengthFile.exists()) {
			length = recordLengthFile.length();
		}

		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			logger.info("start to doSaveDatabaseRecord "+file.getAbsolutePath());
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					reader.readLine();
				}
			}
			String fan_line = null;
			BufferedWriter writer = null;
			try {
				// Append mode keeps the counts from earlier passes; closing it in finally flushes
				// the marks before the next pass reads the file size.
				writer = new BufferedWriter(new FileWriter(recordLengthFile, true));
				while ((fan_line = reader.readLine()) != null) {
		            // 发送到mq中
		    		try {
		    			boolean send = MQFactory.getInstance().send(fan_line, "yuexin_report", "yuexin_report");
		    			if (send) {
		    				logger.info("yue xin send mq success:"+fan_line);
		    			}else {
		    				logger.error("yue xin send mq fail:"+fan_line);
		    				return;// 未发出的行留到下一轮
		    			}
		    		}catch (Exception e2) {
		    			logger.error("send mq exception:"+fan_line,e2);
		    			return;
					}
					// The mark is written only after send returned true, so a line whose send
					// failed or threw is not counted and is sent again on the next pass.
					writer.write(1);
				}
				logger.info("stop to doSaveDatabaseRecord "+file.getAbsolutePath());
			} catch (Exception e) {
				logger.error("write length file exception"+file.getAbsolutePath(), e);
				return;
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						logger.error("close length file error:" + e.getMessage(), e);
					}
				}
			}
			// This point is reached only when every remaining line was sent, since a failure
			// returns above; the progress file is removed first, then the data file.
			try {
				Files.deleteIfExists(Paths.get(file.getAbsolutePath() + ".length"));
			} catch (IOException e) {
				logger.error("delete length file error:" + e.getMessage(), e);
			}
			try {
				Files.deleteIfExists(Paths.get(file.getAbsolutePath()));
			} catch (IOException e) {
				logger.error("delete symbol file error:" + e.getMessage(), e);
			}
		} catch (Exception e) {
			logger.error("Failed to save database record for "
					+ file.getAbsolutePath(), e);
		}
	}
	 
}
