/*
 * Runs as a polling thread that drains line-based log files from one directory, resuming each file
 * from a side progress file and archiving it once every line is handled. Each instance is bound to
 * one type string, which picks the line handling: most lines are tagged and forwarded to the
 * message queue, channel report and reply lines go to per-channel topics, and arrive-timeout lines
 * are matched to their submit record through Redis or MySQL and turned into status reports.
 * Timeout files are spread over batches of worker threads that all call back into this same
 * instance, so they share its fields. A report whose send throws is written to a dated fail file,
 * and a timeout line whose submit row cannot be found yet goes to a separate timeout file.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.sms.mq.SendToMQInterface;
import cn.com.talrolor.sms.mq.SendToRedisHandler;
import cn.com.talrolor.util.CountryCodeHandler;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MMSCMPPChannelIdHandler;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Each instance loops forever once started; the type given to the constructor picks both the
 * branch in processFiles and the per-line handling in processFile.
 */
public class FailChannelLogParser extends Thread{
	private static final Logger logger = Logger.getLogger(FailChannelLogParser.class);
	private long startTime;
	/**
	 * Files modified within this many seconds are rejected by WorkFileFilter, so files still being
	 * written wait for a later pass; with 60 a file must be untouched for over a minute.
	 */
	private int activeSeconds=60;//变动文件间隔
	private static final String SUFFIX_PROCESS_FILE = ".pro";
	/**
	 * Directory for the .pro progress files, one per input file, named after the input file.
	 */
	private static String processFile_path = SystemMessage.getString("processFile_path");
	private String type = "";
	private FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	private static String bufa_flag = SystemMessage.getString("bufa");
	/**
	 * Matches one tab-separated KEY=value field: the key stops at '=' or a tab, and the value runs
	 * to the next tab, so it may itself contain '='.
	 */
	private static String parsePattern="([^=\t]+)=([^\t]*)";
	private static Pattern pattern=Pattern.compile(parsePattern);
	private String path = "";
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	private SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmss");
	public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * Look-back window in days for every database lookup, default 3; rows must be created after
	 * the start of that day.
	 */
	private static Integer someDayAgo = SystemMessage.getInteger("someDayAgo", 3);
	private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");
	/**
	 * Redis database holding the arv_<channelId>_<messageid> SendRequest entries read by
	 * parserTimeoutlog.
	 */
	public static final int ARRIVE_REDIS_DATABASE=6;
	/**
	 * Redis database holding the one-hour duplicate counters keyed by the zf_ message id.
	 */
	public static int REDIS_MSGID_DATABASE_NUM_SUBMIT=7;//用于重复的判断

	private static String arrive_fail_path = SystemMessage.getString("arrive_fail_path");
	private static String arrive_timeout_path = SystemMessage.getString("arrive_timeout_yestoday_path","/data/flume/fail/arrive_timeout_yestoday");
	/**
	 * Static, so shared by every instance; a report string whose send throws is appended here.
	 */
	private static FileIntervalWriter fail_writer = new FileIntervalWriter(arrive_fail_path,"fail_report","txt","yyyyMMdd");
	/**
	 * Per-instance writer for timeout lines whose submit row is not found yet; created in the
	 * constructor with a minute-level file name pattern.
	 */
	private FileIntervalWriter timeout_writer = null;
	
	private static String hl_mongodbflag = SystemMessage.getString("hl_mongodbflag", "0");

    private static CountryCodeHandler countryUtil = CountryCodeHandler.getInstance();
	private static String mq_type = SystemMessage.getString("mq_type");
	
	/**
	 * Upper bound for the Redis list named after the type; above it, sms_submit and
	 * platform_arrive files wait for a later pass unless mq_type is rocket.
	 */
	private static Integer max_db_queue_size = SystemMessage.getInteger("max_db_queue_size", 100000);
	/**
	 * Maximum number of worker threads per arrive_timeout batch, default 20.
	 */
	private static Integer logparser_thread_size = SystemMessage.getInteger("logparser_thread_size", 20);
	private static MMSCMPPChannelIdHandler mmscmppChannelIdHandler = MMSCMPPChannelIdHandler.gechannelIdHandler();
	/**
	 * path is the directory polled; each instance gets its own timeout writer.
	 */
	public FailChannelLogParser(String type,String path){
		this.type = type;
		this.path = path;
		timeout_writer = new FileIntervalWriter(arrive_timeout_path,"arrive_fail_","_timeout","yyyyMMddHHmm");
	}
	
	/**
	 * Accepts directories, and accepts files only if their name starts with one of the listed
	 * prefixes and they have been idle for more than activeSeconds. Example: a submit_ file last
	 * touched 30 s ago is rejected now and accepted on a later pass once 60 s have passed.
	 */
	class WorkFileFilter implements FileFilter{
		@Override
		public boolean accept(File path) {
			if (path.isDirectory()){
				return true;
			}
			String filename = path.getName();
			
			// Refreshed on every call, so each file's age is measured at the moment it is checked.
			startTime=System.currentTimeMillis();			
			if(startTime-path.lastModified()<=activeSeconds*1000){
				return false;
			}
			if (filename.startsWith("submit_")
			    ||filename.startsWith("arrive_")
				||filename.startsWith("sms_reply_")
				||filename.startsWith("reply_")
				||filename.startsWith("api_")
				||filename.startsWith("uuid_")
				||filename.startsWith("fail_")
				||filename.startsWith("channel_")
				||filename.startsWith("sms_fail_")
			){
				return true;
			}
			return false;
		}
		
	}

	/**
	 * Loops forever with a one-minute pause between passes. An exception or interrupt is only
	 * printed, so a failing pass never ends the thread.
	 */
	@Override
	public void run(){
		while(true){
			try {
				this.processFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(1*60*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void processFiles(){
		logger.info(this.type+",start to processFiles ");
		File dir = new File(path);
		// A missing directory ends the pass quietly; run tries again a minute later.
		if (!dir.exists()){return;}
		File[] files = dir.listFiles(new WorkFileFilter());
		// arrive_timeout files are spread over worker threads in batches; every other type runs
		// one file at a time on this thread.
		if("arrive_timeout".equals(type)){
			try {
				List<File> done = new ArrayList<File>();// 本轮已处理过的文件，处理失败的留到下一轮
			    // Each batch is at most logparser_thread_size wide, and the whole batch must
			    // finish before the directory is listed again. Example with the default of 20 and
			    // 45 eligible files: batches of 20, 20 and 5 run, then an empty listing ends the
			    // loop. Files that appear in the meantime join later batches.
			    while(files!=null&&files.length>0){
			    	int thread_size = logparser_thread_size;
					if(files!=null&&files.length<logparser_thread_size){
						thread_size = files.length;
					}
				    PoolWorker[] thread = new PoolWorker[thread_size];
					CountDownLatch cdl = new CountDownLatch(thread_size);//计数，阻塞主线程，阻塞线程数，执行完之后所有的线程全阻塞了就释放
					for(int i=0;i<thread_size;i++){
						File file = files[i];
						done.add(file);
						thread[i] = new PoolWorker(cdl,file);
						thread[i].start();
						logger.error("process arrive_timeout file:"+file.getName());
					}
					// Blocks until every worker of the batch has counted down; PoolWorker counts
					// down in finally, so a failing file cannot stall the batch.
					cdl.await();
					// The relisting excludes files already handed to a worker in this pass, so a
					// file that failed and stayed in place is retried only on the next pass of
					// run.
					files = dir.listFiles(path -> !done.contains(path) && new WorkFileFilter().accept(path));
					logger.error("process arrive_timeout files len:"+files.length);
			    }
			} catch (Exception e) {
				logger.error("PoolWorker arrive_timeout error:"+e.getMessage(),e);
			}
		}else{
			// Only regular files are handled here; directories in the listing are passed over.
			for (int i = 0; i < files.length; ++i) {
				File file = files[i];
				if (file.isFile()){
				    if("sms_submit".equals(type)||"platform_arrive".equals(type)){
				    	if("rocket".equals(mq_type)){
				    		processFile(file);
					    }else{
			                // The length of the Redis list in database 0 named after the type is
			                // compared with max_db_queue_size, and an over-full list leaves the
			                // file for a later pass. Example: a length of 120000 against the
			                // default 100000 skips the file.
			                Long len = JedisUtil.llen(0,type);
			                if(len>max_db_queue_size){
								logger.info(type+",len:"+len+",maxlen="+max_db_queue_size);
							}else{
								processFile(file);
							}
					    }
						
				    }else{
				    	processFile(file);
				    }
				}

			}
		}
		logger.info(this.type+",stop to processFiles ");
	}
	/**
	 * Runs processFile for one file on its own thread and always counts the shared latch down,
	 * whether the file succeeds or throws.
	 */
	public class PoolWorker extends Thread {
		private File file;
		private CountDownLatch cdl; 

		public PoolWorker(CountDownLatch cdl,File file){
			this.file = file;
			this.cdl = cdl;
		}
		@Override
		public void run() {
			try {
				processFile(file);
			} catch (Exception e) {
			    logger.info(e.getMessage(),e);
				return;
			} finally {
				cdl.countDown();
			}
			
		}
	}
	/**
	 * Reads the file from its saved position, handles each non-blank line according to type, and
	 * records progress after each line. At the end it deletes the progress file and moves the
	 * input to backup. If an exception occurs, the input and its progress file stay in place, so a
	 * later pass resumes at the line that failed.
	 */
	private void processFile(File file){
		BufferedReader reader = null;
		BufferedWriter writer = null;
		Jedis jedis = null;
		Pipeline pipeline = null;
		try {
			// 跳过空文件
			if (0 == file.length()){
				logger.info("skip empty file(" + file.getAbsolutePath() + ")");
				try{
					file.delete();
				}catch (Exception e) {
					logger.warn("Failed to delete " + file.getAbsolutePath(), e);
				}
				return;
			}
			logger.info("processing " + file.getAbsolutePath());
			// 处理文件与处理断点
			File processFile_dir = new File(processFile_path);
			if(!processFile_dir.exists()){
				processFile_dir.mkdirs();
			}
			String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE;
			// The progress file's length is the number of lines already done, one character being
			// written per line below.
			long beginPos = this.loadProcessFile(processFileName);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			// Opened in append mode, so a resumed run adds to the count left by an interrupted
			// one.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));
			int processedLines = 0;
			String line = null;
			jedis = JedisUtil.getJedis(0);
			pipeline = jedis.pipelined();
			int num = 0;
			while ((line = reader.readLine()) != null) {
				 processedLines++;
				 if (beginPos < processedLines) {
		        	if(line!=null&&!"".equals(line)){
		        		logger.info(line);		
		        		String new_line = line;
		        		// When bufa is "1", a bufa=1 field is appended to lines that lack one,
		        		// except for the listed types and lines carrying the DESC=GB:0012 field.
		        		// Example: "MDN=1\tDESC=X" becomes "MDN=1\tDESC=X\tbufa=1".
		        		if("1".equals(bufa_flag)&&(!line.contains("bufa=1"))&&(!"update_api_task".equals(type))
		        		   &&(!"channel_report".equals(type))&&(!"channel_reply".equals(type))
		        		   &&(!"yx_3".equals(type))&&(!"deduct_sms".equals(type))&&!"sms_reply".equals(type)
		        		   &&!line.contains("DESC=GB:0012")){
		        			new_line = line+"\tbufa=1";
		        		}
		        		// For the submit, report and arrive types, form feeds are turned back into
		        		// line breaks. The double form feed must be replaced first; otherwise each
		        		// single form feed would become its own "\n".
		        		if("sms_submit".equals(type)||"sms_report".equals(type)||"platform_arrive".equals(type)||"inter_submit".equals(type)||"inter_report".equals(type)||"inter_platform_arrive".equals(type)){
		        			new_line = new_line.replace("\f\f","\r\n");
		        			new_line = new_line.replace("\f","\n");
		        		}
		        		if("arrive_timeout".equals(type)){
		        			parserTimeoutlog(new_line);
		        		}else if("channel_report".equals(type)){
		        			parserHttpChannelReport(new_line);
		        		}else if("channel_reply".equals(type)){
		        			parserHttpChannelReply(new_line);
		        		}else{
		        			String newType = type;
		        			// A SOURCE=inter line goes to the inter_ counterpart of the type, for
		        			// example sms_report becomes inter_report; a type without "sms_" is
		        			// unchanged.
		        			if(new_line!=null&&new_line.contains("SOURCE=inter")){
		        				newType = type.replace("sms_","inter_");
		        			}
		        			num++;
		        			// Syncs the queued pipeline commands every 1000 sent lines, just
		        			// before the 1000th, 2000th and later sends; any remainder is synced
		        			// in finally.
		        			if(num%1000==0){
		        				pipeline.sync();
		        			}
		        			SendToMQInterface mqInterface = MQFactory.getInstance();
		        			// deduct_sms lines go to the Redis handler instead of the configured
		        			// MQ.
		        			if("deduct_sms".equals(newType)){
		        				mqInterface = SendToRedisHandler.getInstance();
							}
		        			boolean send_result = mqInterface.send(new_line, newType, newType,pipeline);
		        			logger.info("send_result:"+send_result+",topic:"+newType+","+new_line);
		        			
		        		}
		        	}
				    // Appends one character per handled line, blank lines included, and flushes it
				    // at once, so the progress file's length keeps pace with the line count even
				    // if the process stops mid-file. In a charset such as UTF-8 that character is
				    // one byte, which loadProcessFile depends on.
				    writer.write(1);
				    writer.flush();
				}
			}
			if(writer!=null){
				writer.close();
			}
			// The progress file is removed only after every line has been handled, and it is
			// removed before backup runs.
			File processFile = new File(processFileName);
			FileUtils.deleteQuietly(processFile);
		    backup(file);

		} catch (Exception e) {
			e.printStackTrace();
			return;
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
			// Syncs any commands still queued, also after a failure, before the connection is
			// closed.
			if(pipeline!=null){
				try {
					pipeline.sync();
					pipeline.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(jedis!=null){
				jedis.close();
			}
		}
	}
	
	/**
	 * Splits at the first comma only. Example: "12,{...}" sends the JSON text to topic
	 * channel_report_12 with "report" as the last argument. A line without a comma is dropped
	 * without a log entry.
	 */
	private void parserHttpChannelReport(String line){
		if(line!=null){
			String[] ss = line.split(",",2);
			if(ss!=null&&ss.length>=2){
				String channelId = ss[0];
				String json = ss[1];
				boolean send_result = MQFactory.getInstance().send(json, "channel_report_"+channelId, "report");
				logger.info("send_result:"+send_result+",topic:channel_report_"+channelId+","+json);
			}
		}
	}
	
	/**
	 * Same split as parserHttpChannelReport; the JSON goes to channel_reply_<channelId> with
	 * "reply" as the last argument.
	 */
	private void parserHttpChannelReply(String line){
		if(line!=null){
			String[] ss = line.split(",",2);
			if(ss!=null&&ss.length>=2){
				String channelId = ss[0];
				String json = ss[1];
				boolean send_result = MQFactory.getInstance().send(json, "channel_reply_"+channelId, "reply");
				logger.info("send_result:"+send_result+",topic:channel_reply_"+channelId+","+json);
			}
		}
	}
	
	/**
	 * Turns one arrive-timeout line into a status report. It first looks for the cached
	 * SendRequest in Redis. Failing that, it searches MySQL for the submit row, then for a
	 * status=0 fallback row, and checks the resend table so that resent messages are skipped.
	 * Lines lacking CHANNELID, MESSAGEID or MDN are ignored.
	 */
	private void parserTimeoutlog(String line){
		Map record = parse(line);
		String channelId = (String)record.get("CHANNELID");
		String messageid = (String)record.get("MESSAGEID");
		String mdn = (String)record.get("MDN");
		String stat = (String)record.get("DESC");
		String arrive_time = (String)record.get("ARRIVE_TIME");
		String interSource = (String)record.get("SOURCE");
		if(channelId!=null&&messageid!=null&&mdn!=null){
			// Example: channel 12 and message id abc give the key arv_12_abc.
			String arrive_key = "arv_"+channelId+"_"+messageid;
			String callMdn = "";
		    SendRequest sendRequest = (SendRequest)JedisUtil.getObject(ARRIVE_REDIS_DATABASE,arrive_key);
			if(sendRequest!=null){
				// callMdn starts empty, so here it is always taken from the SendRequest.
				if(callMdn==null||"".equals(callMdn)){
					callMdn = sendRequest.getCallMdn();
				}
				String taskId = sendRequest.getTaskId();
				String spId = sendRequest.getSpId();
				logger.info("spId:" + spId 
		    			+",taskId:" + taskId 
		    			+",mdn: " + mdn 
		    			+ ", callMdn: " + callMdn 
		    			+ ", msgID: " + messageid 
		    			+ ", stat: " + stat);
				StringBuffer sb = new StringBuffer();
				// Builds the duplicate key from taskId, mdn and num joined by underscores;
				// messageid and channelId are then appended with no separator between them.
				sb.append("zf_").append(taskId).append("_").append(mdn).append("_").append(sendRequest.getNum()).append("_").append(messageid).append(channelId);
				String msgId = sb.toString();
				//判断是否已存在
				Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId);
				JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId, 60*60);
				JedisUtil.del(ARRIVE_REDIS_DATABASE, arrive_key);
				if (flag > 1) {
					logger.info(msgId + " is repeat");
					return;
				}
			    String source = sendRequest.getSource();
			    String submitMdn = sendRequest.getMdn();
			    // The report is international when the submitted number starts with 00 or the
			    // SendRequest source contains "inter".
			    if(submitMdn.startsWith("00")||(StringUtils.isNotBlank(source)&&(source.contains("inter")))){
			    	writeInterReport(sendRequest,record);
				}else{
					writeReport(sendRequest,record);
				}
				
			}else{
				// isTimeOut is set once the first query misses. It matters only when the fallback
				// row is found, because that row is then updated after the report is sent.
				boolean isTimeOut = false;
				JSONObject submit = null;
				// With no SendRequest, the log line's own MDN and SOURCE choose between the SMS
				// and INTER tables.
				if(mdn.startsWith("00")||(StringUtils.isNotBlank(interSource)&&(interSource.contains("inter")))){
					submit = getInterSubmitFromMysql(record);
				}else{
					submit = getSubmitFromMysql(record);
				}
				if(submit==null){
					if(mdn.startsWith("00")||(StringUtils.isNotBlank(interSource)&&(interSource.contains("inter")))){
						submit = getInterSubmitFromMysqlNoSubmit(record);
					}else{
						submit = getSubmitFromMysqlNoSubmit(record);
					}
					isTimeOut = true;
					if(submit==null){
						// When no row is found at all, a resend record for this message id drops
						// the report.
						String id = getAgainSubmitFromMysql(channelId,mdn,messageid);
						if(id!=null&&!"".equals(id)){
							logger.info("report again_send,not process, id:"+id+","
				        			+ "channelId: " + channelId 
				        			+",mdn: " + mdn 
				        			+ ", callMdn: " + callMdn 
				        			+ ", msgID: " + messageid 
				        			+ ", stat: " + stat);
							return;
						}
					}
					// If there is still no row and the arrival time is under 72 hours old
					// (259,200,000 ms), the raw line is parked in the timeout file and nothing is
					// sent. An unparsable time counts as now, so it is parked too. A missing or
					// older time falls through with no row, and nothing is emitted.
					if(submit==null){
						Date arrive_date = null;
						if(arrive_time!=null){
							try {
								String[] parsePatterns = { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" };
								arrive_date = DateUtils.parseDate(arrive_time,parsePatterns);
							} catch (ParseException e) {
								logger.info(arrive_time+"_"+e.getMessage(),e);
								arrive_date = new Date();
							}
							Date now = new Date();
							if((now.getTime()-arrive_date.getTime())<72*60*60*1000){
								logger.info("mdn:"+mdn+",pa_id:"+channelId+",messageid:"+messageid+",has no submit!");
								//写文件
								timeout_writer.writeRecord(line);
								return;
							}
						}
						
					}
				}
				if(submit!=null){
					logger.info("submit:"+submit);
					// SENDTIME is rewritten as epoch milliseconds in text. An unparsable value
					// becomes the current time; a blank or missing value is left as it is.
					String send_time = (String)submit.get("SENDTIME");
					Date date = new Date();
	                if(send_time!=null&&!"".equals(send_time)){
			        	try {
			        		String[] parsePatterns = { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" };
							date = DateUtils.parseDate(send_time,parsePatterns);
						} catch (ParseException e) {
							logger.info(send_time+"_"+e.getMessage(),e);
							date = new Date();
						}
		                submit.put("SENDTIME", date.getTime()+"");
	                }
	                // REPORTRESULT, which only the SMS_SUBMIT queries supply, decides SOURCE
	                // through getMsgType. Otherwise SOURCE is derived from the task id and the
	                // channel.
	                if(submit.containsKey("REPORTRESULT")){
	                	String msgType = getMsgType(submit.getString("REPORTRESULT"));
	                	submit.put("SOURCE", msgType);
	                }else{
	                	String taskid = submit.getString("TASKID");
		                // The 13th character of a task id of at least 18 characters acts as the
		                // server id, and "2" selects the web branch. Example: server id "2" with
		                // channel 5001 gives mmsweb; server id "1" with an MDN starting 00 gives
		                // interapi. Where Integer.valueOf is reached, a non-numeric channel id
		                // throws NumberFormatException, which ends the file in processFile's
		                // catch. Shorter task ids leave SOURCE unset.
		                if(taskid!=null&&taskid.length()>=18){
		                	String serverId = taskid.substring(12,13);
		                	if(!"2".equals(serverId)){
		                		if(mdn.startsWith("00")){
		                			submit.put("SOURCE", "interapi");
					        	}else if((channelId != null&&Integer.valueOf(channelId)>=5000)||mmscmppChannelIdHandler.getChannels().containsKey(channelId)){
					        		submit.put("SOURCE", "mmsapi");
					        	}else{
					        		submit.put("SOURCE", "api");
					        	}
				    		}else{
				    			if((channelId != null&&Integer.valueOf(channelId)>=5000)||mmscmppChannelIdHandler.getChannels().containsKey(channelId)){
				    				submit.put("SOURCE", "mmsweb");
					        	}else if(mdn.startsWith("00")||(StringUtils.isNotBlank(interSource)&&(interSource.contains("inter")))){
					        		submit.put("SOURCE", "inter");
								}else{
									submit.put("SOURCE", "web");
								}
				    		}
		                }
	                }
	
	                //如果是重新发送的话，不发送状态报告
					String id = getAgainSubmitFromMysql(submit);
					if(id!=null&&!"".equals(id)){
						String taskId = submit.getString("TASKID");
						String spId = submit.getString("SPID");
						logger.info("report again_send,not process, spId:"+spId+","
			        			+ "taskId: " + taskId 
			        			+",mdn: " + mdn 
			        			+ ", callMdn: " + callMdn 
			        			+ ", msgID: " + messageid 
			        			+ ", stat: " + stat);
						return;
					}
					// Every report sent from the database path carries ARRIVETIMEOUT=0.
					submit.put("ARRIVETIMEOUT", "0");
					String source = submit.getString("SOURCE");
					// Routing now uses the derived SOURCE, so an MDN starting 00 or a source such
					// as inter or interapi goes to inter_report.
					if(mdn.startsWith("00")||(StringUtils.isNotBlank(source)&&(source.contains("inter")))){
						writeInterReport(submit);
					}else{
						writeReport(submit);
					}
					// A fallback row is marked status=1 with the log's message id only after its
					// report has been sent.
					if(isTimeOut){
		                if(mdn.startsWith("00")||(StringUtils.isNotBlank(source)&&(source.contains("inter")))){
		                	updateInterSubmit(submit);
						}else{
							updateSubmit(submit);
						}
		            }
				}
			}
		}
	}
	/**
	 * Maps codes 1 to 6 to source names; any other value, null included, yields api. Example: "4"
	 * gives mmsweb.
	 */
	public static String getMsgType(String source){
    	if("1".equals(source)){
    		return "api";
    	}else if("2".equals(source)){
    		return "web";
    	}else if("3".equals(source)){
    		return "mmsapi";
    	}else if("4".equals(source)){
    		return "mmsweb";
    	}else if("5".equals(source)){
    		return "aimapi";
    	}else if("6".equals(source)){
    		return "aimweb";
    	}
    	return "api";
    }
	
	/**
	 * Looks up one MongoDB sms_submit_timeout document by PA_ID, MESSAGEID and MDN. It returns
	 * null without querying when the channel or message id is missing, while MDN may be null in
	 * the filter.
	 */
	public DBObject getSubmit(Map record){
		DBObject obj = new BasicDBObject();
		String pa_id = (String)record.get("CHANNELID");
		String messageid = (String)record.get("MESSAGEID");
		String mdn = (String)record.get("MDN");
		if(pa_id!=null&&messageid!=null){
			obj.put("PA_ID", pa_id);
			obj.put("MESSAGEID", messageid);
			obj.put("MDN", mdn);
			DBObject submit = MongoDBManager.getInstance().findOne("sms_submit_timeout",obj);
			return submit;
		}
		return null;
	}
	
	/**
	 * Finds one SMS_SUBMIT row for the channel and number whose messageid starts with the log's
	 * message id and that was created within the look-back window. The row is merged with the
	 * log's RESULT, DESC and ARRIVE_TIME into a report JSON. Returns null on missing input, on no
	 * row, or on any exception.
	 */
	public JSONObject getSubmitFromMysql(Map record){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			String channelId = (String)record.get("CHANNELID");
			String messageid = (String)record.get("MESSAGEID");
			String mdn = (String)record.get("MDN");
			String result = (String)record.get("RESULT");
			String desc = (String)record.get("DESC");
			String arrive_time = (String)record.get("ARRIVE_TIME");
			if(channelId==null||mdn==null||messageid==null){
				return null;
			}
			// Only the first 50 characters serve as the LIKE prefix; a 60-character id matches
			// rows that start with its first 50.
			if(messageid.length()>50){
				messageid = messageid.substring(0, 50);
			}
			conn = DbUtil.getConnection();
			// The starting literal is always replaced by the computed window start below.
			String day = "2019-02-01";
			Calendar c = Calendar.getInstance();
			// The window start is today minus someDayAgo days, formatted yyyy-MM-dd; with 3 it is
			// the date three days back, and rows must be created after its midnight.
			c.add(Calendar.DAY_OF_MONTH, 0-someDayAgo);
			day = fst.format(c);
			String selectSql = "select id,taskid,sp_id,status,sizes,num,callmdn,send_time,sn,res_content,messageid,"
				+ "arrive_time,report_result"
				+ " from SMS_SUBMIT where channelid=? and mdn=?  and messageid like ? "
				+ "and create_time>str_to_date(?,'%Y-%m-%d') limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, channelId);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, messageid+"%");
			selectStatement.setString(4, day);
	        ResultSet rs = selectStatement.executeQuery();
	        if(rs.next()){
	        	JSONObject json = new JSONObject();
	        	String taskid = rs.getString("taskid");
	        	String spid = rs.getString("sp_id");
	        	String sizes = rs.getString("sizes");
	        	String num = rs.getString("num");
	        	String callmdn = rs.getString("callmdn");
	        	String send_time = rs.getString("send_time");
	        	String new_messageid = rs.getString("messageid");
	        	String sn = rs.getString("sn");
	        	String content = rs.getString("res_content");
	        	String id = rs.getString("id");
	        	String status = rs.getString("status");
	        	String key = rs.getString("arrive_time");
	        	String reportResult = rs.getString("report_result");
	        	
	        	json.put("TASKID", taskid);
	        	json.put("SPID",spid);
	        	json.put("SIZES", sizes);
	        	json.put("NUM", num);
	        	json.put("CALLMDN",callmdn);
	        	// MESSAGEID is the stored value, which may be longer than the truncated prefix
	        	// used in the query.
	        	json.put("MESSAGEID", new_messageid);
	        	json.put("CHANNELID", channelId);
	        	json.put("MDN", mdn);
	        	json.put("RESULT", result);
	        	json.put("DESC", desc);
	        	json.put("ARRIVE_TIME", arrive_time);
	        	json.put("SENDTIME", send_time);
	        	json.put("CONTENT", content);
	        	json.put("ID", id);
	        	json.put("STATUS", status);
	        	if(sn!=null&&!"".equals(sn)){
	        		json.put("SN", sn);
	        	}
	        	if(StringUtils.isNotBlank(reportResult)){
		        	json.put("REPORTRESULT", reportResult);
	        	}
	        	// The arrive_time column holds comma-separated tokens whose G and F prefixes
	        	// become GID and FCID. Example: "G12,F34" gives DYNCKEY {GID:12, FCID:34}. Other
	        	// tokens are ignored, and an empty object is still attached when none match.
	        	if(StringUtils.isNotBlank(key)){
	        		JSONObject dynckey = new JSONObject();
	        		String[] keys = key.split(",");
	        		for(String k:keys){
	        			if(k.startsWith("G")){
	        				dynckey.put("GID", k.substring(1));
	        			}
	        			if(k.startsWith("F")){
	        				dynckey.put("FCID", k.substring(1));
	        			}
	        		}
	        		json.put("DYNCKEY", dynckey);
	        	}
				return json;
	    	}
		}catch(Exception ex){
			ex.printStackTrace();
			logger.error(ex);
		}finally{
			try {
				if (selectStatement!=null) selectStatement.close();
				if (conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return null;
	}
	
	/**
	 * Same lookup against INTER_SUBMIT. This query reads neither report_result nor arrive_time, so
	 * the result never has REPORTRESULT or DYNCKEY.
	 */
	public JSONObject getInterSubmitFromMysql(Map record){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			String channelId = (String)record.get("CHANNELID");
			String messageid = (String)record.get("MESSAGEID");
			String mdn = (String)record.get("MDN");
			String result = (String)record.get("RESULT");
			String desc = (String)record.get("DESC");
			String arrive_time = (String)record.get("ARRIVE_TIME");
			if(channelId==null||mdn==null||messageid==null){
				return null;
			}
			if(messageid.length()>50){
				messageid = messageid.substring(0, 50);
			}
			conn = DbUtil.getConnection();
			String day = "2019-02-01";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 0-someDayAgo);
			day = fst.format(c);
			String selectSql = "select id,taskid,sp_id,status,sizes,num,callmdn,send_time,sn,res_content,messageid from "
				+ "INTER_SUBMIT where channelid=? and mdn=?  and messageid like ? "
				+ "and create_time>str_to_date(?,'%Y-%m-%d') limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, channelId);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, messageid+"%");
			selectStatement.setString(4, day);
	        ResultSet rs = selectStatement.executeQuery();
	        if(rs.next()){
	        	JSONObject json = new JSONObject();
	        	String taskid = rs.getString("taskid");
	        	String spid = rs.getString("sp_id");
	        	String sizes = rs.getString("sizes");
	        	String num = rs.getString("num");
	        	String callmdn = rs.getString("callmdn");
	        	String send_time = rs.getString("send_time");
	        	String new_messageid = rs.getString("messageid");
	        	String sn = rs.getString("sn");
	        	String content = rs.getString("res_content");
	        	String id = rs.getString("id");
	        	String status = rs.getString("status");
	        			
	        	json.put("TASKID", taskid);
	        	json.put("SPID",spid);
	        	json.put("SIZES", sizes);
	        	json.put("NUM", num);
	        	json.put("CALLMDN",callmdn);
	        	json.put("MESSAGEID", new_messageid);
	        	json.put("CHANNELID", channelId);
	        	json.put("MDN", mdn);
	        	json.put("RESULT", result);
	        	json.put("DESC", desc);
	        	json.put("ARRIVE_TIME", arrive_time);
	        	json.put("SENDTIME", send_time);
	        	json.put("CONTENT", content);
	        	json.put("ID", id);
	        	json.put("STATUS", status);
	        	if(sn!=null&&!"".equals(sn)){
	        		json.put("SN", sn);
	        	}
				return json;
	    	}
		}catch(Exception ex){
			ex.printStackTrace();
			logger.error(ex);
		}finally{
			try {
				if (selectStatement!=null) selectStatement.close();
				if (conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return null;
	}
	
	/**
	 * Fallback lookup for a status=0 SMS_SUBMIT row of the same channel and number whose messageid
	 * equals the literal "1", within the window. The report takes MESSAGEID from the log record,
	 * not from the row.
	 */
	public JSONObject getSubmitFromMysqlNoSubmit(Map record){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			String channelId = (String)record.get("CHANNELID");
			String messageid = "1";
			String mdn = (String)record.get("MDN");
			String result = (String)record.get("RESULT");
			String desc = (String)record.get("DESC");
			String arrive_time = (String)record.get("ARRIVE_TIME");
			// Only the channel and the number can be null here, since messageid is a constant.
			if(channelId==null||mdn==null||messageid==null){
				return null;
			}
			conn = DbUtil.getConnection();
			String day = "2020-02-01";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 0-someDayAgo);
			day = fst.format(c);
			String selectSql = "select id,taskid,sp_id,status,sizes,num,callmdn,send_time,sn,res_content,messageid,"
				+ "arrive_time,report_result"
				+ " from SMS_SUBMIT where status=0 and channelid=? and mdn=? and messageid=? "
				+ "and create_time>str_to_date(?,'%Y-%m-%d') limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, channelId);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, messageid);
			selectStatement.setString(4, day);
	        ResultSet rs = selectStatement.executeQuery();
	        if(rs.next()){
	        	JSONObject json = new JSONObject();
	        	String taskid = rs.getString("taskid");
	        	String spid = rs.getString("sp_id");
	        	String sizes = rs.getString("sizes");
	        	String num = rs.getString("num");
	        	String callmdn = rs.getString("callmdn");
	        	String send_time = rs.getString("send_time");
	        	String sn = rs.getString("sn");
	        	String content = rs.getString("res_content");
	        	String id = rs.getString("id");
	        	String status = rs.getString("status");
	        	String key = rs.getString("arrive_time");
	        	String reportResult = rs.getString("report_result");
	        	
	        	json.put("TASKID", taskid);
	        	json.put("SPID",spid);
	        	json.put("SIZES", sizes);
	        	json.put("NUM", num);
	        	json.put("CALLMDN",callmdn);
	        	json.put("MESSAGEID", record.get("MESSAGEID"));
	        	json.put("CHANNELID", channelId);
	        	json.put("MDN", mdn);
	        	json.put("RESULT", result);
	        	json.put("DESC", desc);
	        	json.put("ARRIVE_TIME", arrive_time);
	        	json.put("SENDTIME", send_time);
	        	json.put("CONTENT", content);
	        	json.put("ID", id);
	        	json.put("STATUS", status);
	        	if(sn!=null&&!"".equals(sn)){
	        		json.put("SN", sn);
	        	}
	        	if(StringUtils.isNotBlank(reportResult)){
		        	json.put("REPORTRESULT", reportResult);
	        	}
	        	if(StringUtils.isNotBlank(key)){
	        		JSONObject dynckey = new JSONObject();
	        		String[] keys = key.split(",");
	        		for(String k:keys){
	        			if(k.startsWith("G")){
	        				dynckey.put("GID", k.substring(1));
	        			}
	        			if(k.startsWith("F")){
	        				dynckey.put("FCID", k.substring(1));
	        			}
	        		}
	        		json.put("DYNCKEY", dynckey);
	        	}
				return json;
	    	}
		}catch(Exception ex){
			ex.printStackTrace();
			logger.error(ex);
		}finally{
			try {
				if (selectStatement!=null) selectStatement.close();
				if (conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return null;
	}
	
	/**
	 * Returns the id of an sms_arrive_resend row matching the channel, number and TASKID that was
	 * created within the window, or null. MESSAGEID must be present but is not part of the query.
	 */
	public String getAgainSubmitFromMysql(Map record){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			String channelId = (String)record.get("CHANNELID");
			String mdn = (String)record.get("MDN");
			String messageid = (String)record.get("MESSAGEID");
			String taskid = (String)record.get("TASKID");
			if(channelId==null||mdn==null||messageid==null){
				return null;
			}
			conn = DbUtil.getConnection();
			String day = "2020-02-01";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 0-someDayAgo);
			day = fst.format(c);
			String selectSql = "select id from sms_arrive_resend where channelid=? and mdn=? and create_time>str_to_date(?,'%Y-%m-%d') and taskid=? limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, channelId);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, day);
			selectStatement.setString(4, taskid);
	        ResultSet rs = selectStatement.executeQuery();
	        if(rs.next()){
	        	String id = rs.getString("id");
				return id;
	    	}
		}catch(Exception ex){
			ex.printStackTrace();
			logger.error(ex);
		}finally{
			try {
				if (selectStatement!=null) selectStatement.close();
				if (conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return null;
	}
	
	/**
	 * Same resend check, keyed by message id instead of task id; used when no submit row exists.
	 */
	public String getAgainSubmitFromMysql(String channelId,String mdn,String messageid){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			if(channelId==null||mdn==null||messageid==null){
				return null;
			}
			conn = DbUtil.getConnection();
			String day = "2025-08-01";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 0-someDayAgo);
			day = fst.format(c);
			String selectSql = "select id from sms_arrive_resend where channelid=? and mdn=? and create_time>str_to_date(?,'%Y-%m-%d') and messageid=? limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, channelId);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, day);
			selectStatement.setString(4, messageid);
	        ResultSet rs = selectStatement.executeQuery();
	        if(rs.next()){
	        	String id = rs.getString("id");
				return id;
	    	}
		}catch(Exception ex){
			ex.printStackTrace();
			logger.error(ex);
		}finally{
			try {
				if (selectStatement!=null) selectStatement.close();
				if (conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return null;
	}
	
	/**
	 * INTER_SUBMIT version of the status=0 fallback lookup. It has no REPORTRESULT or DYNCKEY, and
	 * MESSAGEID comes from the log record.
	 */
	public JSONObject getInterSubmitFromMysqlNoSubmit(Map record){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			String channelId = (String)record.get("CHANNELID");
			String messageid = "1";
			String mdn = (String)record.get("MDN");
			String result = (String)record.get("RESULT");
			String desc = (String)record.get("DESC");
			String arrive_time = (String)record.get("ARRIVE_TIME");
			if(channelId==null||mdn==null||messageid==null){
				return null;
			}
			conn = DbUtil.getConnection();
			String day = "2020-02-01";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 0-someDayAgo);
			day = fst.format(c);
			String selectSql = "select id,taskid,sp_id,status,sizes,num,callmdn,send_time,sn,res_content,messageid from "
				+ "INTER_SUBMIT where status=0 and channelid=? and mdn=? and messageid=? "
				+ "and create_time>str_to_date(?,'%Y-%m-%d') limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, channelId);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, messageid);
			selectStatement.setString(4, day);
	        ResultSet rs = selectStatement.executeQuery();
	        if(rs.next()){
	        	JSONObject json = new JSONObject();
	        	String taskid = rs.getString("taskid");
	        	String spid = rs.getString("sp_id");
	        	String sizes = rs.getString("sizes");
	        	String num = rs.getString("num");
	        	String callmdn = rs.getString("callmdn");
	        	String send_time = rs.getString("send_time");
	        	String sn = rs.getString("sn");
	        	String content = rs.getString("res_content");
	        	String id = rs.getString("id");
	        	String status = rs.getString("status"); 
	        	json.put("TASKID", taskid);
	        	json.put("SPID",spid);
	        	json.put("SIZES", sizes);
	        	json.put("NUM", num);
	        	json.put("CALLMDN",callmdn);
	        	json.put("MESSAGEID", record.get("MESSAGEID"));
	        	json.put("CHANNELID", channelId);
	        	json.put("MDN", mdn);
	        	json.put("RESULT", result);
	        	json.put("DESC", desc);
	        	json.put("ARRIVE_TIME", arrive_time);
	        	json.put("SENDTIME", send_time);
	        	json.put("CONTENT", content);
	        	json.put("ID", id);
	        	json.put("STATUS", status);
	        	if(sn!=null&&!"".equals(sn)){
	        		json.put("SN", sn);
	        	}
				return json;
	    	}
		}catch(Exception ex){
			ex.printStackTrace();
			logger.error(ex);
		}finally{
			try {
				if (selectStatement!=null) selectStatement.close();
				if (conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return null;
	}
	
	/**
	 * MongoDB counterpart of the fallback lookup in sms_submit, filtering on CID, MDN, MID "1" and
	 * CTIME after the window start. The start is written as yyyyMMddHHmmss, so fixed-width digit
	 * strings compare in time order.
	 */
	public JSONObject getSubmitFromMongodbNoSubmit(Map record){
		String channelId = (String)record.get("CHANNELID");
		String messageid = "1";
		String mdn = (String)record.get("MDN");
		String result = (String)record.get("RESULT");
		String desc = (String)record.get("DESC");
		String arrive_time = (String)record.get("ARRIVE_TIME");
		DBObject whereFields=new BasicDBObject();
		whereFields.put("CID", channelId);
		whereFields.put("MDN", mdn);
		whereFields.put("MID", messageid);
		String day = "2019-02-01";
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 0-someDayAgo);
		day = REPORT_FORMAT.format(c);
		DBObject ctime = new BasicDBObject();
		ctime.put("$gt", day);
		whereFields.put("CTIME", ctime);
		DBObject rs = MongoDBManager.getInstance().findOne("sms_submit",whereFields);
		String taskid = (String)rs.get("TID");
		String spid = (String)rs.get("SID");
    	String sizes = (String)rs.get("SIZE");
    	String num = (String)rs.get("NUM");
    	String callmdn = (String)rs.get("CMDN");
    	String send_time = (String)rs.get("STIME");
    	String content = (String)rs.get("MSG");
    	
    	JSONObject json = new JSONObject();
    	json.put("TASKID", taskid);
    	json.put("SPID",spid);
    	json.put("SIZES", sizes);
    	json.put("NUM", num);
    	json.put("CALLMDN",callmdn);
    	json.put("MESSAGEID", record.get("MESSAGEID"));
    	json.put("CHANNELID", channelId);
    	json.put("MDN", mdn);
    	json.put("RESULT", result);
    	json.put("DESC", desc);
    	json.put("ARRIVE_TIME", arrive_time);
    	json.put("SENDTIME", send_time);
    	json.put("CONTENT", content);
		
		return json;
	}
	
	/**
	 * Returns send_type of the sms_send_task row with this id created within the window, or null
	 * for a null id, no row, or an error.
	 */
	public String getTaskType(String taskid){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			if(taskid==null){
				return null;
			}
			conn = DbUtil.getConnection();
			String day = "2018-02-01";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 0-someDayAgo);
			day = fst.format(c);
			String selectSql = "select send_type from sms_send_task where id=? and createtime>str_to_date(?,'%Y-%m-%d') limit 1";
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, taskid);
			selectStatement.setString(2, day);
	        ResultSet rs = selectStatement.executeQuery();
	        if(rs.next()){
	        	String send_type = rs.getString("send_type");
				return send_type;
	    	}
		}catch(Exception ex){
			ex.printStackTrace();
			logger.error(ex);
		}finally{
			try {
				if (selectStatement!=null) selectStatement.close();
				if (conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds a log line from a map by upper-casing the keys and joining KEY=value pairs with
	 * tabs, in the map's iteration order, then passes it to FlumeLogParser.processLine with this
	 * parser's type. Example: an insertion-ordered {mdn=1, desc=X} gives "MDN=1\tDESC=X". A null
	 * map does nothing, and errors are only printed.
	 */
	public void processTimeOutArrive(Map<String, String> map){
		StringBuffer buffer=new StringBuffer();
		if(map!=null){
			Iterator<String> it = map.keySet().iterator();
			int n=0;
			while(it.hasNext()){
				String key = it.next();
				String value = map.get(key);
				if(n>0){
					buffer.append("\t");
				}
				buffer.append(key.toUpperCase()).append("=").append(value);
				n++;
			}
			try {
				FlumeLogParser.processLine(buffer.toString(),type);
				logger.info(buffer.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a JSON-built report to sms_report, skipping an empty string. If the send throws, the
	 * text goes to the shared fail file instead.
	 */
	public void writeReport(JSONObject json){
		String mgs = getReportString(json);
		try {
			if(mgs!=null&&!"".equals(mgs)){
				boolean send_result = MQFactory.getInstance().send(mgs, "sms_report", "report");
				logger.info("send_result:"+send_result+",socket_topic:"+mgs);
			}
		} catch (Exception e) {
			//写sms_report缓存文件
			fail_writer.writeRecord(mgs);
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as writeReport, but to the inter_report topic.
	 */
	public void writeInterReport(JSONObject json){
		String mgs = getReportString(json);
		try {
			if(mgs!=null&&!"".equals(mgs)){
				boolean send_result = MQFactory.getInstance().send(mgs, "inter_report", "report");
				logger.info("send_result:"+send_result+",socket_topic:"+mgs);
			}
		} catch (Exception e) {
			//写sms_report缓存文件
			fail_writer.writeRecord(mgs);
			e.printStackTrace();
		}
	}
	
	/**
	 * SendRequest form. The built string is never empty, so it is sent without a check, with the
	 * same fail-file fallback.
	 */
	public static void writeReport(SendRequest sendRequest,Map deliverReport){
		String mgs = getReportString(sendRequest,deliverReport);
		try {
			boolean send_result = MQFactory.getInstance().send(mgs, "sms_report","report");
			logger.info("send_result:"+send_result+",sms_report:"+mgs);
		} catch (Exception e) {
			//写sms_report缓存文件
			fail_writer.writeRecord(mgs);
			e.printStackTrace();
		}
	}
	
	/**
	 * SendRequest form for the inter_report topic, with the same fail-file fallback.
	 */
	public static void writeInterReport(SendRequest sendRequest,Map deliverReport){
		String mgs = getReportString(sendRequest,deliverReport);
		try {
			boolean send_result = MQFactory.getInstance().send(mgs, "inter_report","report");
			logger.info("send_result:"+send_result+",inter_report:"+mgs);
		} catch (Exception e) {
			//写sms_report缓存文件
			fail_writer.writeRecord(mgs);
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets status=1 on the SMS_SUBMIT row with the JSON's ID and stores the JSON's MESSAGEID on
	 * it; a fallback row found with messageid "1" thereby gets the log's id. The row count and
	 * elapsed milliseconds are logged, and errors are printed rather than rethrown.
	 */
	public void updateSubmit(JSONObject json){
		Connection conn = null;
		PreparedStatement updateStatement = null;
		try{
			long begin = System.currentTimeMillis();
			conn = DbUtil.getConnection();
			String id = (String)json.get("ID");
			String updateSql = "update SMS_SUBMIT set status=1,messageid=? where id=?";
			updateStatement = conn.prepareStatement(updateSql);
			String messageid = json.getString("MESSAGEID");
			updateStatement.setString(1, messageid);
			updateStatement.setString(2, id);
			int resp = updateStatement.executeUpdate();
			long duration = System.currentTimeMillis()-begin;
			logger.info("update SMS_SUBMIT set status=1,messageid="+messageid+" where id="+id+",resp:"+resp+"("+duration+"ms)");
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try {
				if (updateStatement!=null) updateStatement.close();
				if (conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}
	
	/**
	 * Same update against INTER_SUBMIT.
	 */
	public void updateInterSubmit(JSONObject json){
		Connection conn = null;
		PreparedStatement updateStatement = null;
		try{
			long begin = System.currentTimeMillis();
			conn = DbUtil.getConnection();
			String id = (String)json.get("ID");
			String updateSql = "update INTER_SUBMIT set status=1,messageid=? where id=?";
			updateStatement = conn.prepareStatement(updateSql);
			String messageid = json.getString("MESSAGEID");
			updateStatement.setString(1, messageid);
			updateStatement.setString(2, id);
			int resp = updateStatement.executeUpdate();
			long duration = System.currentTimeMillis()-begin;
			logger.info("update INTER_SUBMIT set status=1,messageid="+messageid+" where id="+id+",resp:"+resp+"("+duration+"ms)");
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try {
				if (updateStatement!=null) updateStatement.close();
				if (conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}
	
	/**
	 * Writes every key except ID as KEY=value followed by a tab, in the JSON object's key order,
	 * so the result ends with a tab. A null JSON gives an empty string, which the callers do not
	 * send.
	 */
	public String getReportString(JSONObject json){
		StringBuffer buff=new StringBuffer();
		if(json!=null){
			Iterator it = json.keySet().iterator();
			while(it.hasNext()){
				String key = (String)it.next();
				String value = json.getString(key);
				if(key!=null&&!key.equals("ID")){
					buff.append(key+"="+value);
					buff.append("\t");
				}
			}
		}
		return buff.toString();
	}

	/**
	 * Builds the report from the cached SendRequest in a fixed field order, each field followed by
	 * a tab. Only MESSAGEID and DESC come from the log record, and ARRIVE_TIME is the current time
	 * rather than the log's.
	 */
	public static String getReportString(SendRequest sendRequest,Map report){
		StringBuffer buff=new StringBuffer();
		String spid = sendRequest.getSpId();
		buff.append("SPID=");
		buff.append(spid);
		buff.append("\t");
		String msgId = report.get("MESSAGEID")==null?"":(String)report.get("MESSAGEID");
		buff.append("MESSAGEID=");
		buff.append(msgId);
		buff.append("\t");
		buff.append("CHANNELID=");
		buff.append(sendRequest.getChannelId());
		buff.append("\t");
		String callMdn = sendRequest.getCallMdn();
		buff.append("CALLMDN=");
		buff.append(callMdn);
		buff.append("\t");
		String mdn = sendRequest.getMdn();
		buff.append("MDN=");
		buff.append(mdn);
		buff.append("\t");
		buff.append("NUM=");
		buff.append(sendRequest.getNum());
		buff.append("\t");
		String stat = (String)report.get("DESC");
		// RESULT is 0 only when DESC is exactly DELIVRD; any other status, null included, gives 1.
		// Example: UNDELIV gives RESULT=1.
		if("DELIVRD".equals(stat)){
			buff.append("RESULT=0");
			buff.append("\t");				
		}else{
			buff.append("RESULT=1");
			buff.append("\t");	
		}
		buff.append("DESC=");
		buff.append(stat);
		buff.append("\t");
		buff.append("ARRIVE_TIME=");
		buff.append(REPORT_FORMAT.format(new Date()));
		buff.append("\t");
		String taskid = sendRequest.getTaskId();
		buff.append("TASKID=");
		buff.append(taskid);
		buff.append("\t");
		int size = sendRequest.getSize();
		buff.append("SIZES=");
		buff.append(size);
		buff.append("\t");
		long sendTime = sendRequest.getSendTime();
		buff.append("SENDTIME=");
		buff.append(sendTime);
		buff.append("\t");
		// The sign is prefixed to the content, and tabs become spaces so that a tab in the text
		// cannot split the field when the line is parsed again.
		String content = sendRequest.getContent();
		if(content!=null&&!"".equals(content)){
			buff.append("CONTENT=");
			String sign = sendRequest.getSign();
			if(sign!=null&&!"".equals(sign)){
				content = sign+content;
			}
			buff.append(content.replaceAll("\t", " "));
			buff.append("\t");
		}
		String sn = sendRequest.getSn();
		// Each optional field puts its tab before itself, so after CONTENT's trailing tab two tabs
		// appear in a row; the parse pattern just finds no field between them.
		if(sn!=null&&!"".equals(sn)){
			buff.append("\t");
			buff.append("SN=");
			buff.append(sn);
		}
		String source = sendRequest.getSource();
		if(source!=null&&!"".equals(source)){
			buff.append("\t");
			buff.append("SOURCE=");
			buff.append(source);
		}
		String uid = sendRequest.getUserId();
		if(uid!=null&&!"".equals(uid)){
			buff.append("\t");
			buff.append("UID=");
			buff.append(uid);
		}
		String price = sendRequest.getPrice();
		if(price!=null&&!"".equals(price)){
			buff.append("\t");
			buff.append("PRICE=");
			buff.append(price);
		}
		return buff.toString();
	}
	
	/**
	 * Copies SPID, TASKID, FEEMDN, SERVICEID, SIZES and NUM from a submit document into the record
	 * and adds DURATION, the arrival time minus the submit time in milliseconds. The record is
	 * returned unchanged when SPID, MDN or TASKID is missing, and partly filled when a date fails
	 * to parse. Example: a submit at 10:00:00:000 and an arrival at 10:00:05 on the same day give
	 * 5000.
	 */
	public Map<String,String> getTimeoutTaskInfo(Map<String,String> record,DBObject submit){
		try {
			String pa_id = record.get("PA_ID");
			String mdn = record.get("MDN");
			String messageid = record.get("MESSAGEID");
			String arrive_time = record.get("ARRIVE_TIME");
			
			String spId = (String)submit.get("SPID");
			String taskId = (String)submit.get("TASKID");
			if (spId == null || mdn == null || taskId == null) {
				return record;
			}
			String feemdn = (String)submit.get("FEEMDN");
			String serviceId = (String)submit.get("SERVICEID");
			String submit_time = (String)submit.get("SEND_TIME");
			String sizes = (String)submit.get("SIZES");
			String num = (String)submit.get("NUM");
			record.put("SPID", spId);
			record.put("TASKID", taskId);
			record.put("FEEMDN", feemdn);
			record.put("SERVICEID", serviceId);
			record.put("SIZES", sizes);
			record.put("NUM",num);
			// The submit time must match yyyy-MM-dd HH:mm:ss:SSS and the arrival time
			// yyyyMMddHHmmss.
			Date date = format.parse(submit_time);
			Date date1 = format1.parse(arrive_time);
			record.put("DURATION", String.valueOf(date1.getTime()-date.getTime()));
			logger.info("mdn:" + mdn + ",pa_id:" + pa_id + ",messageid:" + messageid + ",has submit!");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}
		return record;
	}
	
	/**
	 * Collects every KEY=value field, trimming both sides and upper-casing keys; a later duplicate
	 * key overwrites an earlier one. Example: "mdn=1\tDESC=DELIVRD\tmdn=2" gives MDN=2 and
	 * DESC=DELIVRD, while "A=b=c" gives A with the value "b=c". A line without fields gives an
	 * empty result.
	 */
	public static Properties parse(String line)
    {
		Properties result = new Properties();
		Matcher m = pattern.matcher(line);
		while (m.find()) {
			String key = m.group(1).trim();
			String value = m.group(2).trim();
			result.put(key.toUpperCase(), value);
		}
        return result;
    }
	
	/**
	 * Returns the progress file's length as the count of lines already handled, or 0 when no
	 * progress file exists.
	 */
	private long loadProcessFile(String processFileName){
		long i = 0;
		File processFile = new File(processFileName);
		if(!processFile.exists()){
			return 0;
		}
		i = processFile.length();
		return i;
	}
	/**
	 * Copies the file into backup_path/<type>/<yyyyMMdd>, or into
	 * backup_path/bufa/<type>/<yyyyMMdd> for names containing _bufa_, creating folders as needed,
	 * then deletes the source. If the copy throws, the error is logged and the source is left in
	 * the polled directory.
	 */
	public void backup(File srcFile){
		try {
			String backup_path = SystemMessage.getString("backup_path");
			String today = sdf.format(new Date());
			File backup_dir = new File(backup_path+File.separator+type,today);
			if(!backup_dir.exists()){
				backup_dir.mkdirs();
			}
			String srcName = srcFile.getName();
			File destFile = new File(backup_dir,srcFile.getName());
			if(srcName!=null&&srcName.contains("_bufa_")){
				backup_dir = new File(backup_path+File.separator+"bufa"+File.separator+type,today);
				if(!backup_dir.exists()){
					backup_dir.mkdirs();
				}
				destFile = new File(backup_dir,srcFile.getName());
			}
			FileUtils.copyFile(srcFile, destFile);
			FileUtils.deleteQuietly(srcFile);
		} catch (Exception e) {
			logger.warn("backup files error: ", e);
		}
	}
}
