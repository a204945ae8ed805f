/*
 * Offline tool that turns message records in text files into SQL INSERT statements, with helpers
 * for filtering phone numbers and making random timestamps. processFiles reads each .txt file of a
 * fixed folder line by line and parses each line with parse, as JSON or as tab-separated key=value
 * pairs. It normalizes and escapes the content, picks the carrier code with isValid and the
 * province with MdnProvinceUtil, and writes one statement per record through getSubmit into a
 * numbered .sql file. main calls MdnProvinceUtil.init and then getStringPhone, which copies the
 * numbers of one city from one file to another.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InsertSubmitAndArriveByXuni {

	private static final Logger logger = Logger.getLogger(InsertSubmitAndArriveByXuni.class);
    /**
     * A key is a run of characters that are neither '=' nor tab, and its value runs up to the next
     * tab, so "TASKID=1\tMDN=138" gives two pairs; a value may be empty.
     */
    protected static String parsePattern = "([^=\t]+)=([^\t]*)"; 
    protected static Pattern pattern = Pattern.compile(parsePattern);
    public static SimpleDateFormat REPORT_FORMAT2 = new SimpleDateFormat ("yyyyMMddHHmmss");
    private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
    private String   channel_fail_path = SystemMessage.getString("fail_path");
    private List<String> failDescList=Arrays.asList("UNDELIV","limit","climit","black:4","black:17","MK:0001","UN:765","MA:0002");
	/**
	 * Directories are accepted as well as .txt files, so listFiles returns both.
	 */
	class WorkFileFilter implements FileFilter {
		public boolean accept(File path) {
			if(path.isDirectory()){
                return true;
            }
			String filename = path.getName();
			if(!filename.endsWith(".txt")){
				return false;
			}
			return true;
		}
	}
	
	public void processFiles() {
		logger.info("start to processFiles ");
		final File dir = new File("/Users/devuser/software/channel4/");
		if(!dir.exists()){
			return;
		}
		final File[] files = dir.listFiles(new WorkFileFilter());
        for (int i = 0;i<files.length;i++) {
        	File file = files[i];
        	String line =null;
        	try {
        		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        		// The output name uses the index of the input in the listed array, so the first
        		// file writes submit_0.sql.
        		BufferedWriter submitWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("/Users/devuser/software/channel4/" + File.separator+ "submit_"+i+".sql")));
        	    
				int success = 0;
    			while ((line = reader.readLine()) != null){
    				JSONObject split = null;
    				// A line that makes parse throw is logged and skipped; on the key=value path,
    				// parse returns an empty object rather than null for a line with no pairs.
    				try {
    					split = parse(line);
    				}catch (Exception e2) {
    					logger.error(e2);
    					continue;
					}
    				if (split!= null) {
    					String taskid = split.getString("taskId");
    					String mdn = split.getString("mdn");
    					String callmdn = split.getString("callMdn");
    					String content = split.getString("content");
    					String sign = split.getString("sign");
    					try {
    						// The sign is prepended when ReplaceSignUtil finds none in the
    						// content; if that check throws, the whole line is skipped and the
    						// prepend is discarded.
    						if (StringUtils.isBlank(ReplaceSignUtil.getContainsSign(content))) {
    							content = sign+content;
    						}
    					}catch (Exception e2) {
    						logger.error(e2);
    						content = sign+content;
    						continue;
						}
    					// Line breaks first become spaces ("\r\n" becomes two), so the escaping
    					// below finds none. Backslash is doubled first so the backslashes added
    					// for quotes and control characters are not doubled again. getSubmit
    					// inserts this text inside double quotes without escaping it, so it relies
    					// on this step.
    					String newMsg = content.replaceAll("\r\n", "  ").replaceAll("\n", " ").replaceAll("\r", " ");
    					newMsg = newMsg.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\0", "\\0").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    					Integer size = split.getInteger("size");
    					Integer num = split.getInteger("num");
    					String channelId = split.getString("channelId");
    					String spid = split.getString("spId");
    					String sendTime = split.getString("sendTime");
    					String STAT_DESC = split.getString("extend");
    					String cmppCall = split.getString("cmppCall");
    					// OTYPE defaults to the carrier code from isValid and is replaced by the
    					// OTYPE field of cmppCall when that JSON string is present.
    					String OTYPE = String.valueOf(isValid(mdn));
    					if (StringUtils.isNotBlank(cmppCall)) {
    						OTYPE = JSON.parseObject(cmppCall).getString("OTYPE");
    					}
    					// sendTime must hold epoch milliseconds; it is rendered in the JVM default
    					// time zone as yyyy-MM-dd HH:mm:ss, and this one string feeds both
    					// SEND_TIME and CREATE_TIME.
    					Date date = new Date(Long.valueOf(sendTime));
    					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    					sdf.setTimeZone(TimeZone.getDefault());
    					String formattedDateTime = sdf.format(date);
    					String MESSAGEID="0";
    					// The province lookup uses the first 7 characters of mdn; a shorter mdn
    					// makes substring throw, and the outer catch then drops the rest of that
    					// file.
    					String mdnProvince = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
    					
    					
    					// Every record is written as a success, with result 0, a fixed success
    					// text and MESSAGEID "0".
    					Integer resResult = 0;
    					String desc = "发送成功";
    					
    		            StringBuffer submit = getSubmit(desc,taskid, MESSAGEID, mdn, callmdn, newMsg, spid, formattedDateTime, STAT_DESC, OTYPE, mdnProvince, channelId, resResult, num, size);
    		            submitWriter.write(submit.toString());
    		            submitWriter.write("\n");
    		            success ++;
    				}
		            if (success%10000 == 0) {
		            	logger.info("success:"+success);
		            	submitWriter.flush();
		            }
    			}
        		submitWriter.flush();
        		logger.info("stop to processFiles ");
        		submitWriter.close();
        		reader.close();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(line);
			}
        	
		}
		logger.info("stop to processFiles ");
	}
    
	/**
	 * Builds a map from a comma-separated file where the key is fields 0, 2 and 3 joined and the
	 * value is field 1; for example "a,b,c,d" gives "acd" -> "b". Lines with 3 or fewer fields are
	 * skipped, a repeated key keeps the last line's value, and a read error returns what was
	 * collected so far.
	 */
	public static Map<String,String> readFile(){
		Map<String, String> map = new HashMap<>();
		try {
    		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/Users/devuser/Desktop/part_aa")));
    	    String line =null;
			while ((line = reader.readLine()) != null){
				String[] split = line.split(",");
				if (split.length > 3) {
					map.put(split[0]+split[2]+split[3], split[1]);
				}
    		}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	} 
	
	public static void main(String[] args) {
		// The city lookups in getStringPhone run after this init call.
		MdnProvinceUtil.init();
		try {
			getStringPhone();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
        
	}

	/**
	 * Copies each line (one phone number per line) whose city, looked up from its first 7
	 * characters, equals the fixed city name; the count is logged and the writer flushed every
	 * 10,000 matches.
	 */
	public static void getStringPhone() throws IOException {
		File file = new File("/Users/devuser/Desktop/data/hunnan1027-1.txt");
		File done_file= new File("/Users/devuser/Desktop/data/hunnan1027-2.txt");
        String line =null;
        try {
        	BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
    		BufferedWriter submitWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(done_file)));
    	    
			int success = 0;
			while ((line = reader.readLine()) != null){
				String mdn = line;
				String city = MdnProvinceUtil.getMdnCity(mdn.substring(0, 7));
				if (!"岳阳".equals(city)) {
					continue;
				}
				submitWriter.write(mdn);
	            submitWriter.write("\n");
	            success ++;
	            if (success%10000 == 0) {
	            	logger.info("success:"+success);
	            	submitWriter.flush();
	            }
			}
    		submitWriter.flush();
    		logger.info("stop to processFiles ");
    		submitWriter.close();
    		reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(line);
		}
	}
	
	/**
	 * Builds an INSERT for sms_arrive. The arrive time is sendTime (yyyy-MM-dd HH:mm:ss) plus 0 to
	 * 4 whole seconds; it goes into ARRIVE_TIME in compact yyyyMMddHHmmss form and into
	 * CREATE_TIME unchanged, while sendTime itself goes into res_content. If getRandomTime2 fails
	 * it returns an empty string, and the parse here then throws ParseException to the caller.
	 */
	private static StringBuffer getArrive(String desc,String sendTime,String TASKID,String MESSAGEID, String mdn,String callmdn, String spid, String OTYPE, String mdnProvince, Integer channel_id,Integer result) throws ParseException {
		String arrive_time = getRandomTime2(sendTime);
		SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date1 = fdf.parse(arrive_time);
        StringBuffer buffer=new StringBuffer("INSERT INTO `sms_arrive` (`TASKID`, `MESSAGEID`, `MDN`, `CALLMDN`, `RESULT`, `STAT_DESC`, `ARRIVE_TIME`, `SP_ID`, `CREATE_TIME`, `STATUS`, `CHANNELID`, `SIZES`, `NUM`, `OTYPE`, `PROVINCE`, `source`, `res_content`) VALUES (");
        buffer.append("'" + escapeSql(TASKID) + "', '" + escapeSql(MESSAGEID) + "', '" + escapeSql(mdn) + "', '" + escapeSql(callmdn) + "', '"+result+"', '"+escapeSql(desc)+"', '" +  REPORT_FORMAT2.format(date1) + "', " + sqlNumber(spid) + ", '"+arrive_time+"', 0");
        buffer.append(", '"+channel_id+"', '"+1+"', '"+0+"', '"+escapeSql(OTYPE)+"', '"+escapeSql(mdnProvince)+"', 'api");
        buffer.append("','" + escapeSql(sendTime) + "');");
        return buffer;
	}

	/**
	 * Backslash is replaced first so the backslashes added by later replacements are not doubled;
	 * a null input returns null.
	 */
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\0", "\\0").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	/**
	 * Integers, optionally negative, go in unquoted and anything else is quoted and escaped: "123"
	 * gives 123, "12a" gives '12a'. A null is returned as null and concatenates as the bare word
	 * null.
	 */
	private static String sqlNumber(String value) {
		if (value == null || value.matches("-?\\d+")) {
			return value;
		}
		return "'" + escapeSql(value) + "'";
	}


	/**
	 * Builds an INSERT for sms_submit_202503. Unlike the other fields, content goes into double
	 * quotes without escapeSql, so callers pass it already escaped; ARRIVE_TIME is left as an
	 * empty string and STATUS as '0'.
	 */
	private static StringBuffer getSubmit(String desc,String TASKID, String MESSAGEID, String mdn, String callmdn,String content, String spid, String sendTime,String STAT_DESC, String OTYPE, String mdnProvince, String channel_id,Integer result,Integer num,Integer sizes) {
		StringBuffer submit = new StringBuffer("INSERT INTO `sms_submit_202503` (`TASKID`, `MESSAGEID`, `MDN`, `RES_RESULT`, `RES_DESC`, `CALLMDN`, `RES_CONTENT`, `SP_ID`, `SEND_TIME`, `CREATE_TIME`, `CHANNELID`, `STATUS`, `NUM`, `SIZES`, `ARRIVE_TIME`, `STAT_DESC`,  `OTYPE`, `PROVINCE`) VALUES (");
		submit.append("'" + escapeSql(TASKID) + "', '" + escapeSql(MESSAGEID) + "', '"+escapeSql(mdn)+"', '"+result+"', '"+escapeSql(desc)+"', '"+escapeSql(callmdn)+"', \"" + content + "\", " + sqlNumber(spid) + ", '"+escapeSql(sendTime)+"', ");
		submit.append("'"+escapeSql(sendTime)+"', '" + escapeSql(channel_id) + "', '0', '" + num + "', '" + sizes + "', '', '" + escapeSql(STAT_DESC) + "', '" +
		escapeSql(OTYPE) + "', '" + escapeSql(mdnProvince) + "');");
		return submit;
	}

	/**
	 * Each digit comes from nextInt(9), so it is 0 to 8 and never 9; getStringRandom(3) yields
	 * four such digits.
	 */
	public static String getStringRandom(int length) {

		String val = "";
		Random random = new Random();
		val += String.valueOf(random.nextInt(9));
		//待生成的字符，实际长度为length+1
		for(int i = 0; i < length; i++) {

			val += String.valueOf(random.nextInt(9));

		}
		return val;
	}

	/**
	 * Parses a yyyyMMdd day and returns a uniformly random instant within it as yyyy-MM-dd
	 * HH:mm:ss. The span is measured by adding one day with Calendar, so a day with a clock change
	 * gives 23 or 25 hours rather than 24. A parse failure is logged and returns an empty string.
	 */
	public static String getRandomTime(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date1 = sdf.parse(date);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date1);
			calendar.add(Calendar.DATE, 1);
			Date date2 = calendar.getTime();
			long time = date2.getTime()-date1.getTime();
			long randomTime = (long) (Math.random() * time);
			return fdf.format(new Date(date1.getTime() + randomTime));
		}catch (Exception e) {
			logger.error("getRandomTime error:",e);
		}
		return "";
	}

	public static String getRandomTime2(String date) {
		SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date1 = fdf.parse(date);
			long time = date1.getTime();
			// The cast happens before the multiply, so the offset is 0, 1000, 2000, 3000 or 4000
			// ms and never a fraction of a second; a parse failure returns an empty string.
			long randomTime = (long) (Math.random() * 5)*1000;
			return fdf.format(new Date(time + randomTime));
		}catch (Exception e) {
			logger.error("getRandomTime error:",e);
		}
		return "";
	}

	// 1: LT, 3: DX, 2: YD, 4: international, 0: unknown
	public static int isValid(String mdn) {
		// The checks run in this order, so a number matching several patterns gets the first code;
		// the international case needs a "00" prefix and at most 20 characters.
		if (mdnRegexUtil.getLt().matcher(mdn).matches()) {
			return 1;
		}
		if (mdnRegexUtil.getDx().matcher(mdn).matches()) {
			return 3;
		}
		if (mdnRegexUtil.getYd().matcher(mdn).matches()) {
			return 2;
		}
		if (mdn.startsWith("00") && mdn.length() <=20) {
			return 4;
		}
		return 0;
	}
	
    /**
     * Parses a record either as JSON or as tab-separated key=value pairs. For pairs, keys are
     * upper-cased and stored in a case-insensitive map, so getString("taskId") finds TASKID;
     * values are trimmed except CONTENT, which keeps its spaces. Example: "taskId= 7 \tcontent=
     * hi" gives TASKID "7" and CONTENT " hi". For JSON, the parsed object replaces that map, so
     * lookups depend on the JSON's own key case.
     */
    public static JSONObject parse(String line) {
        JSONObject result =  new JSONObject(new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER));
        if(JSON.isValid(line)){
            result  = JSONObject.parseObject(line);
        }else {
            Matcher m = pattern.matcher(line);
            while(m.find()){
                String key = m.group(1).trim();
                String value="";
                if("CONTENT".equals(key.toUpperCase())){
                     value = m.group(2);
                }else{
                    value = m.group(2).trim();
                }
                result.put(key.toUpperCase(), value);
            }
        }
        return result;
    }
}
