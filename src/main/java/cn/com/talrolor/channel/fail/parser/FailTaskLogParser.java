/*
 * Runs as a polling thread that, once a minute, sends each line of settled task files in one
 * folder to MQ and then moves each finished file to a dated backup folder. The file filter skips
 * files changed within the last 60 seconds, so a file still being written waits for a later pass.
 * processFile records progress in a side file, one character per line read. A file interrupted by
 * an error or restart therefore resumes after the last recorded line instead of resending from the
 * top.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.mq.MQFactory;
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
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 只解析最后写入超过60秒的task文件，按行把内容发送到MQ
 */
public class FailTaskLogParser extends Thread {

	private final Logger logger = Logger.getLogger(FailTaskLogParser.class);
	
	private long startTime;
	/**
	 * Quiet period, in seconds, that must pass after a file's last modification before the file is
	 * read.
	 */
	private int activeSeconds = 60;
	private static final String SUFFIX_PROCESS_FILE = ".pro";
	/**
	 * Folder holding the .pro progress files, one per input file name.
	 */
	private static String processFile_path = SystemMessage
			.getString("processFile_path");
	private String type = "";
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	/**
	 * When configured as "1", each sent line carries bufa=1.
	 */
	private static String bufa_flag = SystemMessage.getString("bufa");
	private String path = "";
	private static String send_topic = SystemMessage.getString("send_topic");
	private static String send_tag = SystemMessage.getString("send_tag");

	
	class WorkFileFilter implements FileFilter {
		public boolean accept(File path) {
			if (path.isDirectory()) {
				return true;
			}
			String filename = path.getName();
			startTime = System.currentTimeMillis();
			// startTime is refreshed for each file checked; for example, a file last written 45
			// seconds ago fails the 60-second test and waits for a later pass.
			if (startTime - path.lastModified() <= activeSeconds*1000) {
				return false;
			}
			
			if (!(filename.startsWith("task_")
					|| filename.startsWith("reject_fail")
					|| filename.startsWith("crontab_fail")
					|| filename.startsWith("api_crontab_fail") || filename
					.startsWith("api_audit_fail"))) {
				return false;
			}

			return true;
		}
	}
	
	/**
	 * type picks the MQ topic and the backup subfolder; path is the folder scanned.
	 */
	public FailTaskLogParser(String type,String path){
		this.type = type;
		this.path = path;
	}

	/**
	 * Never returns: an exception in one pass is printed, and the loop still sleeps 60 seconds and
	 * tries again.
	 */
	public void run() {
		while (true) {
			try {
				processFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(60*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void processFiles() {
		logger.info("start to processFiles ");

		File dir = new File(path);

		if (!dir.exists()) {
			return;
		}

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
				// 空文件删除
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

			String processFileName = processFile_path + File.separator
					+ file.getName() + SUFFIX_PROCESS_FILE;

			long beginPos = loadProcessFile(processFileName);

			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			// Opened in append mode so that marks from an earlier interrupted pass are kept.
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(processFileName, true)));
			String line = null;
			int processedLines = 0;

			while ((line = reader.readLine()) != null) {
				processedLines++;

				if (beginPos >= processedLines) {
					continue;
				}
				logger.info(line);
				// Blank lines are not sent but still get a mark below, which keeps the mark count
				// equal to the line count.
				if (line != null && !"".equals(line)) {
					String new_line = line;
					if ("1".equals(bufa_flag) && !line.contains("bufa=1")) {
						new_line = line + "\t" + "bufa=1";
					}

					// api_report lines go to the configured send_topic and send_tag; every other
					// type uses its own name as the topic, with the tag task.
					if ("api_report".equals(type)) {
						logger.info("api_report start");
						MQFactory.getInstance().send(new_line, send_topic, send_tag);
					}else {
						MQFactory.getInstance().send(new_line, type, "task");	
					}
				}
				
				// 每处理一行记录一个字符，文件长度即已处理行数
				writer.write(1);
				// Flushing after each mark keeps the count on disk in step with the sends. If a
				// send throws, no mark is written for that line, the loop stops, and the next pass
				// resends from that line.
				writer.flush();
			}
			
			if(writer!=null){
				writer.close();
			}
			reader.close();// 备份前关闭源文件
			
			File processFile = new File(processFileName);
			FileUtils.deleteQuietly(processFile);
			backup(file);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if(writer!=null){
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读取处理记录的位置
	 */
	private long loadProcessFile(String processFileName) {

		long length = 0;

		File processFile = new File(processFileName);

		if (!processFile.exists()) {
			return 0;
		}

		length = processFile.length();

		return length;
	}
	
	/**
	 * Copies to backup_path/type/yyyyMMdd, or to the bufa subtree for names containing _bufa_,
	 * then deletes the source only if the copy returned; errors are logged and the source is kept.
	 */
	public void backup(File srcFile){
		try {
			String  backup_path = SystemMessage.getString("backup_path");
			String today = sdf.format(new Date());
			File backup_dir =new File(backup_path+File.separator+type,today);
			if(!backup_dir.exists()){
				backup_dir.mkdirs();
			}
			
			String srcName = srcFile.getName();
			File destFile = new File(backup_dir,srcFile.getName());
			if(srcName!=null&&srcName.contains("_bufa_")){
				backup_dir =new File(backup_path+File.separator+"bufa"+File.separator+type,today);
				if(!backup_dir.exists()){
					backup_dir.mkdirs();
				}
				destFile = new File(backup_dir,srcFile.getName());
			}
			
			FileUtils.copyFile(srcFile, destFile);
			//文件复制完毕删掉源文件
			FileUtils.deleteQuietly(srcFile);
		} catch (Exception e) {
			logger.warn("backup files error: ",e);
		}
	
	}

}
