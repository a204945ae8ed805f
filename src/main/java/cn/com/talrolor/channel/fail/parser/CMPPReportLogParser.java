/*
 * Runs as a polling thread that turns line-delimited JSON push reports in cmpp_report_ files into
 * persisted records and Redis counters. Every 30 seconds run calls processFiles, which lists the
 * files that have been idle long enough and hands each to processFile with the SP id-to-name map.
 * processFile resumes from a per-file progress file, filters and enriches each JSON line, and
 * passes the record to CMPPReportDAO. A 0 result bumps the Redis summary hashes, including the
 * delay buckets of smsSpDelay, and a 2 result sends the raw line to the fail writer. Once a file
 * is read to the end, it is deleted along with its progress file.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemConfigRefreshUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class CMPPReportLogParser extends Thread  {
	private static final Logger logger = Logger.getLogger(CMPPReportLogParser.class);
	private long startTime;
	/**
	 * Minimum idle time in seconds: a file modified within this window may still be being written,
	 * so the filter leaves it for a later pass.
	 */
	private int activeSeconds = 60;
	private static final String SUFFIX_PROCESS_FILE = ".pro";
	
	/**
	 * Directory for the .pro progress files, which grow by one byte per handled line, so each
	 * file's length is its resume offset.
	 */
	private static String processFile_path = SystemMessage.getString("processFile_path"); //处理文件偏移记录位置
	
	private String type="cmpp_report";  //备份文件目录
	private String path ="";
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private static FastDateFormat daysdf = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Bucket widths in seconds for the Redis summary keys: the current epoch second is floored to
	 * a multiple, e.g. 125 with 60 gives 120, so all counts in one window share a key.
	 */
	private static Integer CMPP_PUSH_SUMMARY_INTERVAL = SystemMessage.getInteger("cmpp.push.summary.interval", 60);
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	
	
	/**
	 * Receives the raw lines whose DAO result is 2. The constructor creates it in the input
	 * directory with the prefix cmpp_report_fail_.
	 */
	private FileIntervalWriter writer_task_fail = null;
	
	private static String pdd_report_path = SystemMessage.getString("pdd_report_path","/backup/pdd_report/report");
	/**
	 * Its destination directory is reset for each record to <pdd_report_path>/<spId>/<today>
	 * before writing.
	 */
	private FileIntervalWriter writer_pdd_report = new FileIntervalWriter(pdd_report_path, "pdd_report_");
	private static String pdd_report_spids = SystemMessage.getString("pdd_report_spids","");
	private static String delay_300_sec = SystemMessage.getString("delay_300_sec","0");
	private SystemConfigRefreshUtil systemConfigRefreshUtil=SystemConfigRefreshUtil.getInstance();

	/**
	 * Accepts directories, and cmpp_report_ files left untouched for more than activeSeconds. It
	 * stamps startTime on each call, so the age check uses the time that file was tested.
	 */
	class WorkFileFilter implements FileFilter {

		@Override
        public boolean accept(File path) {
	        if (path.isDirectory()) {
		        return true;    
	        }
	        String filename = path.getName();
	        
			startTime = System.currentTimeMillis();
			if ((startTime - path.lastModified()) <= (activeSeconds * 1000)) {// 小于指定秒则不处理
				return false;
			}
	        if (! filename.startsWith("cmpp_report_")) {
	        	return false;
	        }
	        
	        return true;
        }
	}
	

	public CMPPReportLogParser(String path) {
		this.path = path;
		writer_task_fail = new FileIntervalWriter(path, "cmpp_report_fail_");
	}

	@Override
	public void run() {
		// Loops forever. An exception from one pass is printed and the next pass starts after the
		// 30-second sleep, and an interrupt is also only printed, so the thread keeps running.
		for (;;) {
			try {
				processFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(30000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void processFiles() {
		logger.info("start to processFiles ");
		SystemConfigDAO systemConfigDAO = new SystemConfigDAO();
		// Loaded once per pass and shared by every file, for the SP name-prefix match.
		Map<String,String> allSpList =systemConfigDAO.getAllSpList();
		
		File dir = new File(path);
		if (!dir.exists()) {
			return;
		}

		File[] files = dir.listFiles(new WorkFileFilter());
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			// Directories pass the filter but are skipped here, so subdirectories are not walked.
			if (file.isFile()) {
				processFile(file,allSpList);
			}
		}
		logger.info("stop to processFiles ");

	}
	
	

	private void processFile(File file,Map<String,String> allSpList) {

		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			// An empty file has nothing to resume, so it is removed without creating a progress
			// file.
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
			if (! processFile_dir.exists()) {
				processFile_dir.mkdirs();
			}
			
			// Computed once per file, so per-SP report output goes under the processing day, not
			// the report's own day.
			String today = daysdf.format(new Date());
			
			
			String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE; //加载处理offset文件名称
			// Number of lines handled in an earlier run, e.g. a 40-byte progress file makes the
			// loop skip the first 40 lines.
			long beginPos = loadProcessFile(processFileName);
									
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			// Opened in append mode, so the progress of an interrupted run is kept and extended.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));

			int processedLines = 0;
			String line = null;
			List<String> cmppReportSummuerSpids = new ArrayList<>();
			String cmppReportSummuerSpid = systemConfigRefreshUtil.getConfigMap().get("cmpp_report_summuer_spid");
			if(cmppReportSummuerSpid != null && cmppReportSummuerSpid.length() > 0) {
				// The value is a comma list of SP ids or SP name prefixes. When it is absent or
				// empty, the list stays empty and no line passes the filter below.
				cmppReportSummuerSpids = Arrays.asList(cmppReportSummuerSpid.split(","));
			}
			logger.info("cmpp_report_summuer_spid:" + cmppReportSummuerSpid);
			while (((line = reader.readLine()) != null)) {
				processedLines++;
				if (beginPos < processedLines) {
					try {
						if(line != null && !"".equals(line)) {
							CMPPReportDAO cmppreportDAO = new CMPPReportDAO();
							JSONObject json = JSONObject.parseObject(line);
							Map<String, String> record = new HashMap<String,String>();
							String sn = json.getString("sn");
							String t = json.getString("t");
							String taskId = json.getString("taskId");
							String spId = json.getString("spId");
							String result = json.getString("result");
							String spName=  allSpList.get(spId);
							// A line is kept only when its spId is listed or its SP name starts
							// with a listed entry, and sn, t and taskId are present, with sn not
							// the text null. Lines that fail this are still counted as handled.
							if((cmppReportSummuerSpids.contains(spId)||(StringUtils.isNotBlank(spName)&& cmppReportSummuerSpids.stream().anyMatch(spName::startsWith)))
									&& sn != null && !"".equals(sn) && !"null".equals(sn) && t != null && !"".equals(t) && taskId != null && !"".equals(taskId)) {
							record.put("MSGID", json.getString("sn"));
							record.put("SPID", spId);
							record.put("TASKID", taskId);
							record.put("STAT_DESC", json.getString("stat"));
							
							String arrive_time = json.getString("arrive_time");
							record.put("ARRIVE_TIME", arrive_time);
							record.put("MDN", json.getString("mdn"));
							record.put("CALLMDN", json.getString("callmdn"));
							
							long push = System.currentTimeMillis();
							// t comes in three forms: a yyyyMMddHHmmss string starting with 20, a
							// JSON object carrying $numberLong, or plain epoch milliseconds. The
							// last two are formatted to yyyyMMddHHmmss for PUSH_TIME.
							if(t!=null && t.startsWith("20")) {
								String[] parsePatterns = new String[]{"yyyyMMddHHmmss"};
								Date tt = DateUtils.parseDate(t, parsePatterns);
								record.put("PUSH_TIME", t);
								push = tt.getTime();
							} else if(t != null && t.contains("$numberLong")){
								JSONObject tj = JSONObject.parseObject(t);
								if(tj!=null) {
									t =tj.getString("$numberLong");
									push = Long.valueOf(t);
									record.put("PUSH_TIME", sdf.format(push));
								}
							} else {
								push = Long.valueOf(t);
								record.put("PUSH_TIME", sdf.format(push));
							}
							
						    
							record.put("RESULT", result);
							record.put("IP", json.getString("i"));
									
							String[] parsePatterns = new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"};
							// The first 12 characters of taskId are a yyMMddHHmmss send time, and
							// the 20 prefix makes it a full timestamp. A shorter taskId throws
							// here, and the line is logged and still counted as handled.
							long sendTime = DateUtils.parseDate("20"+taskId.substring(0,12), parsePatterns).getTime();
							long duration = 0l;
							long inside = 0l;
							try {
								// Both values are whole seconds after the send time. If
								// arrive_time lies before the send time, inside falls back to the
								// push delay. If arrive_time fails to parse, inside stays 0 while
								// duration keeps its value.
								duration = (push - sendTime) / 1000;
								Date arrive_date = DateUtils.parseDate(arrive_time, parsePatterns) ;
								inside = (arrive_date.getTime() - sendTime) / 1000;
								if(inside < 0) {
									inside = (push - sendTime) / 1000;
								}
							}catch (Exception e) {
								logger.warn(line+"_" + e.getMessage(),e);
							}
							
							record.put("DURATION", String.valueOf(duration));
							record.put("INSIDE", String.valueOf(inside));
							
							// Result 0 triggers the Redis counting and per-SP report output, and 2
							// routes the raw line to the fail writer. Any other value is only
							// logged.
							int b = cmppreportDAO.process(record);//推送持久化
							logger.info("===="+b+"," +record);
							if(b==0) {
								//记录redis
								long pnow =(System.currentTimeMillis()/1000/CMPP_PUSH_SUMMARY_INTERVAL)*CMPP_PUSH_SUMMARY_INTERVAL;
								// Counts go into the hash crpt_<bucket> under fields such as
								// rs_<spId>_20<yyMMdd> for result 0, or rf for any other result.
								// crpt_sum_flag marks the bucket with the value 0.
								String key="crpt_" + pnow;
								JedisUtil.hset("crpt_sum_flag", String.valueOf(pnow), "0");
								
								String stat_type ="";
								if("0".equals(result)) {
									stat_type = "rs";
								} else {
									stat_type = "rf";
								}
								StringBuffer sb1 = new StringBuffer();
								String spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskId.substring(0,6)).toString();
								JedisUtil.hincby(key, spDayKey, 1);

								smsSpDelay(json,duration);
								try {
									//配置了单独报告输出的spid
									if(pdd_report_spids!=null && !"".equals(pdd_report_spids) && Arrays.asList(pdd_report_spids.split(",")).contains(spId)) {
										writer_pdd_report.setDestDir(pdd_report_path+"/"+spId+"/"+today);
										writer_pdd_report.writeRecord(record);
									}
								}catch (Exception e) {
									logger.error(e.getMessage());
								}
							}else if(b == 2) {
								 writer_task_fail.writeRecord(line);
							}
							}
						}
					}catch(Exception e) {
						logger.error(line +"_" + e.getMessage(), e);
					}
					// Written after every line past beginPos, whether it was filtered out, failed
					// or persisted, so a restart skips handled lines. Flushing each time keeps the
					// count on disk.
					writer.write("1");
					writer.flush();// 已处理的行数写入文件
				}
			} // end of WHILE
			
			if (null != writer) {
				writer.close();
			}
									
			// Reached only after the whole file was read. If an exception escapes the loop, both
			// files stay and the next pass resumes from the progress count.
			File processFile = new File(processFileName);//删除处理offset文件
			FileUtils.deleteQuietly(processFile);
			
			// 删除处理文件
			FileUtils.deleteQuietly(file);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != reader) {
					reader.close();
					reader = null;
				}
				if (null != writer) {
					writer.close();
					writer = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the progress file's byte length, which equals the handled-line count since one byte
	 * is appended per line, or 0 when no file exists.
	 */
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
	 * Counts a persisted report into delay buckets: duration 7 maps to 10, 45 to 60, any value up
	 * to 5 (including negatives) to 5, and anything over 600 to other. The field is as or af by
	 * result, followed by the bucket, spId and send day, in the hash deley_sp_sum_<bucket>, with
	 * the bucket flagged in deley_sp_sum_flag. Errors are logged and swallowed.
	 */
	public void smsSpDelay(JSONObject record,long duration) {
		try {
			String spid = record.getString("spId");
			String result =  record.getString("result");
			String taskId =  record.getString("taskId");
			String stat_type ="";
			if(duration <= 5) {
				stat_type = "5";
			}
			else if(duration > 5 && duration <= 10) {
				stat_type = "10";
			}
			else if(duration > 10 && duration <= 20) {
				stat_type = "20";
			}
			else if(duration > 20 && duration <= 30) {
				stat_type = "30";
			}
			else if(duration > 30 && duration <= 60) {
				stat_type = "60";
			}
			else if(duration > 60 && duration <= 300) {
				stat_type = "300";
			}
			else if(duration > 300 && duration <= 600) {
				stat_type = "600";
			}
			else {
				stat_type = "other";
			}
			
			long pnow =(System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL)*REDIS_SUMMARY_INTERVAL;
			String report_result = "";
			if("0".equals(result)) {
				report_result = "as";
			} else {
				report_result = "af";
			}
			String key="deley_sp_sum_"+pnow;
			String delayAppendTime= "20"+taskId.substring(0,6);
			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(report_result).append("_").append(stat_type).append("_").append(spid).append("_").append(delayAppendTime).toString();
			JedisUtil.hset("deley_sp_sum_flag", String.valueOf(pnow), "0");
			JedisUtil.hincby(key, spDayKey, 1);
			logger.info("delay_sp_sum_flag:" + key +":"+spDayKey);
		
		}catch (Exception e) {
			logger.warn("smsSpChannelDelay error: " + record + e.getMessage(),e);
		}
	}

	/**
	 * Moves a file into <backup_path>/cmpp_report/<today>, or into
	 * <backup_path>/bufa/cmpp_report/<today> when its name contains _bufa_. The source is deleted
	 * only after the copy succeeds, and on any error it is left in place and the error is logged.
	 */
	public void backup(File srcFile) {
		try {
			String backup_path = SystemMessage.getString("backup_path");
			String today = daysdf.format(new Date());
			File backup_dir = new File(backup_path + File.separator + type, today);
			if (! backup_dir.exists()) {
				backup_dir.mkdirs();
			}
			
			String srcName = srcFile.getName();
			
			File destFile = new File(backup_dir , srcFile.getName());
			
			if (srcName != null && srcName.contains("_bufa_")) {//补发文件
				
				backup_dir = new File(backup_path + File.separator + "bufa" + File.separator + type, today);
				if (! backup_dir.exists()) {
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
