/*
 * Scans the apipc_insert directory under the configured fail path and turns each accepted file's
 * log lines into SQL INSERT statements. Lines starting with submit_hl or submit_yx become
 * sms_submit rows; every other line becomes an sms_arrive row. The prefix is stripped and the rest
 * is parsed into upper-cased fields. Output goes to two files per input, prefixed ArriveWriter_
 * and submitWriter_, in the fail path itself, and the input is deleted once all its lines are
 * done.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * Runs processFiles when started as a thread.
 */
public class InsertSubmitAndArriveByXuniApipc extends Thread{
	private static final Logger logger = Logger.getLogger(InsertSubmitAndArriveByXuniApipc.class);
	protected static String parsePattern = "([^=\t]+)=([^\t]*)";
	protected static Pattern pattern = Pattern.compile(parsePattern);
	/**
	 * REPORT_FORMAT prints times in dashed form; it is used for the SENDTIME epoch value and for
	 * CREATE_TIME on arrive rows.
	 */
	public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat REPORT_FORMAT1 = FastDateFormat.getInstance("yyMMddHHmmss");
	/**
	 * Parses ARRIVE_TIME values, which are expected as yyyyMMddHHmmss.
	 */
	public static SimpleDateFormat REPORT_FORMAT2=new SimpleDateFormat("yyyyMMddHHmmss"); 
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	private String channel_fail_path=SystemMessage.getString("fail_path");
	
	/**
	 * Accepts every directory and any file whose name starts with "2024-". processFiles then skips
	 * anything that is not a plain file.
	 */
	class WorkFileFilter implements FileFilter {
		public boolean accept(File path) {
			boolean isWorkdir = true;
			if (path.isDirectory()) {
				return isWorkdir;
			} else {
				String filename = path.getName();
				if (!filename.startsWith("2024-")) {
					return false;
				}

				return true;
			}
		}
	}
	
	public void run(){
		processFiles();
	}
	
	public void processFiles(){
		logger.info("start to processFiles ");
		// A missing directory ends the scan quietly.
		File dir = new File(channel_fail_path + File.separator+"apipc_insert");
		if(!dir.exists()){
			return;
		}
		File[] files = dir.listFiles(new WorkFileFilter());
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if(file.isFile()){
				processFile(file);
			}
		}
		logger.info("stop to processFiles ");
	}
	
	
	public void processFile(File file) {
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = null;
			// These streams are not opened in append mode, so output from an earlier run with the
			// same name is replaced. Every "txt" in the name becomes "sql", e.g. x.txt becomes
			// ArriveWriter_x.sql.
			BufferedWriter ArriveWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(channel_fail_path + File.separator+"ArriveWriter_"+file.getName().replace("txt", "sql"))));
			BufferedWriter submitWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(channel_fail_path + File.separator+"submitWriter_"+file.getName().replace("txt", "sql"))));
			while ((line = reader.readLine()) != null) {
				try{
					StringBuffer buffer;
					// A line starting with submit_hy is stripped by the pattern below only if it
					// reaches this branch, but it does not match either test here, so it goes to
					// the report branch.
					if(line.startsWith("submit_hl") || line.startsWith("submit_yx") ){
						String replace = line.replaceAll("submit_hl,|submit_yx,|submit_hy,", "");
						JSONObject map = parse(replace);
		    			String TASKID = map.getString("TASKID");
		    			String mdn = map.getString("MDN");
		    			String desc = map.getString("DESC");
		    			String callmdn = map.getString("CALLMDN");
		    			String OTYPE = String.valueOf(isValid(mdn));
		    			// STAT_DESC is the last six characters of CALLMDN. A missing or shorter
		    			// value throws, and the line is only logged.
		    			String STAT_DESC = callmdn.substring(callmdn.length() - 6);
		    			String mdnProvince = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
		    			// Double quotes are removed because the content is written between double
		    			// quotes.
		    			String content = map.getString("CONTENT").replace("\"", "");
		    			// This check runs after the fields above are read, so a line that lacks
		    			// MDN or CALLMDN fails before it gets here.
		    			if(StringUtils.isBlank(TASKID)){
		    				logger.info("InsertSubmitAndArriveByXuniApipc TASKID is null:" + line);
		    				continue;
		    			}
		    			StringBuffer submit = new StringBuffer("INSERT INTO `sms_submit` (`TASKID`, `MESSAGEID`, `MDN`, `RES_RESULT`, `RES_DESC`, `CALLMDN`, `RES_CONTENT`, `SP_ID`, `SEND_TIME`, `CREATE_TIME`, `CHANNELID`, `STATUS`, `NUM`, `SIZES`, `ARRIVE_TIME`, `STAT_DESC`, `UPDATE_TIME`, `SN`,  `OTYPE`, `PROVINCE`, `UID`) VALUES (");
			    		// SPID is written without quotes. SEND_TIME fills SEND_TIME, CREATE_TIME
			    		// and UPDATE_TIME. A missing integer field is written as 'null'.
			    		submit.append("'"+TASKID+"', '"+map.getString("MESSAGEID")+"', '"+mdn+"', '"+map.getString("RESULT")+"', '"+desc+"', '"+callmdn+"', \""+content+"\", "+map.getString("SPID")+", '"+map.getString("SEND_TIME")+"', ");
			    		submit.append("'"+map.getString("SEND_TIME")+"', '"+map.getInteger("CHANNELID")+"', '0', '"+map.getInteger("NUM")+"', '"+map.getInteger("SIZES")+"', '', '" + STAT_DESC+ "', '"+map.getString("SEND_TIME")+"', '"+map.getString("SN")+"', '"+OTYPE+"', '"+mdnProvince+"', '"+map.getInteger("UID")+"'");
			    		submit.append(");");
			    		submitWriter.write(submit.toString());
			    		submitWriter.write("\n");
					}else {
						String replace = line.replaceAll("report_hl,|report_yx,|report_hy,", "");
						JSONObject map = parse(replace);
		    			String TASKID = map.getString("TASKID");
		    			String mdn = map.getString("MDN");
		    			String callmdn = map.getString("CALLMDN");
		    			String arrive_time = map.getString("ARRIVE_TIME");
		    			// SENDTIME is read as epoch milliseconds; it ends up in res_content in
		    			// dashed form.
		    			String SENDTIME = REPORT_FORMAT.format(map.getLong("SENDTIME"));
		    			String OTYPE=String.valueOf(isValid(mdn));
		    			// ARRIVE_TIME is stored raw; its parsed form gives CREATE_TIME, e.g. a
		    			// value ending in 100003 becomes one ending in 10:00:03.
		    			Date date1 =REPORT_FORMAT2.parse(arrive_time);
		    			String mdnProvince = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
		    			buffer = new StringBuffer("INSERT INTO `sms_arrive` (`TASKID`, `MESSAGEID`, `MDN`, `CALLMDN`, `RESULT`, `STAT_DESC`, `ARRIVE_TIME`, `SP_ID`, `CREATE_TIME`, `STATUS`, `CHANNELID`, `SIZES`, `NUM`, `OTYPE`, `PROVINCE`, `source`, `res_content`, `SN`, `UID`) VALUES (");
		    			buffer.append("'"+TASKID+"', '"+map.getString("MESSAGEID")+"', '"+mdn+"', '"+callmdn+"', '"+map.getString("RESULT")+"', '"+map.getString("DESC")+"', '"+arrive_time+"', "+map.getString("SPID")+", '"+REPORT_FORMAT.format(date1)+"', 0");
		    			buffer.append(", '"+map.getInteger("CHANNELID")+"', '"+map.getString("SIZES")+"', '"+map.getString("NUM")+"', '"+OTYPE+"', '"+mdnProvince+"', '"+map.getString("SOURCE"));
		    			buffer.append("','"+SENDTIME+"', '"+map.getString("SN")+"', '"+map.getInteger("UID")+"');");
		    			ArriveWriter.write(buffer.toString());
		    			ArriveWriter.write("\n");
					}
				}catch (Exception e) {
					logger.error("InsertSubmitAndArriveByXuniApipc error:" + line);
				}
			}
			// The input is deleted only if it was read to the end without an exception escaping
			// this try.
			ArriveWriter.close();
			submitWriter.close();
			reader.close();
			file.delete();
			logger.info("结束");
		}catch (Exception e) {
			logger.error("InsertSubmitAndArriveByXuniApipc:", e);
		}
	}

	/**
	 * The checks run in order and the first match wins: 1 for getLt, 2 for getDx, 3 for getYd, and
	 * 4 for a number starting with "00" of at most 20 characters. Anything else gives 0.
	 */
	public static int isValid(String mdn) {
		int result = 0;
		if (mdnRegexUtil.getLt().matcher(mdn).matches()) {
			result = 1;
		} else if (mdnRegexUtil.getDx().matcher(mdn).matches()) {
			result = 2;
		} else if (mdnRegexUtil.getYd().matcher(mdn).matches()) {
			result = 3;
		} else if (mdn.startsWith("00") && mdn.length() <= 20) {
			result = 4;
		}
		return result;
	}
	
	/**
	 * Valid JSON is parsed as is. Otherwise tab-separated key=value pairs become upper-cased keys
	 * with trimmed values, and CONTENT keeps its surrounding spaces. A repeated key keeps its last
	 * value.
	 */
	public static JSONObject parse(String line) {
		JSONObject result = new JSONObject();
		if (JSON.isValid(line)) {
			result = JSONObject.parseObject(line);
		} else {
			Matcher m = pattern.matcher(line);
			String key, value;
			while (m.find()) {
				key = m.group(1).trim();
				value = "";
				if ("CONTENT".equals(key.toUpperCase())) {
					value = m.group(2);
				} else {
					value = m.group(2).trim();
				}
				result.put(key.toUpperCase(), value);
			}
		}
		return result;
	}
}
