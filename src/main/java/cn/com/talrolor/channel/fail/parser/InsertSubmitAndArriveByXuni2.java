/*
 * Turns one summary CSV and a list of phone numbers into SQL INSERT statements for sms_submit and
 * sms_arrive, written to per-day files under the yi directory. Each summary row asks for a number
 * of success records and a number of failure records; both counts are spent by reading the number
 * file from the top, again and again, so a count larger than the list reuses numbers. Every record
 * gets a random send time inside the row's day, an arrive time 0 to 4 seconds later, a task id
 * from SequeuesHandler plus random digits, and a random message id. Success records carry result 0
 * with DELIVRD; failure records carry result 1 with a status drawn from failDescList.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.SequeuesHandler;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Runs processFiles when started as a thread; main calls it directly on the current thread.
 */
public class InsertSubmitAndArriveByXuni2 extends Thread{
	private static final Logger logger = Logger.getLogger(InsertSubmitAndArriveByXuni2.class);
	/**
	 * Matches tab-separated key=value pairs; a key cannot contain '=' or a tab, and a value runs
	 * up to the next tab.
	 */
	protected static String parsePattern = "([^=\t]+)=([^\t]*)";
	protected static Pattern pattern = Pattern.compile(parsePattern);
	/**
	 * Shared SimpleDateFormat that getArrive uses to print the arrive time in compact form, e.g. a
	 * time of 10:00:03 ends in "100003".
	 */
	public static SimpleDateFormat REPORT_FORMAT2=new SimpleDateFormat("yyyyMMddHHmmss"); 
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	/**
	 * Read from configuration when the instance is built; it is the root for the apipc_file input
	 * directory and the yi output directory.
	 */
	private String channel_fail_path=SystemMessage.getString("fail_path");
	/**
	 * Each failure record takes one of these entries at random, with equal odds.
	 */
	private List<String> failDescList = Arrays.asList("UNDELIV", "limit", "climit", "black:4", "black:17", "MK:0001", "UN:765", "MA:0002");
	
	/**
	 * Accepts every directory, and a plain file only when its name ends in ".csv".
	 */
	class WorkFileFilter implements FileFilter {
		public boolean accept(File path) {
			boolean isWorkdir = true;
			if (path.isDirectory()) {
				return isWorkdir;
			} else {
				String filename = path.getName();
				if (!filename.endsWith(".csv")) {
					return false;
				}

				return true;
			}
		}
	}
	
	public void run(){
		processFiles();
	}
	
	/**
	 * Handles only the fixed file 100076.csv. If that file is missing, nothing runs apart from the
	 * two log lines.
	 */
	public void processFiles(){
		logger.info("start to processFiles ");
		File mdnFile = new File(channel_fail_path + File.separator+"apipc_file"+File.separator+"mdn.txt");
		File file = new File(channel_fail_path + File.separator+"apipc_file"+File.separator+"100076.csv");
		if(file.isFile()){
			processFile(file, mdnFile);
		}
		logger.info("stop to processFiles ");
	}
	
	
	/**
	 * The sp id is the first six characters of the file name. Any exception that escapes the
	 * loops, including one caused by a name shorter than six characters, is logged at the end, and
	 * the summary file is then not deleted.
	 */
	public void processFile(File file, File mdnFile) {
		try{
			String spid = file.getName().substring(0,6);
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = null;
			// The whole summary is read into memory before any output file is opened.
			List<String> succSummarys=new ArrayList<String>();
			while ((line = reader.readLine()) != null) {
				succSummarys.add(line);
			}
            reader.close();
            // Kept outside the loops so the catch blocks can log the number line that failed.
            String mdnStr=null;
            if (mdnFile.length() == 0) {// 号码文件为空时无法生成记录
            	throw new IOException(mdnFile + " has no numbers");
            }
            for (String str : succSummarys) {
            	// Column order is date (yyyyMMdd), success count, fail count, region, content,
            	// channel id and caller prefix. A comma inside the content would shift every later
            	// column.
            	String[] succSummary= str.split(",");
            	String dateStr=succSummary[0];
            	Integer success=Integer.valueOf(succSummary[1]);
            	Integer fail=Integer.valueOf(succSummary[2]);
            	Integer region=Integer.valueOf(succSummary[3]);
            	String content=succSummary[4];
            	Integer channelId=Integer.valueOf(succSummary[5]);
            	// Backslashes and single quotes are escaped because the prefix ends up inside a
            	// single-quoted SQL literal, e.g. a\'b.
            	String mdncall=succSummary[6].replace("\\", "\\\\").replace("'", "\\'");
            	// Files are opened in append mode and named by sp id plus date, e.g. arrive_100076
            	// followed by the date string. Rows that share a date therefore add to the same
            	// pair of files.
            	BufferedWriter ArriveWriter = new BufferedWriter(new OutputStreamWriter(new
							FileOutputStream(channel_fail_path + File.separator+"yi"+File.separator+"arrive_"+spid+dateStr+".sql", true)));
				BufferedWriter submitWriter = new BufferedWriter(new OutputStreamWriter(new 
						FileOutputStream(channel_fail_path + File.separator+"yi"+File.separator+"submit_"+spid+dateStr+".sql", true)));
            	// Each pass reopens the number file at its first line. With a success count of 5
            	// and three numbers, the passes write 3 records and then 2. The empty-file check
            	// guarantees at least one line per pass, so the count always falls and the loop
            	// ends.
            	while(success.intValue()>0){
            		BufferedReader mdnReader = new BufferedReader(new InputStreamReader(new FileInputStream(mdnFile)));
            		while((mdnStr=mdnReader.readLine()) != null){
						// The count is lowered before the try, so a record that throws still uses
						// up one unit of the count.
						success--;
						try {
							String sendTime = getRandomTime(dateStr);
							// The send time minus its first two characters is passed to nextId2,
							// and the first 14 characters of the result are kept.
							// getStringRandom(3) then adds 4 more digits. An empty send time makes
							// substring throw, and only this record is skipped.
							String TASKID = SequeuesHandler.nextId2(sendTime.substring(2)).substring(0,14)+getStringRandom(3);
							String MESSAGEID=UUID.randomUUID().toString().replace("-", "");
							String[] split = mdnStr.split(",");
							String mdn=split[0];
							// getStringRandom(6) gives 7 digits; the same digits end the calling
							// number and fill STAT_DESC.
							String STAT_DESC=getStringRandom(6);
							String callmdn= mdncall+STAT_DESC;
							String OTYPE=String.valueOf(isValid(mdn));
							// The province lookup uses the first seven digits, so a number shorter
							// than seven characters throws and that record is only logged.
							String mdnProvince = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
							Integer resResult = 0;
							String desc = "发送成功";
							StringBuffer submit = getSubmit(desc, TASKID, MESSAGEID, mdn, callmdn, content, spid, sendTime, STAT_DESC, OTYPE, mdnProvince, channelId, resResult);
							submitWriter.write(submit.toString());
							submitWriter.write("\n");
							String arrDesc = "DELIVRD";
							StringBuffer buffer = getArrive(arrDesc, sendTime, TASKID, MESSAGEID, mdn, callmdn, spid, OTYPE, mdnProvince, channelId, resResult);
							ArriveWriter.write(buffer.toString());
							ArriveWriter.write("\n");
						} catch (Exception e) {
							e.printStackTrace();
							logger.error("InsertSubmitAndArriveByXuniApipc error:" + mdnStr);
						}
						// Stops in the middle of a pass so that exactly the requested number of
						// records is written.
						if(success==0){
							break;
						}
					}
					mdnReader.close();
				}

				ArriveWriter.flush();
				submitWriter.flush();

				// Same cycling as the success loop, but the submit and arrive rows get result 1.
				while(fail.intValue()>0){
					BufferedReader mdnReader = new BufferedReader(new InputStreamReader(new FileInputStream(mdnFile)));
					while((mdnStr=mdnReader.readLine()) != null){
						fail--;
						try{
							String sendTime = getRandomTime(dateStr);
							String TASKID = SequeuesHandler.nextId2(sendTime.substring(2)).substring(0,14)+getStringRandom(3);
							String MESSAGEID=UUID.randomUUID().toString().replace("-", "");
							String[] split = mdnStr.split(",");
							String mdn=split[0];
							String STAT_DESC=getStringRandom(6);
							String callmdn= mdncall+STAT_DESC;
							String OTYPE=String.valueOf(isValid(mdn));
							String mdnProvince = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
							String desc = "发送失败";
							StringBuffer submit = getSubmit(desc, TASKID, MESSAGEID, mdn, callmdn, content, spid, sendTime, STAT_DESC, OTYPE, mdnProvince, channelId, 1);
							submitWriter.write(submit.toString());
							submitWriter.write("\n");

							String failDesc = "UNDELIV";
							if(failDescList != null && failDescList.size() > 0){
								failDesc = failDescList.get(ThreadLocalRandom.current().nextInt(failDescList.size()));
							}
							StringBuffer buffer = getArrive(failDesc, sendTime, TASKID, MESSAGEID, mdn, callmdn, spid, OTYPE, mdnProvince, channelId, 1);
							ArriveWriter.write(buffer.toString());
							ArriveWriter.write("\n");
						}catch (Exception e) {
							logger.error("InsertSubmitAndArriveByXuniApipc error:" + mdnStr);
						}

						if(fail==0){
							break;
						}
					}
					mdnReader.close();
				}
				ArriveWriter.flush();
				submitWriter.flush();
				// Both writers are closed after every row; the next row reopens its files in
				// append mode.
				ArriveWriter.close();
				submitWriter.close();
			}
            // Reached only when every row has been processed without an exception escaping.
            file.delete();
			logger.info("结束");
		}catch (Exception e) {
			logger.error("InsertSubmitAndArriveByXuniApipc:", e);
		}
	}

	/**
	 * The province table is set up before processing, because every record looks up a province.
	 */
	public static void main(String[] args) {
		MdnProvinceUtil.init();
		InsertSubmitAndArriveByXuni2 insertSubmitAndArriveByXuni2 = new InsertSubmitAndArriveByXuni2();
		insertSubmitAndArriveByXuni2.processFiles();
	}
	
	
	
	
	/**
	 * The arrive time is the send time plus 0 to 4 seconds. It is stored in CREATE_TIME, and the
	 * compact form goes in ARRIVE_TIME. The send time itself goes in res_content. spid is written
	 * without quotes, so it must be numeric. An empty time from getRandomTime2 makes the parse
	 * throw ParseException.
	 */
	private static StringBuffer getArrive(String desc, String sendTime, String TASKID, String MESSAGEID, String mdn, String callmdn, String spid, String OTYPE, String  mdnProvince, Integer channel_id, Integer result) throws ParseException {
		String arrive_time = getRandomTime2(sendTime);
		SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date1 =fdf.parse(arrive_time);
		StringBuffer buffer = new StringBuffer("INSERT INTO `sms_arrive` (`TASKID`, `MESSAGEID`, `MDN`, `CALLMDN`, `RESULT`, `STAT_DESC`, `ARRIVE_TIME`, `SP_ID`, `CREATE_TIME`, `STATUS`, `CHANNELID`, `SIZES`, `NUM`, `OTYPE`, `PROVINCE`, `source`, `res_content`) VALUES (");
		buffer.append("'"+TASKID+"', '"+MESSAGEID+"', '"+mdn+"', '"+callmdn+"', '"+result+"', '"+desc+"', '"+REPORT_FORMAT2.format(date1)+"', "+spid+", '"+arrive_time+"', 0");
		buffer.append(", '"+channel_id+"', '"+1+"', '"+0+"', '"+OTYPE+"', '"+mdnProvince+"', '"+"api");
		buffer.append("','"+sendTime+"');");
		return buffer;
	}

	/**
	 * Builds only a comma-separated list of values, with no INSERT prefix. The send time appears
	 * once without quotes and once quoted.
	 */
	private static StringBuffer getSendArrive(String desc, String sendTime, String TASKID, String MESSAGEID, String mdn, String callmdn, String spid, String OTYPE, String  mdnProvince, Integer channel_id, Integer result) throws ParseException {
		String arrive_time = getRandomTime2(sendTime);
		StringBuffer buffer = new StringBuffer();
		buffer.append(
				"'" + spid + "', '" + callmdn + "', '" + TASKID + "', '" + mdn + "', '" + mdnProvince + "', '提交成功', '" + desc + "', " + sendTime + ", '" + sendTime + "', '"
						+ arrive_time + "'");
		return buffer;
	}

	/**
	 * Content goes inside double quotes; a null content is written as the word null between those
	 * quotes. ARRIVE_TIME is left empty, and STATUS, NUM and SIZES are fixed at '0', 0 and 1.
	 */
	private static StringBuffer getSubmit(String desc, String TASKID, String MESSAGEID, String mdn, String callmdn,
                                          String content, String spid, String sendTime, String STAT_DESC, String OTYPE, String mdnProvince, Integer channel_id,
                                          Integer result) {
		// 转义内容中的反斜杠和双引号
		String safeContent = content == null ? null : content.replace("\\", "\\\\").replace("\"", "\\\"");
		StringBuffer submit = new StringBuffer("INSERT INTO `sms_submit` (`TASKID`, `MESSAGEID`, `MDN`, `RES_RESULT`, `RES_DESC`, `CALLMDN`, `RES_CONTENT`, `SP_ID`, `SEND_TIME`, `CREATE_TIME`, `CHANNELID`, `STATUS`, `NUM`, `SIZES`, `ARRIVE_TIME`, `STAT_DESC`,  `OTYPE`, `PROVINCE`) VALUES (");
		submit.append("'"+TASKID+"', '"+MESSAGEID+"', '"+mdn+"', '"+result+"', '"+desc+"', '"+callmdn+"', \""+safeContent+"\", "+spid+", '"+sendTime+"', ");
		submit.append("'"+sendTime+"', '"+channel_id+"', '0', '"+0+"', '"+1+"', '', '" + STAT_DESC+ "', '"+OTYPE+"', '"+mdnProvince+"'");
		submit.append(");");
		return submit;
	}
	/**
	 * Returns length plus one digits, each from 0 to 8, because nextInt(9) never yields 9. For
	 * example, length 3 gives four digits such as "5028".
	 */
	public static String getStringRandom(int length) {
		
		Random random = new Random();
		String str = String.valueOf(random.nextInt(9));
		// 长度为几就循环几次
		for (int i = 0; i < length; ++i) {
			int number = random.nextInt(9);
			str+=number;
		}
		return str;

	}
	
	/**
	 * Parses a yyyyMMdd day, adds one calendar day and picks an offset in [0, diff). On a normal
	 * day diff is 86,400,000 ms, so the result falls between 00:00:00 and 23:59:59 of that day. It
	 * returns "" if the date cannot be parsed.
	 */
	public static String getRandomTime(String date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date1 = sdf.parse(date);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date1);
			calendar.add(Calendar.DATE, 1);
			Date date2 = calendar.getTime();
			  //毫秒ms
            long diff = date2.getTime()-date1.getTime();
			long randomTime = (long)(Math.random()*diff);
			return fdf.format(new Date(date1.getTime()+randomTime));
		} catch (Exception e) {
			logger.error("getRandomTime error:", e);
		}
		return "";
	}
	
	/**
	 * The offset is (long)(Math.random()*5) seconds, which truncates to a whole number from 0 to
	 * 4. It returns "" if the input cannot be parsed.
	 */
	public static String getRandomTime2(String date){
		SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date1 = fdf.parse(date);
            long time = date1.getTime();
			return fdf.format(new Date(time + ((long)(Math.random()*5)*1000)));
		} catch (Exception e) {
			logger.error("getRandomTime error:", e);
		}
		return "";
	}
	
	/**
	 * The checks run in order and the first match wins: 1 for getLt, 3 for getDx, 2 for getYd, and
	 * 4 for a number starting with "00" of at most 20 characters. Anything else gives 0.
	 */
	public static int isValid(String mdn) {
		int result = 0;
		if (mdnRegexUtil.getLt().matcher(mdn).matches()) {
			result = 1;
		} else if (mdnRegexUtil.getDx().matcher(mdn).matches()) {
			result = 3;
		} else if (mdnRegexUtil.getYd().matcher(mdn).matches()) {
			result = 2;
		} else if (mdn.startsWith("00") && mdn.length() <= 20) {
			result = 4;
		}
		return result;
	}
	
	/**
	 * Valid JSON is parsed as is. Otherwise each key=value pair becomes an upper-cased key with a
	 * trimmed value, except CONTENT, which keeps its spaces; "mdn= 138\tcontent= hi " gives MDN
	 * "138" and CONTENT " hi ". A repeated key keeps its last value.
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
