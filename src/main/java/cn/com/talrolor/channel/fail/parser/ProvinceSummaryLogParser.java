/*
 * Scans a directory for sum_* files of per-line summary records and totals four counts (SUCC,
 * FAIL, ARRIVE_SUCC, ARRIVE_FAIL) per date, channel, OTYPE, SPID and province. When type is "add",
 * it writes one row per group to sms_sp_province_summary. processFiles runs the scan through
 * WorkFileFilter and passes each settled file to processFile, which reads lines with parse, stores
 * groups with insert, then moves the file with backup. Totals are kept per file, so two files
 * holding the same group produce two rows.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 省份分类统计数据解析
 */
public class ProvinceSummaryLogParser extends Thread{

	private static final Logger logger = Logger.getLogger(ProvinceSummaryLogParser.class);
	/**
	 * Written by WorkFileFilter on every accept call, so it holds the time of the latest file
	 * check rather than the start of the scan.
	 */
	private long startTime;
	/**
	 * Age limit in seconds: a file changed more recently than this is skipped and left for a later
	 * scan, so a file is read only once it has been unchanged for at least 60 seconds.
	 */
	private int activeSeconds=60;
    
    private static final String SUFFIX_PROCESS_FILE = ".pro";
    private static String processFile_path = SystemMessage.getString("processFile_path");
    
    /**
     * "add" turns on the database inserts in processFile; the value also prefixes log lines and
     * names the backup subfolder, so any other value only backs files up.
     */
    private String type = "";
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    
    /**用于解析日志 {STAT_TIME=20170413, CHANNELID=9, OTYPE=2,  	SPID=270421, , PROVINCE=上海, , SUCC=28,  ARRIVE_SUCC=27}}*/
    private static String parsePattern = "([^=,{]+)=([^,}]*)";
    private static Pattern pattern = Pattern.compile(parsePattern);
    
    private String path = "";
    public ProvinceSummaryLogParser(String type,String path){
        this.type = type;
        this.path = path;
    }
	
	/**
     * 文件过滤
     */
    class WorkFileFilter implements FileFilter{
        /**
         * Directories pass so processFiles sees them, but processFiles only handles regular files;
         * a file passes only when it is older than activeSeconds and its name starts with "sum_",
         * e.g. sum_a.txt changed 30 seconds ago is rejected until a scan at least 60 seconds after
         * its last change.
         */
        public boolean accept(File path){
            if( path.isDirectory())
                return true;
            String filename = path.getName();
            startTime= System.currentTimeMillis(); // 获取开始时间
            if( ((startTime - path.lastModified()) <= (activeSeconds*1000)) )
                return false;
            
            if (!filename.startsWith("sum_")){
            	return false;
            }
            return true;
        }
    }

	 /**
     * 检查工作目录
     */
    public void processFiles(){
        logger.info(type+",start to processFiles ");
        File   dir = new File(path);
        //检查目录
        if( !dir.exists())
            return;
        
        //获取工作目录中的文件列表
        File[] files = dir.listFiles(new WorkFileFilter());
        // Files are handled one after another on the calling thread; each is deleted or moved to
        // backup before the next starts, unless its processing throws.
        for (int i =0;i<files.length;i++){
            File  file=files[i];
            // 只处理文件, 不处理目录
            if (file.isFile()){ 
                processFile(file);
            }
        } //结束文件循环
        logger.info(type+",stop to processFiles ");
    }
	
    /**
     * 处理一个具体的文件
     * @param file 具体的文件
     */
    private void processFile(File file){
    	BufferedReader reader = null;
    	BufferedWriter writer = null;
    	
    	try{
    		// An empty file is deleted without a backup copy.
    		if(0==file.length()){
    			logger.info("skip empty file("+file.getAbsolutePath()+")");
                try{
                    file.delete();
                }catch(Exception e){
                    logger.warn("Failed to delete "+file.getAbsolutePath(),e);
                }
                return;
    		}
    		logger.info("processing "+file.getAbsolutePath());
    		//批量更新处理
    		reader  = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
    		String line = null;
    		// Groups are keyed by the five identifying fields joined with '_'; each value is a map
    		// of four Integer counters.
    		Properties map = new Properties();
    		while ( (line = reader.readLine() )  !=  null){
    			if (!"".equals(line)){
    				Properties json = parse(line);
    				String STAT_TIME = (String) json.get("STAT_TIME");
    				String CHANNELID = (String) json.get("CHANNELID");
    				String OTYPE = (String) json.get("OTYPE");
    				String SPID = (String) json.get("SPID");
    				String PROVINCE = (String) json.get("PROVINCE");
    				
    				// A missing field becomes the text "null" in the key; the line
    				// "{STAT_TIME=20170413, CHANNELID=9, OTYPE=2, SPID=270421, PROVINCE=上海,
    				// SUCC=28}" gives "20170413_9_2_270421_上海".
    				String key = STAT_TIME+"_"+CHANNELID+"_"+OTYPE+"_"+SPID+"_"+PROVINCE;
    				Map submap = (Map)map.get(key);
    				// The first line of a group sets every counter, using 0 for absent ones, so
    				// later additions can unbox all four without a null check.
    				if (submap == null){
    					submap = new HashMap();
    					String ARRIVE_SUCC = (String) json.get("ARRIVE_SUCC");
    					String ARRIVE_FAIL = (String) json.get("ARRIVE_FAIL");
    					String SUCC = (String) json.get("SUCC");
    					String FAIL = (String) json.get("FAIL");
    					if(ARRIVE_SUCC != null){
    						submap.put("ARRIVE_SUCC", Integer.valueOf(ARRIVE_SUCC));
    					}else{
    						submap.put("ARRIVE_SUCC", 0);
    					}
    					if(ARRIVE_FAIL != null){
    						submap.put("ARRIVE_FAIL", Integer.valueOf(ARRIVE_FAIL));
    					}else{
    						submap.put("ARRIVE_FAIL", 0);
    					}
    					if(SUCC != null){
    						submap.put("SUCC", Integer.valueOf(SUCC));
    					}else{
    						submap.put("SUCC", 0);
    					}
    					if(FAIL != null){
    						submap.put("FAIL", Integer.valueOf(FAIL));
    					}else{
    						submap.put("FAIL", 0);
    					}
    					map.put(key, submap);
    				}else{
    					
    					String ARRIVE_SUCC = (String) json.get("ARRIVE_SUCC");
    					String ARRIVE_FAIL = (String) json.get("ARRIVE_FAIL");
    					String SUCC = (String) json.get("SUCC");
    					String FAIL = (String) json.get("FAIL");
    					
    					// A later line adds only the counters it carries: SUCC=28 and then SUCC=2
    					// for the same key leave SUCC at 30, and a line without FAIL leaves FAIL
    					// unchanged. A non-numeric count throws out of the read loop, so nothing
    					// from the file is inserted and the file is not backed up.
    					if(ARRIVE_SUCC != null){
    						submap.put("ARRIVE_SUCC", (int)submap.get("ARRIVE_SUCC")+Integer.valueOf(ARRIVE_SUCC));
    					}
    					if(ARRIVE_FAIL != null){
    						submap.put("ARRIVE_FAIL", (int)submap.get("ARRIVE_FAIL")+Integer.valueOf(ARRIVE_FAIL));
    					}
    					if(SUCC != null){
    						submap.put("SUCC", (int)submap.get("SUCC")+Integer.valueOf(SUCC));
    					}
    					if(FAIL != null){
    						submap.put("FAIL", (int)submap.get("FAIL")+Integer.valueOf(FAIL));
    					}
    				}
    			}
			}
    		// Inserts start only after the whole file has been read, with one row per group.
    		if("add".equals(type)){
	    		Iterator it = map.keySet().iterator();
	    		
	    		
	    		while(it.hasNext()){
	    			String key = (String)it.next();
	    			Map submap = (Map) map.get(key);
	    			// Rebuilds the five fields by splitting the key, which holds only while no
	    			// field contains '_'; an extra '_' shifts every later field.
	    			String[] ss = key.split("_");
	    			String STAT_TIME = ss[0];
    				String CHANNELID = ss[1];
    				String OTYPE = ss[2];
    				String SPID = ss[3];
    				String PROVINCE = ss[4];
    				submap.put("STAT_TIME", STAT_TIME);
    				submap.put("CHANNELID", CHANNELID);
    				submap.put("OTYPE", OTYPE);
    				submap.put("SPID", SPID);
    				submap.put("PROVINCE", PROVINCE);
    				logger.info(submap);
	    			insert(submap);
	    		}
    		}
    		// Reached only if reading and the insert loop finish without an exception; otherwise
    		// the file stays in the directory and is read again on the next scan.
    		backup(file);
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
			try {
				if(reader!=null){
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
	 * Builds an INSERT that lists a counter column and its placeholder only when that counter is
	 * non-null, then binds values in the same order, so the three if-chains must stay aligned.
	 * Nothing is written unless STAT_TIME and SPID are present. Each record takes its own
	 * connection and closes it, and exceptions are logged, not rethrown.
	 */
	public boolean insert(Map record){
    	boolean b= true;
    	Connection conn = null;
        PreparedStatement insertStatement = null;
        try {
            //获取字段
        	String stat_time = (String) record.get("STAT_TIME");
        	String spid = (String) record.get("SPID");
        	String channelid = (String) record.get("CHANNELID");
        	String otype = (String) record.get("OTYPE");
        	String province = (String) record.get("PROVINCE");
        	Integer succ = (Integer) record.get("SUCC");
        	Integer fail = (Integer) record.get("FAIL");
        	Integer arrive_succ = (Integer) record.get("ARRIVE_SUCC");
        	Integer arrive_fail = (Integer) record.get("ARRIVE_FAIL");
        	
        	if(stat_time!=null && spid!=null){
	        	conn = DbUtil.getConnection();
	        	StringBuffer sb = new StringBuffer();
	        	sb.append("INSERT INTO sms_sp_province_summary(STAT_TIME, SPID,CHANNELID,OTYPE,PROVINCE");
	        	if (succ!=null && !"".equals(succ)) {
	        		sb.append(",SUBMIT_SUCC");
				}
	        	if (fail!=null && !"".equals(fail)) {
	        		sb.append(",SUBMIT_FAIL");
				}
	        	if (arrive_succ!=null && !"".equals(arrive_succ)) {
	        		sb.append(",ARRIVE_SUCC");
				}
	        	if (arrive_fail!=null && !"".equals(arrive_fail)) {
	        		sb.append(",ARRIVE_FAIL");
				}
	        	sb.append(") values(");
	        	
	        	// A six-digit date such as "170413" starts with '1' and becomes "20170413", which
	        	// fits the '%Y%m%d' format passed to MySQL's str_to_date.
	        	if (stat_time!=null && stat_time.startsWith("1")) {//两位年份时补全为四位
					stat_time = "20"+stat_time;
				}
	        	sb.append("str_to_date(?,'%Y%m%d')");
	        	sb.append(",?");
	        	sb.append(",?");
	        	sb.append(",?");
	        	sb.append(",?");
	        	if (succ!=null && !"".equals(succ)) {
	        		sb.append(",?");
				}
	        	if (fail!=null && !"".equals(fail)) {
	        		sb.append(",?");
				}
	        	if (arrive_succ!=null && !"".equals(arrive_succ)) {
	        		sb.append(",?");
				}
	        	if (arrive_fail!=null && !"".equals(arrive_fail)) {
	        		sb.append(",?");
				}
	        	sb.append(")");
	            String insertSqlCode = sb.toString();
	            insertStatement = conn.prepareStatement(insertSqlCode);
	            // 按占位符顺序绑定参数
	            int idx = 1;
	            insertStatement.setString(idx++, stat_time);
	            insertStatement.setString(idx++, spid);
	            insertStatement.setString(idx++, channelid);
	            insertStatement.setString(idx++, otype);
	            insertStatement.setString(idx++, province);
	            if (succ!=null && !"".equals(succ)) {
	            	insertStatement.setInt(idx++, succ);
	            }
	            if (fail!=null && !"".equals(fail)) {
	            	insertStatement.setInt(idx++, fail);
	            }
	            if (arrive_succ!=null && !"".equals(arrive_succ)) {
	            	insertStatement.setInt(idx++, arrive_succ);
	            }
	            if (arrive_fail!=null && !"".equals(arrive_fail)) {
	            	insertStatement.setInt(idx++, arrive_fail);
	            }
	            insertStatement.execute();
	            b = true;
        	}
        }catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}finally{
			try {
				if(insertStatement != null){
	                insertStatement.close();
	            }
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
        return b;
    }
	
	/**
	 * Applies the pattern repeatedly to one line, storing trimmed values under upper-cased,
	 * trimmed keys; a repeated key overwrites the earlier value, and a line with no match gives an
	 * empty result.
	 */
	public static Properties parse(String line){
		Properties result = new Properties();
		Matcher m = pattern.matcher( line );
		while ( m.find() ){
			String key = m.group(1).trim();
			String value = m.group(2).trim();
			result.put(key.toUpperCase(), value);
		}
		return result;
	}
	/**
	 * 获取已处理文件的当前位置
	 * @param processFileName
	 * @return 文件长度
	 */
	private long loadProcessFile(String processFileName){
		// Gives the size of the named file in bytes, or 0 when it does not exist.
		long i = 0;
		File  processFile = new File(processFileName);
		if(!processFile.exists())
			return 0;
		i = processFile.length();
		return i;
	}
	
	/**
	 * Copies into backup_path/type/yyyyMMdd, or into backup_path/bufa/type/yyyyMMdd for names
	 * containing "_bufa_", creating the folder as needed. The source is deleted only after the
	 * copy succeeds; a failed copy is logged and the source stays in place.
	 */
	public void backup(File srcFile){
		try {
			String backup_path = SystemMessage.getString("backup_path");
			// The folder date is the day of the backup, not the STAT_TIME of the records.
			String today = sdf.format(new Date());
			File backup_dir = new File(backup_path + File.separator+type, today);
			if(!backup_dir.exists()){
				backup_dir.mkdirs();
			}
			String srcName = srcFile.getName();
			File destFile = new File(backup_dir, srcFile.getName());
			if(srcName!=null && srcName.contains("_bufa_")){
				backup_dir = new File(backup_path + File.separator+"bufa"+File.separator+type, today);
				if(!backup_dir.exists()){
					backup_dir.mkdirs();
				}
				 destFile = new File(backup_dir, srcFile.getName());
			}
			FileUtils.copyFile(srcFile, destFile);
			FileUtils.deleteQuietly(srcFile);
		} catch (Exception e) {
			logger.warn("backup files error: ",e);
		}
	}
	
}
