/*
 * Polls a directory of long-message report logs once a minute and routes each record to a message
 * queue, a Redis list or a holding file. run calls processFiles, which picks files named with the
 * long_fail_ prefix that have not been modified for over a minute. processFile reads each picked
 * file line by line, resuming from a per-file progress file whose length counts the lines already
 * handled, and decides each record by its age and two Redis keys. When a file is done, its
 * progress file is deleted and backup moves the log into a dated folder. Undecided records go to
 * longWriter, which is given the same default directory Main passes in and the prefix the filter
 * accepts, so they can be read again on a later pass.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.util.FileIntervalWriter;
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
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class LongSmsReportLogParser extends Thread {

	 private final Logger logger = Logger.getLogger(LongSmsReportLogParser.class);
	 private long startTime; 
	 /**
	  * Idle window in seconds: a file modified within this many seconds of the scan is left for a
	  * later pass.
	  */
	 private int activeSeconds = 60;
	 private static final String SUFFIX_PROCESS_FILE = ".pro";
	 /**
	  * Folder holding one .pro progress file for each log being read.
	  */
	 private static String processFile_path=SystemMessage.getString("processFile_path");
	 private String type="long_sms_charging"; 
	 private String path = "";
	 private static String long_sms_fail_path=SystemMessage.getString("long_sms_fail_path", "/data/flume/fail/long_sms_fail");
	 private FileIntervalWriter longWriter = new FileIntervalWriter(long_sms_fail_path, "long_fail_");
	 /**
	  * Age limit in seconds, by default 8*60*60 = 28800. A record whose send time is at least this
	  * old is forwarded without any Redis check.
	  */
	 private static Integer long_sms_time=SystemMessage.getInteger("long_sms_time", 8*60*60);
	 private static FastDateFormat daysdf = FastDateFormat.getInstance("yyyyMMdd"); 

	/**
	 * expired file filter
	 */
	class WorkFileFilter implements FileFilter {
		/**
		 * Also sets the shared startTime field on every call. For example, with activeSeconds 60,
		 * a file modified 45 s ago gives 45000 <= 60000 and is rejected, while one modified 90 s
		 * ago passes on to the name check.
		 */
		public boolean accept(File path) {

			// 文件夹不过滤
			if (path.isDirectory()) {
				return true;
			}

			String filename = path.getName();

			startTime = System.currentTimeMillis();

			// 一段时间未访问，则进行处理
			if ((startTime - path.lastModified()) <= (activeSeconds * 1000)) {
				return false;
			}
			// 处理文件加过滤
			if (!filename.startsWith("long_fail_")) {
				return false;
			}
			return true;
		}
	}
	
	public LongSmsReportLogParser(String path,String type){
		this.path=path;
		this.type = type;
	}
	
	public void run() {
		 
		while (true) {
			try {
				processFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(1000*60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	private void processFiles() {
		logger.info("start to processFiles ");
		File dir = new File(this.path);
		if (!dir.exists()) {
			return;
		}

		// 获取待处理文件列表
		File[] files = dir.listFiles(new WorkFileFilter());

		// Only regular files are handled, so directories accepted by the filter are not descended
		// into.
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
			// A zero-length log is deleted outright, with no progress file and no backup.
			if (0 == file.length()) {
				logger.info("skip empty file(" + file.getAbsolutePath() + ")");
				//处理包含空格的空文件
				try {
					file.delete();
				} catch (Exception e) {
					logger.warn("Failed to delete " + file.getAbsolutePath(), e);
				}
				return;
			}
			logger.info(type+",processing " + file.getAbsolutePath()); 
			//记录处理处理
			File processFile_dir = new File(processFile_path);
			if(!processFile_dir.exists()){
				processFile_dir.mkdirs();
			}
			//处理文件.pro
			String processFileName = processFile_path+File.separator+file.getName()+SUFFIX_PROCESS_FILE;
			//处理记录
			long beginPos = loadProcessFile(processFileName);
			reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(file)));			
			// Opened in append mode, so marks left by an interrupted run are kept and extended.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName,true)));
			int processedLines = 0;
			String line = null;
			while ((line = reader.readLine()) != null) {
				processedLines++;
				//跳过已处理的行数
				if(beginPos>=processedLines) continue;
				logger.info(line);
				if(line==null||"".equals(line)){
					//缓存更新处理进度
					writer.write(1);
					writer.flush();	
					continue;
				}
				//report对象完成转发处理
				try {
					Map<String, String> record = (Map)FailChannelLogParser.parse(line);
					String channelId = record.get("CHANNELID");
					String mdn = record.get("MDN");
					String taskId = record.get("TASKID");
					String num = record.get("NUM");
					String sizes=record.get("SIZES");
					// SIZES is not checked, so a missing size becomes the text "null" in both keys
					// below.
					if (channelId==null||taskId==null||mdn==null||num==null) {
						//缓存更新处理进度
						writer.write(1);
						writer.flush();
						continue;
					}
					// SENDTIME is in milliseconds and is cut to seconds. A missing or non-numeric
					// value throws, is logged by the catch below, and the line still counts as
					// handled.
					Long sendTime=Long.valueOf(record.get("SENDTIME"))/1000l;
					Long arrive_time=System.currentTimeMillis()/1000l;
					// Example: sent at 1000000 s and read at 1030000 s gives 30000, which is at
					// least the default 28800, so the raw line is forwarded.
					Long time=arrive_time-sendTime;
				
					String longSmsKey="long_sms_"+taskId+"_"+mdn+"_"+channelId+"_"+sizes;
					String longSmsSuccessKey="long_sms_succ_"+taskId+"_"+mdn+"_"+channelId+"_"+sizes;

					//超过了时限，直接发送
					if(time>=long_sms_time){
						boolean send_result = MQFactory.getInstance().send(line,"sms_report_yx","sms_report");
						logger.info("--------result:"+send_result+",sms_report_yx:"+line);
					}else{
						//在时限内
						//如果缓存里的成功，那么直接给点数
						if(JedisUtil.exists(longSmsSuccessKey)){
							//先更新为成功
							record.put("RESULT", "0");
							record.put("DESC", "DELIVRD");
							String msg = this.toMsg(record);
							JedisUtil.lpush("long_sms_fail", msg);
							boolean send_result = MQFactory.getInstance().send(msg,"sms_report_yx","sms_report");
							logger.info("--------result:"+send_result+",sms_report_yx:"+msg);
						}else{
							//没有找到成功的记录，写到本地，等待下一次处理
							String n=JedisUtil.get(longSmsKey);
							// The raw line is forwarded only when the stored value equals this
							// record's SIZES. Otherwise it goes to the holding file for a later
							// pass.
							if(n != null && n.equals(sizes)){
								//说明该缓存中有数据，说明实效性很近，直接发送
								boolean send_result = MQFactory.getInstance().send(line,"sms_report_yx","sms_report");
								logger.info("--------result:"+send_result+",sms_report_yx:"+line);
							}else{
								longWriter.writeRecord(line);
								logger.info("write:long_sms,"+line);
							}						
						}					
					}				
				} catch (Exception e) {
					logger.error(line + "_" + e.getMessage(), e);
				}
				//缓存更新处理进度
				writer.write(1);
				writer.flush();				
			}
			if(writer!=null){
				writer.close();
			}
			//文件处理完毕：删除文件及处理记录
			File processFile = new File(processFileName);
			FileUtils.deleteQuietly(processFile);
			//备份
			backup(file);
		} catch (Exception e) {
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
	 * load process record
	 * @param processFileName
	 * @return
	 */
	private long loadProcessFile(String processFileName){
		//初始行数
		long i = 0;
		File processFile = new File(processFileName);
		if(!processFile.exists()){
			//初始行数
			return 0;
		}
		// The file length is taken as the number of lines already handled.
		i = processFile.length();		
		return i;
	}
	/**
	 * 对象处理方法
	 * @param obj
	 * @return
	 */
	public String toMsg(Map obj){
		// Joins entries as key=value separated by tabs, in the map's iteration order. For example,
		// {A=1, B=2} gives "A=1\tB=2\t", which the trim below turns into "A=1\tB=2".
		StringBuilder msg=new StringBuilder();
		 for (Object key : obj.keySet()) {
			 msg.append(key+"="+obj.get(key)+"\t");
		 }
		 String sMsg=msg.toString();
		 // The map built in processFile holds at least the four checked keys, so there is always a
		 // trailing tab to cut.
		 sMsg=sMsg.substring(0, sMsg.length()-1);
		return sMsg;
	}
	//备份文件
	public void backup(File srcFile){
		try {
			String backup_path = SystemMessage.getString("backup_path");
			String today = daysdf.format(new Date());
			// The default target is backup_path/type/yyyyMMdd, using today's date.
			File backup_dir = new File(backup_path + File.separator + type,today);
			if(!backup_dir.exists()){
				backup_dir.mkdirs();
			}
			String srcName = srcFile.getName();
			File destFile = new File(backup_dir,srcFile.getName());
			// Names containing "_bufa_" go to backup_path/bufa/type/yyyyMMdd instead.
			if(srcName!=null && srcName.contains("_bufa_")){
				backup_dir = new File(backup_path + File.separator + "bufa" + File.separator + type,today);
				if(!backup_dir.exists()){
					backup_dir.mkdirs();
				}
				destFile = new File(backup_dir,srcFile.getName());
			}
			// The source is deleted only after the copy returns. A failure is only logged, and the
			// source stays in place.
			FileUtils.copyFile(srcFile, destFile );
			FileUtils.deleteQuietly(srcFile);
		} catch (Exception e) {
			logger.warn("backup files error: ",e);
		}
	}
}
