/*
 * Polls a configured directory once a minute for finished channel_ files of JSON lines and turns
 * each line into a NOROUTE fail record through DefaultFailChannelQueue. run drives processFiles,
 * which hands each accepted file to processFile. Progress is kept in a .pro sidecar file that
 * gains one byte per handled line, so a restart resumes after the last handled line. After
 * reading, the file is moved to a dated backup directory, and the .pro file is removed only if
 * that move succeeded.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DefaultFailChannelQueue;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ChannelOverStackFailLogParser extends Thread {
	private final static Logger logger = Logger.getLogger(ChannelOverStackFailLogParser.class);
	private final static String SUFFIX_PROCESS_FILE = ".pro"; 
	private static String processFile_path = SystemMessage.getString("processFile_path");	
	private String path = "";
	private String type = "";

	private long startTime;
	/**
	 * Files modified within this many seconds are skipped as still being written.
	 */
	private int activeSeconds = 60;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	
	private static String channel_overstack_path = SystemMessage.getString("channel_overstack_path","/data/flume/fail/channel_overstack");

	
	class WorkFileFilter implements FileFilter {
	    /**
	     * Accepts directories, which processFiles later drops with isFile, and files named
	     * channel_ untouched for more than activeSeconds; each call also updates the startTime
	     * field.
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
	        if(!filename.startsWith("channel_")){
	        	return false;
	        }
	        return true;
	    }
	}
	
	
	/**
	 * type labels the log messages and names the backup subdirectory; the watched path always
	 * comes from configuration.
	 */
	public ChannelOverStackFailLogParser(String type){
		this.type = type;
		this.path = 	channel_overstack_path;
	}
	
	public void run(){
		while(true){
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
	
	
	public void processFiles(){
		logger.info(type+",start to processFiles ");
		File dir = new File(path);
		if(!dir.exists()){
			return;
		}
		File[] files = dir.listFiles(new WorkFileFilter());
		
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile() ){
				processFile(file);
			}
		}
		logger.info(type+",stop to processFiles ");
	}
	
	private void processFile(File file){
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
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));
			int processedLines = 0; 
			String line = null;
			Map<String,Integer> map = new HashMap<String, Integer>();
			int n=1;
			while((line = reader.readLine()) != null){
				processedLines ++;
				// Blank lines and lines that throw are also marked below, so none is retried.
				if(beginPos < processedLines){
					try {
						if(line != null && !"".equals(line)){
							n++;
							logger.info(n+":"+line);
							JSONObject json = JSONObject.parseObject(line);
							if(json != null){
								String failDesc = "NOROUTE";
								String source = json.getString("source");
								String userId = json.getString("uId");
								// A missing size makes the unboxing throw, and the catch below
								// logs it as a bad line.
								int size = json.getInteger("size");
								String mdn= json.getString("mdn");
								// The final flag is true when source contains inter and false
								// otherwise; all other arguments are the same.
								if(source != null && source.contains("inter")){
									DefaultFailChannelQueue.createFailRecord(json,size, mdn, failDesc,userId,true);
								}else{
									DefaultFailChannelQueue.createFailRecord(json, size,mdn, failDesc,userId,false);
								}
							}
						}
					} catch (Exception e) {
						logger.error(line + "_" + e.getMessage(), e);
					}
					// One flushed byte per handled line keeps the .pro length equal to the number
					// of lines done.
					writer.write("1");
					writer.flush();
				}
			}
			

			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				String key = (String) it.next();
				int v = map.get(key);
				logger.info(key+","+v);
			}
			
			File processFile = new File(processFileName);
			// backup deletes the source only after a successful copy, so the file still existing
			// means the backup failed. In that case the .pro file is kept, and the next pass skips
			// every line and only retries the backup.
			backup(file);
			if (!file.exists()) {// 备份成功后才删除进度文件
				FileUtils.deleteQuietly(processFile);
			}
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
	 * Copies into backup_path/type/yyyyMMdd, or under backup_path/bufa when the name contains
	 * _bufa_, then deletes the source. Errors are logged and leave the source in place.
	 */
	public void backup(File srcFile) {
		try {
			String backup_path =SystemMessage.getString("backup_path");
			String today = sdf.format(new Date());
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
