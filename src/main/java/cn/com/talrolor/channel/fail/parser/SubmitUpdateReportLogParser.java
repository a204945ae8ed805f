/*
 * Waits five minutes between rounds, each replaying the tab-separated key=value records in settled
 * submit_update_ files under the fail path against MySQL. processFiles runs one FlexibleWorker
 * thread per file, in latch-gated batches, then deletes finished files. Each worker's processFile
 * resumes from a per-file progress file and updates the matching SMS_SUBMIT_NOREPORT row. When
 * neither that table nor recent sms_arrive rows match, it hands the line to the shared interval
 * writer for a later pass.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.FileIntervalWriter;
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class SubmitUpdateReportLogParser extends Thread {
	
	private static final Logger logger = Logger.getLogger(SubmitUpdateReportLogParser.class);
	private long startTime;
	/**
	 * Age threshold for input files; the filter multiplies it by 1000, giving 300000 ms, and
	 * compares that with the time since last modification.
	 */
	private int activeSeconds = 300; //5分钟内的文件不处理
	private static final String SUFFIX_PROCESS_FILE = ".pro";

	/**
	 * Directory for one <name>.pro progress file per input file being processed; processFile
	 * creates it on demand.
	 */
	private static String processFile_path= SystemMessage.getString("processFile_path");//临时目录

	/**
	 * Matches one key=value pair: the key stops at '=' or tab and the value runs to the next tab,
	 * so "a=b=c" yields key a and value b=c.
	 */
	private static String parsePattern = "([^=\t]+)=([^\t]*)";
	private static Pattern pattern = Pattern.compile(parsePattern);
	
	private static String fail_path = SystemMessage.getString("fail_path", "/data/flume/fail");
	private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");
	//接收成功,更新提交记录结果异常写入到异常目录
	private static String arrive_fail_path= SystemMessage.getString("arrive_fail_noreport_path", "/data/flume/fail/submit_update");
	/**
	 * Belongs to the outer instance, so every FlexibleWorker thread of this parser writes
	 * unmatched lines through this one object.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(arrive_fail_path, "submit_update_", ".txt", "yyyyMMddHHmm");
	
	public static int thread_size = SystemMessage.getInteger("thread_size", 20);
	
	class WorkFileFilter implements FileFilter{ 
	    public boolean accept(File path) {   
	    	if(path.isDirectory()){
				return true;
			}
	        String filename = path.getName();
	        startTime = System.currentTimeMillis();
			if(startTime - path.lastModified() <= activeSeconds * 1000){//前5分钟修改的文件不处理
				return false;
			}
	        if(filename.startsWith("submit_update_")){
	            return true;    
	        }else {   
	            return false;  
	        }   
	    }      
	}
	public void run() {
		// Never exits: a failed round is logged, and an interrupt during the sleep is only
		// printed.
		while(true) {
			try {
				processFiles();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			try {
				Thread.sleep(5*60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void processFiles() {
		logger.info("start to processFiles ");
		String type = "submit_update";
		File dir = new File(fail_path + "/" + type);
		if(!dir.exists()){
			return;
		}
		File[] submit_files = dir.listFiles(new WorkFileFilter());
		
		List<File> list = new ArrayList<File>();
		for (int i=0;i<submit_files.length;i++) {
			File file = submit_files[i];
			// Drops the directories the filter let through; subdirectories are not descended into.
			if(file.isFile()) {
				list.add(file);
			}
		}
		// Files in one batch run in parallel, one thread each; batches run one after another
		// because of the latch await below.
		List<List<File>> alllist = ListSubTUtil.subList(list, thread_size);
		for(int i=0; i<alllist.size(); i++) {
			List<File> sublist = alllist.get(i);
			CountDownLatch cdl = new CountDownLatch(sublist.size());
			for(int j=0; j<sublist.size(); j++) {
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

		// Walks the original listing: a file still present with no progress file is deleted, while
		// one whose .pro file survived an aborted processFile is kept so the next round can resume
		// it.
		for (int i=0;i<submit_files.length;i++) {
			File file = submit_files[i];
			if(file.exists() && file.isFile() && !new File(processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE).exists()) {// 处理中断的文件留着续处理
				FileUtils.deleteQuietly(file); //删除文件
			}
		}
		logger.info("stop to processFiles ");
	}
	

	private void processFile(File file) {
		
		BufferedReader reader = null;
		BufferedWriter writer = null;
		 try {
		  	if (0 == file.length()){
				logger.info("skip empty file(" + file.getAbsolutePath() + ")");
				try {
					file.delete();
				} catch (Exception e) {
					logger.warn("Failed to delete " + file.getAbsolutePath(), e);
				}
			}else {
				logger.info("processing " + file.getAbsolutePath());
				
				File processFile_dir = new File(processFile_path);
				if(!processFile_dir.exists()){
					processFile_dir.mkdirs();
				}
			    String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE;//临时目录
			    // The progress file's length equals the number of lines handled before, because
			    // one character is appended per line; a missing file gives 0.
			    long beginPos = loadProcessFile(processFileName);
			    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));
			    int processedLines = 0;
			    String line = null;
			    while ((line = reader.readLine()) != null) {
			    	processedLines++;
			   	    if (beginPos < processedLines) {
			        	if(line == null || "".equals(line)){
			        	}else {
			            	Map record = parse(line);
			            	String taskid = (String)record.get("TASKID");
			            	String mdn = (String)record.get("MDN");
			            	String num = (String)record.get("NUM");
			            	String channelid = (String)record.get("CHANNELID");
			            	String callmdn = (String)record.get("CALLMDN");
			            	String msgId = (String)record.get("MESSAGEID");
			            	String result = (String)record.get("RESULT");
			            	// Records missing TASKID, MDN or NUM are dropped and not rewritten.
			            	if(taskid == null || mdn == null || num == null) {//坏数据跳过
			            		
			            	}else{
			            		//主要处理逻辑
			            		String sid = getNoReportSubmitFromMysql(taskid, mdn, num); //取未知ID表中的ID
			            		logger.debug("未知ID：" + sid);
			        			if(StringUtils.isNotBlank(sid)) {
			        				updateSubmitResult(sid, result, channelid, callmdn, msgId);
			        			}else {
			        				boolean arrive = getSubmitFromMysqlArrive(taskid, mdn, num);
			        				if(!arrive) {
			        					//未在落地前接收到状态报告,写入到fail/submit_update/补充状态报告任务
			        					logger.debug("未找到回执：重新写入文件");
			        					// Goes to the shared interval writer field; the local
			        					// writer in this method is the progress file.
			        					this.writer.writeRecord(line);
			        				}
			        			}
			            	}
			        	}
			    	 	// Appends one character per consumed line, blank or not, and flushes at
			    	 	// once, so an abort leaves an exact resume point.
			    	 	writer.write(1);
			    	 	writer.flush();
			      	 }
			    }
			    // Reached only after the whole file has been read: the progress file and the input
			    // are both removed.
			    if(writer != null) writer.close();
			    File processFile = new File(processFileName);
			    FileUtils.deleteQuietly(processFile);
			    FileUtils.deleteQuietly(file);
	    }
	    } catch (Exception e) {
	    	e.printStackTrace();
		} finally {
		    try {
		      if (reader!=null) reader.close();
		      if (writer!=null) writer.close();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		}
	}
	
	/**
	 * 查询到达表中是否已经有数据
	 * @param taskid
	 * @param mdn
	 * @param num
	 * @return
	 */
	public boolean getSubmitFromMysqlArrive(String taskid, String mdn, String num){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			String day = "2020-02-01";
			Calendar calendar = Calendar.getInstance();
			// The window starts three days before now, formatted yyyy-MM-dd; this replaces the
			// literal assigned above.
			calendar.add(Calendar.DATE, -3);
			day = fst.format(calendar);

			String selectSql = "select id from sms_arrive where "
					+ " mdn=? and taskid=? and num=? and create_time>str_to_date(?,'%Y-%m-%d') limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, mdn);
			selectStatement.setString(2, taskid);
			selectStatement.setString(3, num);
			selectStatement.setString(4, day);
			ResultSet rs = selectStatement.executeQuery();
			while (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			// A database error counts as not arrived, so the caller rewrites the line.
			logger.error(e.getMessage(), e);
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
		return false;
	}
		
	/**
	 * 根据SID更新未知ID表的提交结果
	 * @param id 未知ID表的SID
	 * @param result 通道返回的提交结果
	 * @param channelId 通道ID
	 * @param callmdn 接入码
	 * @param msgId 消息标识
	 * @return
	 */
	public int updateSubmitResult(String id, String result, String channelId, String callmdn, String msgId) {
		
		Connection conn = null;
		PreparedStatement updateStatement = null;

		try {
			conn = DbUtil.getConnection();
			String updateSqlCode = "update SMS_SUBMIT_NOREPORT set RES_RESULT=?,CHANNELID=?,CALLMDN=?,MESSAGEID=? where sid=?";
			updateStatement = conn.prepareStatement(updateSqlCode);
			// RESULT must parse as an int and the sid as a long; a null or non-numeric value
			// throws, is logged, and the method returns 0, which processFile ignores.
			updateStatement.setInt(1, Integer.valueOf(result));
			updateStatement.setString(2, channelId);
			updateStatement.setString(3, callmdn);
			updateStatement.setString(4, msgId);
			updateStatement.setLong(5, Long.valueOf(id));

			return updateStatement.executeUpdate();
		} catch (Exception e) {
			logger.error(id + "_updateSubmitNoreportResult:" + e.getMessage(), e);
			return 0;
		} finally {
			try {
				if (updateStatement != null)
					updateStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}
	
	/**
	 * 从未知表中查询
	 * @param taskid
	 * @param mdn
	 * @param num
	 * @return
	 */
	public String getNoReportSubmitFromMysql (String taskid, String mdn, String num) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			// A null taskid or mdn returns null, which the caller treats as no NOREPORT row.
			if (taskid == null || mdn == null) {
				return null;
			}
			conn = DbUtil.getConnection();
			StringBuffer sb = new StringBuffer();
			String selectSql = "select sid from SMS_SUBMIT_NOREPORT where taskid=? and mdn=? and num=? and create_time>=str_to_date(?,'%Y%m%d')";
			// Treats the first six characters of taskid as yyMMdd and prefixes "20", so taskid
			// "200315..." gives 20200315 as the earliest create_time; a taskid shorter than six
			// characters throws and ends in null.
			sb.append("20").append(taskid.substring(0, 6));
			String oldday = sb.toString();
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, taskid);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, num);
			selectStatement.setString(4, oldday);

			ResultSet rs = selectStatement.executeQuery();
			while (rs.next()) {
				return rs.getString("sid");
			}
		} catch (Exception e) {
			logger.error(taskid + "," + mdn + "," + num + "_" + e.getMessage(), e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return null;
	}
	
	/**
	 * Keys are trimmed and upper-cased and values trimmed; a later duplicate key replaces the
	 * earlier value, and text with no '=' yields no entries.
	 */
	public static Properties parse (String line) {
		Properties result = new Properties();
		Matcher matcher = pattern.matcher(line);
		while (matcher.find()) {
			String key = matcher.group(1).trim();
			String value = matcher.group(2).trim();
			result.put(key.toUpperCase(), value);
		}
		return result;
	}
	
	private long loadProcessFile(String processFileName) {
		long length = 0L;
		File processFile = new File(processFileName);
		if (!processFile.exists()) {
			return 0;
		}
		length = processFile.length();
		return length;
	}

	/**
	 * Runs processFile for one file on its own thread and always releases its latch count, even
	 * when processFile throws, so the batch await in processFiles cannot hang.
	 */
	private class FlexibleWorker extends Thread {
		private File file = null;
		private CountDownLatch cdl;

		public FlexibleWorker(File file, CountDownLatch cdl) {
			this.file = file;
			this.cdl = cdl;
		}

		public void run() {
			
			try{
				processFile(file);
			}catch(Exception e){
				logger.info(e.getMessage(), e);
			}finally{
				cdl.countDown();
			}
		}
	}

}
