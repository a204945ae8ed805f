/*
 * Polls a configured directory for finished cmpp_reportresp_ CSV logs and, for SPs picked by
 * configuration, hands each line to a DAO. Successes are counted in Redis hashes and rejected
 * lines go to a fail writer. run calls processFiles once a minute; processFiles loads the SP
 * id-to-name map and feeds each accepted file to processFile. processFile resumes from a sidecar
 * .pro file that grows one byte per handled line, so a restart skips lines already done. Once a
 * file is fully read, it and its .pro file are deleted.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemConfigRefreshUtil;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class CMPPReportRespLogParser extends Thread {
	private final static Logger logger = Logger.getLogger(CMPPReportRespLogParser.class);
	private long startTime;
	/**
	 * Files modified within this many seconds are treated as still being written and are left for
	 * a later pass.
	 */
	private int activeSeconds = 60;

	private final static String SUFFIX_PROCESS_FILE = ".pro"; 
	private static String processFile_path = SystemMessage.getString("processFile_path");	
	private String type = "cmpp_reportresp";
	private String path = "";
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private static FastDateFormat daysdf = FastDateFormat.getInstance("yyyyMMdd");
	private static Integer CMPP_PUSH_SUMMARY_INTERVAL =  SystemMessage.getInteger("cmpp.push.summary.interval", 60);
	
	class WorkFileFilter implements FileFilter {
	    /**
	     * Directories are accepted here but dropped by the isFile check in processFiles. Only
	     * files named cmpp_reportresp_ and untouched for more than activeSeconds pass. Each call
	     * also overwrites the outer startTime field.
	     */
	    public boolean accept(File path) {
	    	if(path.isDirectory()){
	    		return true;
	    	}
	        String filename = path.getName(); 
	        startTime = System.currentTimeMillis();
	        // 跳过最近仍在写入的文件
    		if(startTime - path.lastModified() <= (activeSeconds * 1000)){
    			return false;
    		}
	        if(!filename.startsWith("cmpp_reportresp_")){
	        	return false;
	        }
	        return true;
	    }
	}
	
	private FileIntervalWriter  writer_task_fail = null;
	private SystemConfigRefreshUtil systemConfigRefreshUtil = SystemConfigRefreshUtil.getInstance();
	
	public CMPPReportRespLogParser(String path){
		this.path = path;
		writer_task_fail = new FileIntervalWriter(path,"cmpp_reportresp_fail_");
	}
	
	public void run(){
		while(true){
			try {
				processFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Waits one minute between passes; an exception or interrupt is printed and the
				// loop goes on.
				Thread.sleep(60*1000);
			} catch (InterruptedException e) { 
				e.printStackTrace();
			}
		}
	}
	
	
	private void processFiles(){
		logger.info("start to processFiles ");
		SystemConfigDAO systemConfigDAO = new SystemConfigDAO();
		Map<String,String> allSpList =  systemConfigDAO.getAllSpList();
		File dir = new File(path);
		if(!dir.exists()){
			return;
		}
		File[] files = dir.listFiles(new WorkFileFilter());
		
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile() ){
				processFile(file,allSpList);
			}
		}
		logger.info("stop to processFiles ");
	}
	
	private void processFile(File file,Map<String,String> allSpList){
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			if(0 == file.length()) {
				logger.info("skip empty file("+file.getAbsolutePath()+")");
				try {
					file.delete();
				} catch(Exception e) {
					logger.warn("Failed to delete "+file.getAbsolutePath(), e);
				}
				return;
			}
			logger.info("processing " + file.getAbsolutePath());
			File processFile_dir = new File(processFile_path);
			if(!processFile_dir.exists()) {
				processFile_dir.mkdirs();
			}
			String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE;
			long beginPos = loadProcessFile(processFileName);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			// Append mode keeps the count from earlier runs and adds the newly handled lines to
			// it.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));
			int processedLines = 0; 
			String line = null;

			List<String> cmppReportSummuerSpids = new ArrayList<String>();
			// A comma-separated list whose entries match an SP either by exact id or as a prefix
			// of the SP's name. When the setting is missing or empty the list stays empty, so no
			// line is selected.
			String cmppReportSummuerSpid = systemConfigRefreshUtil.getConfigMap().get("cmpp_report_summuer_spid");
			
			if(cmppReportSummuerSpid!=null && cmppReportSummuerSpid.length() > 0){
				cmppReportSummuerSpids = Arrays.asList(cmppReportSummuerSpid.split(","));
			}
			logger.info("cmpp_report_summuer_spid:"+cmppReportSummuerSpid);
			
			while((line = reader.readLine()) != null){
				processedLines ++;
				// Blank lines and lines that throw are still counted and marked below, so they are
				// never retried.
				if(beginPos < processedLines){
					logger.info(line);
					try {						
						if(line != null && !"".equals(line)){
							CMPPReportRespDAO cmppReportRespDAO = new CMPPReportRespDAO();
							String[] ss = line.split(",");
							Map<String,String> record = new HashMap<String,String>();
							// Six or more fields are msgId, response time in epoch milliseconds,
							// spId, taskId, mdn and result; any further fields are ignored.
							if(ss!=null && ss.length>=6){
								String msgId = ss[0];
								String resp_time = ss[1];
								String spId = ss[2];
								String taskId = ss[3];
								String mdn= ss[4];
								String result= ss[5];
								
								String spName = allSpList.get(spId);
								
								// Groups as (id listed) or (name non-blank and starting with an
								// entry), and in both cases needs a real taskId, so the literal
								// string null is rejected.
								if((cmppReportSummuerSpids.contains(spId) || StringUtils.isNotBlank(spName) && cmppReportSummuerSpids.stream().anyMatch(spName::startsWith))
										&& taskId != null && !"".equals(taskId) && !"null".equals(taskId)){
									record.put("MSGID", msgId);
									record.put("SPID", spId);
									record.put("TASKID", taskId);
									record.put("MDN", mdn);
									record.put("RESULT", result);
									long push = Long.valueOf(resp_time);
									record.put("RESP_TIME", sdf.format(push));
									// A result of 0 is counted in Redis and 2 sends the raw line
									// to the fail writer; any other value leads to nothing more.
									int b = cmppReportRespDAO.process(record);
									
									if(b==0){
										// 按汇总间隔对齐的时间戳(秒)
										long pnow = System.currentTimeMillis()/1000/CMPP_PUSH_SUMMARY_INTERVAL*CMPP_PUSH_SUMMARY_INTERVAL;
										String key = "crpt_"+pnow;
										JedisUtil.hset("crpt_sum_flag", String.valueOf(pnow), "0");
										
										String stat_type = "";
										if("0".equals(result)){
											stat_type = "rps";
										}else{
											stat_type = "rpf";
										}
										
										StringBuffer sb1 = new StringBuffer();
										// The field is rps for result 0 or rpf otherwise, then
										// spId, then "20" plus the first six characters of taskId.
										// For example, spId A, taskId 123456789 and result 0 give
										// rps_A_20123456. A taskId shorter than six characters
										// throws, and the per-line catch logs it.
										String spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskId.substring(0, 6)).toString();
										JedisUtil.hincby(key,spDayKey, 1L);
									}else if(b==2){
										writer_task_fail.writeRecord(line);
									}
								}
							}else if(ss!=null && ss.length==3){
								String msgId = ss[0];
								String resp_time = ss[1];
								String spId = ss[2];
								
								if(cmppReportSummuerSpids.contains(spId)){
									record.put("MSGID", msgId);
									record.put("SPID", spId);
									record.put("TASKID", "");
									record.put("MDN", "");
									record.put("RESULT", "");
									long push = Long.valueOf(resp_time);
									record.put("RESP_TIME", sdf.format(push));
									int b = cmppReportRespDAO.process(record);
									if(b==2){
										writer_task_fail.writeRecord(line);
									}
								}
							}
						}
					} catch (Exception e) {
						logger.error(line+"_"+e.getMessage(),e);
					}
					// One byte per handled line, flushed at once so the .pro length keeps pace
					// with progress if the process stops.
					writer.write("1");
					writer.flush();
				}
			}
			
			if (writer != null) {
				writer.close();
			}
			
			// Reached only after the whole file is read; an exception earlier keeps both files, so
			// the next pass resumes.
			File processFile = new File(processFileName);
			FileUtils.deleteQuietly(processFile);
			FileUtils.deleteQuietly(file);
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
	
	private long loadProcessFile(String processFileName) {
		long i = 0;
		File processFile = new File(processFileName);
		if(!processFile.exists()) {
			return 0;
		}
		i = processFile.length();
		return i;
	}
	
	/**
	 * Copies the file into backup_path/type/yyyyMMdd, or into backup_path/bufa/type/yyyyMMdd when
	 * its name contains _bufa_, then deletes the source. A failed copy is logged and leaves the
	 * source in place.
	 */
	public void backup(File srcFile) {
		try {
			String backup_path = SystemMessage.getString("backup_path"	);
			String today = daysdf.format(new Date());
			File backup_dir = new File(backup_path + File.separator + type, today);
			if(!backup_dir.exists()) {
				backup_dir.mkdirs();
			}
			String srcName = srcFile.getName();
			
			//如果文件名包含_bufa_，备份到bufa文件夹
			File destFile = new File(backup_dir, srcFile.getName());
			if(srcName != null && srcName.contains("_bufa_")) {
				backup_dir = new File(backup_path + File.separator + "bufa" + File.separator + type, today);
				if(!backup_dir.exists()) {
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
