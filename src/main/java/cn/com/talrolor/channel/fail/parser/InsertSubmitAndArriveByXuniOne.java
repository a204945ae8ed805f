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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InsertSubmitAndArriveByXuniOne extends Thread{
	private static final Logger logger = Logger.getLogger(InsertSubmitAndArriveByXuniOne.class);
	
	protected static String parsePattern = "([^=\t]+)=([^\t]*)";
	protected static Pattern pattern = Pattern.compile(parsePattern);
	public static SimpleDateFormat REPORT_FORMAT2 = new SimpleDateFormat("yyyyMMddHHmmss");
	
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	private String channel_fail_path = SystemMessage.getString("fail_path");
	private List<String> failDescList = Arrays.asList("UNDELIV","MK:0001","UN:765","MA:0002","MA:0033","DB:0007");
	
	class WorkFileFilter implements FileFilter {
		@Override
		public boolean accept(File path) {
			if (path.isDirectory()) {
				return true;
			}
			String filename = path.getName();
			if (!filename.endsWith(".csv")) {
				return false;
			}
			return true;
		}
	}


	@Override
	public void run() {
		processFiles();
	}
	
	public void processFiles() {
		logger.info("start to processFiles ");
		File mdnFile = new File(channel_fail_path + File.separator + "apipc_file" + File.separator +"mdn.txt");
		File file = new File(channel_fail_path + File.separator + "apipc_file" + File.separator + "100080.csv");
		if(file.isFile()){
			processFile(file, mdnFile);
		}
		logger.info("stop to processFiles ");
	}
	
	public void processFile(File file, File mdnFile){
		List<String> cenList = new ArrayList<String>();
		cenList.add("【兔喜生活】您的韵达快递包裹尚未取走，请凭{code}及时领取，有问题请及时联系");
		cenList.add("【兔喜生活】您的申通快递包裹尚未取走，请凭{code}及时到店领取，有问题请及时联系");
		cenList.add("【兔喜生活】您的中通快递包裹尚未取走，请凭{code}及时到便利店领取，有问题请及时联系");
		cenList.add("【兔喜生活】您的极兔速递包裹尚未取走，请凭{code}及时到便利店领取，有问题请及时联系");
		
		try {
			String spid = file.getName().substring(0,6);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = null;
			List<String> succSummarys = new ArrayList<String>();
			while((line = reader.readLine())!=null ){
				succSummarys.add(line);
			}
			reader.close();
			
			String mdnStr = null;
			if (mdnFile.length() == 0) {// 号码文件为空时无法生成记录
				throw new IOException(mdnFile + " has no numbers");
			}
			for (String str:succSummarys) {
				String[] succSummary = str.split(",");
				String dateStr = succSummary[0];
				Integer success = Integer.valueOf(succSummary[1]);
				Integer fail = Integer.valueOf(succSummary[2]);
				Integer.valueOf(succSummary[3]);
				Integer channelId = Integer.valueOf(succSummary[5]);
				String mdncall = succSummary[6].replace("\\", "\\\\").replace("'", "\\'");
				BufferedWriter ArriveWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(channel_fail_path + File.separator + "arrive_" + spid + dateStr + ".sql", true)));
				BufferedWriter submitWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(channel_fail_path + File.separator + "submit_" + spid + dateStr + ".sql", true)));
				
				while(success > 0){
					String STAT_DESC = "32";
					BufferedReader mdnReader = new BufferedReader(new InputStreamReader(new FileInputStream(mdnFile)));
					while((mdnStr = mdnReader.readLine())!=null ){
						success--;
						try {
							String n6 = getStringRandom1(5, null);
							String content = cenList.get(ThreadLocalRandom.current().nextInt(cenList.size())).replaceAll("\\{code\\}", n6);
							String sendTime = getRandomTime(dateStr);
							String TASKID = sendTime + getStringRandom(3);
							String MESSAGEID = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
							String channelMESSAGEID = UUID.randomUUID().toString().replace("-", "").substring(0, 18);

							String[] split = mdnStr.split(",");
							String mdn = split[0];
				
							if(success%1000 == 0){
								STAT_DESC = getStringRandom(5);
							}
							
							String callmdn = mdncall + STAT_DESC;
							String OTYPE = isValid(mdn);
							
							String mdnProvince = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
							String resResult = "Success";
							String arrDesc ="DELIVRD";
							
							StringBuffer buffer = getArrive(arrDesc, sendTime, TASKID, MESSAGEID, channelMESSAGEID, mdn, callmdn, STAT_DESC, spid, OTYPE,mdnProvince, content, channelId,resResult);
							ArriveWriter.write(buffer.toString());
							ArriveWriter.write("\n");
						}catch (Exception e) {
							logger.error("InsertSubmitAndArriveByXuniApipc error:" + line);
						}
						if(success == 0){
							break;
						}
					}
					mdnReader.close();
				}
				
				ArriveWriter.flush();
				submitWriter.flush();
				
				while(fail > 0){
					String STAT_DESC = "32";
					BufferedReader mdnReader = new BufferedReader(new InputStreamReader(new FileInputStream(mdnFile)));
					while((mdnStr = mdnReader.readLine())!=null ){
						fail--;
						try {
							String n6 = getStringRandom1(5, null);
							String content = cenList.get(ThreadLocalRandom.current().nextInt(cenList.size())).replaceAll("\\{code\\}", n6);
							String sendTime = getRandomTime(dateStr);
							String TASKID = sendTime + getStringRandom(3);
							String MESSAGEID = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
							String channelMESSAGEID = UUID.randomUUID().toString().replace("-", "").substring(0, 18);

							String[] split = mdnStr.split(",");
							String mdn = split[0];
				
							if(fail%1000 == 0){
								STAT_DESC = getStringRandom(5);
							}
							
							String callmdn = mdncall + STAT_DESC;
							String OTYPE = isValid(mdn);
							
							String mdnProvince = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
							String failDesc ="UNDELIV";
							if(failDescList != null && failDescList.size()>0){
								failDesc = failDescList.get(ThreadLocalRandom.current().nextInt(failDescList.size()));
							}
							StringBuffer buffer = getArrive(failDesc, sendTime, TASKID, MESSAGEID, channelMESSAGEID, mdn, callmdn, STAT_DESC, spid, OTYPE,mdnProvince, content, channelId,"Faild");
							ArriveWriter.write(buffer.toString());
							ArriveWriter.write("\n");
						}catch (Exception e) {
							logger.error("InsertSubmitAndArriveByXuniApipc error:" + line);
						}
						if(fail == 0){
							break;
						}
					}
					mdnReader.close();
				}
				
				ArriveWriter.flush();
				submitWriter.flush();
				
				ArriveWriter.close();
				submitWriter.close();
			}
			file.delete();
			logger.info("结束");
		} catch (Exception e) {
			logger.error("InsertSubmitAndArriveByXuniApipc:", e);
		}
	}
	
	public static void main(String[] args) {
		MdnProvinceUtil.init();
		InsertSubmitAndArriveByXuniOne insertSubmitAndArriveByXuniOne = new InsertSubmitAndArriveByXuniOne();
		insertSubmitAndArriveByXuniOne.processFiles();
	}
	
	private static StringBuffer getArrive(String desc, String sendTime,
			String TASKID, String MESSAGEID, String channelMESSAGEID,
			String mdn, String callmdn, String Sub_Code, String spid,
			String OTYPE, String mdnProvince, String conten, Integer channel_id, String result) throws ParseException {
		
		SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String sendTime1 = fdf.format(sdf.parse(sendTime));
		String arrive_time =getRandomTime2(sendTime1);
		
		StringBuffer buffer = new StringBuffer(
				"INSERT INTO `report` (`Msg_Batch_No`," +
				  "`Enterprise_Msg_Id`, " +
				  "`Channel_Msg_Id`, " +
				  "`Phone_No`," +
				  "Product_Channel_Id, " +
				  "`SP_Number`," +
				  "Sub_Code, " +
				  "`Operator`, " +
				  "`Area_Name`, " +
				  "`Content`, " +
				  "`Data_Status_Code`," +
				  "Enterprise_User_Id, " +
				  "`Signature`, " +
				  "`Sequence`, "+
				   " `Protocol_Type_Code`, " +
				   "`Status_Code`, " +
				   "`Native_Status`, " +
				   "`Status_Date`, " +
				   "`Submit_Date`,"+
				   "Submit_Description) " +
				   "VALUES (");
		
		buffer.append("'" + TASKID + "', '" + MESSAGEID + "', '" + channelMESSAGEID + "', '" + mdn + "', '" + channel_id + "', '" + callmdn + "', '"
			+ Sub_Code + "', '" + OTYPE + "', '" + mdnProvince + "', '" + conten + "', '" + 0 + "', 'user01', '【兔喜生活】', '" + 0 + "', 'Cmpp");
		buffer.append("', '" + result + "', '" + desc + "', '" + arrive_time + "', '" + sendTime1 + "', 'Success');");
		return buffer;
	}
	
	public static String getStringRandom(int length) {
        Random random = new Random();
        String str = String.valueOf(random.nextInt(9));
        for (int i = 0; i < length; i++) {
        	str += random.nextInt(9);
        }
        return str;   
    }
	
	public static String getRandomTime(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat fdf = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
		      Date date1 = sdf.parse(date);
		      Calendar calendar = Calendar.getInstance();
		      calendar.setTime(date1);
		      calendar.add(Calendar.DATE, 1);
		      Date date2 = calendar.getTime();
		      long time = date2.getTime() - date1.getTime();
		      long randomTime = (long) (Math.random() * time);
		      return fdf.format(new Date(date1.getTime() + randomTime));
		} 
		catch (Exception e) {
		      logger.error("getRandomTime error:", e);
		      return "";
		}
	}
	
	public static String getRandomTime2(String date) {
		SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
		      Date date1 = fdf.parse(date);
		      long time = date1.getTime();
		      return fdf.format(new Date(time + (long)(Math.random() * 5) * 1000));
		} 
		catch (Exception e) {
		      logger.error("getRandomTime error:", e);
		      return "";
		}
	}
	
	public static String isValid(String mdn) {
		if (mdnRegexUtil.getLt().matcher(mdn).matches()) {
			return "sgi";
		}
		if (mdnRegexUtil.getDx().matcher(mdn).matches()) {
			return "smg";
		}
		if (mdnRegexUtil.getYd().matcher(mdn).matches()) {
			return "cmp";
		}
		return "Unkown";
	}
	
	public static JSONObject parse(String line) {
		JSONObject result = new JSONObject();
		if (JSON.isValid(line)) {
			result = JSONObject.parseObject(line);
		} else {
			Matcher m = pattern.matcher(line);
			while (m.find()) {
				String key = m.group(1).trim();
				String value = "";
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
	
	public static String getStringRandom1(int len, String frist) {
        Random random = new Random();
        String str = frist;
        if(StringUtils.isBlank(str)){
        	str = String.valueOf(random.nextInt(9));
        }
        for (int i = 0; i < len; i++) {
        	str += random.nextInt(9);
        }
        return str;
    }
}
