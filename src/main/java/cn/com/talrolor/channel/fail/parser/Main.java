/*
 * Starts the fail-log processing service. It reads directory paths and switches from
 * SystemMessage, sets up the database and the number lookup utilities, then creates and starts the
 * parser workers one after another. One group of workers starts on every run. Others start only
 * when the parser_flag string contains a given name, or when their own switch equals "1". Several
 * workers share a directory and differ only in the type name they are given. A few objects are
 * driven by a direct processFiles call rather than start, so main does not move on until that call
 * returns.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.MMSCMPPChannelIdHandler;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.SystemConfigRefreshUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;

/**
 * 发送轨迹文件入口类
 */
public class Main {

	public static void main(String[] args) {

		// Paths read without a default are passed on as read. Only the later lookups that take a
		// second argument supply a fallback path.
		String submit_path = SystemMessage.getString("submit_fail_path");
		String arrive_path = SystemMessage.getString("arrive_fail_path");
		String inter_submit_path = SystemMessage.getString("inter_submit_fail_path");
		String inter_arrive_path = SystemMessage.getString("inter_arrive_fail_path");
		String reply_path = SystemMessage.getString("reply_fail_path");	
		String arrive_timeout_path = SystemMessage.getString("arrive_timeout_path");
		// Each gated branch below tests this one string with contains, so a name that is part of
		// another also matches it. For example, "sms_reply" also switches on the "reply" branch,
		// "inter_platform_arrive" also switches on "platform_arrive", and "channel_reply" also
		// switches on "reply". When the flag is null, every gated branch is skipped.
		String parser_flag  = SystemMessage.getString("parser_flag");
		// Database and lookup setup run on the main thread before any worker below is created.
		DbUtil.configure();
		//增加匹配的表达式		
	 	MdnProvinceUtil.init();
		//初始化hn省份号段表
		MdnRegexUtil.getInstance();	
		
		// 处理常见国内的通道
		MMSCMPPChannelIdHandler mmscmppChannelIdHandler = MMSCMPPChannelIdHandler.gechannelIdHandler();
		// process is called on the main thread first and returns before start is called.
		mmscmppChannelIdHandler.process();
		mmscmppChannelIdHandler.start();
		 
		 InsertSubmitAndArriveByXuniApipc   xuniApipc = new InsertSubmitAndArriveByXuniApipc ();
		 xuniApipc.start();
		
		 SystemConfigRefreshUtil  systemConfigRefreshUtil = SystemConfigRefreshUtil.getInstance();
		 systemConfigRefreshUtil.start();
		 
		 PlatformMachineParser platformMachineParser = new PlatformMachineParser();
		 platformMachineParser.start();
		 
		 //api over stack
		 String apc_fail_path  = SystemMessage.getString("apc_fail_path","/data/flume/fail/apc/"); 
		 // Here the type comes first and the path second, the reverse of the order used for
		 // ChannelSpeedParser and LongSmsReportLogParser below.
		 FailApiPcOverStackLogParser  failApiPcOverStackLogParser = new FailApiPcOverStackLogParser("apipc_yx_1",apc_fail_path);
		 failApiPcOverStackLogParser.start(); 
		 
		 InsertSubmitAndArriveByXuniTwo xuni = new InsertSubmitAndArriveByXuniTwo(); 
		 xuni.start();
		
		 String deduct_sms_fail_path = SystemMessage.getString("deduct_sms_fail_path","/data/flume/fail/deduct_sms");
		 
		// Its path falls back to /data/flume/fail/deduct_sms when unset, and the worker starts
		// only if parser_flag contains "deduct_sms".
		if(parser_flag!=null&&parser_flag.contains("deduct_sms")){
			FailChannelLogParser deductlog = new FailChannelLogParser("deduct_sms",deduct_sms_fail_path);
			deductlog.start();
		}
		 
		if(parser_flag!=null&&parser_flag.contains("sms_submit")){
			FailChannelLogParser submitlog = new FailChannelLogParser("sms_submit",submit_path);
			submitlog.start();
		}
		
		if(parser_flag!=null&&parser_flag.contains("sms_report")){
			FailChannelLogParser arrivelog = new FailChannelLogParser("sms_report",arrive_path);
			arrivelog.start();			
		}
		
		if(parser_flag!=null&&parser_flag.contains("inter_submit")){
			FailChannelLogParser submitlog = new FailChannelLogParser("inter_submit",inter_submit_path);
			submitlog.start();
		}
		
		if(parser_flag!=null&&parser_flag.contains("inter_report")){
			FailChannelLogParser arrivelog = new FailChannelLogParser("inter_report",inter_arrive_path);
			arrivelog.start();			
		}
		
		String yx_3_path = SystemMessage.getString("yx_3_path");	
		if(parser_flag!=null&&parser_flag.contains("yx_3")){
			FailChannelLogParser arrivelog = new FailChannelLogParser("yx_3",yx_3_path);
			arrivelog.start();			
		}
		//delay arrive threshold in seconds
		String delay_arrive_path  = SystemMessage.getString("delay_arrive_path");
		// The threshold is read in seconds from delay_arrive_second, by default 7200, which is two
		// hours. This worker starts on every run, unlike the gated sms_report parser above.
		int delay_arrive_seconds  = SystemMessage.getInteger("delay_arrive_second",7200);
	    FailDelayArriveLogParser delayarrivelog = new FailDelayArriveLogParser("sms_report",delay_arrive_path,delay_arrive_seconds);
		delayarrivelog.start();
		
		// The "reply" and "sms_reply" branches both watch reply_path and differ only in the type
		// name, so a flag holding "sms_reply" starts both.
		if(parser_flag!=null&&parser_flag.contains("reply")){
			FailChannelLogParser replylog = new FailChannelLogParser("reply",reply_path);
			replylog.start();			
		}	
		
		if(parser_flag!=null&&parser_flag.contains("sms_reply")){
			FailChannelLogParser replylog = new FailChannelLogParser("sms_reply",reply_path);
			replylog.start();			
		}	
		
		// One "timeout" flag starts two workers: a parser on arrive_timeout_path and a
		// FailTimeoutYestodayLogParser that is given only a type name.
		if(parser_flag!=null&&parser_flag.contains("timeout")){
			FailChannelLogParser arrive_timeoutlog = new FailChannelLogParser("arrive_timeout",arrive_timeout_path);
			arrive_timeoutlog.start();		
			
			FailTimeoutYestodayLogParser parser = new FailTimeoutYestodayLogParser("arrive_timeout");
			parser.start();
		}
		
		if(parser_flag!=null&&parser_flag.contains("nomatch")){
			// Shares arrive_timeout_path with the timeout branch but is labelled with the type
			// "arrive_timeout1".
			FailChannelLogParser arrive_timeoutlog = new FailChannelLogParser("arrive_timeout1",arrive_timeout_path);
			arrive_timeoutlog.start();		
		}
		String insert_submit_fail_path  = SystemMessage.getString("insert_submit_fail_path");
		// The insert_submit parser starts on every run, with no flag check.
		final FailChannelSubLogParser submitlog = new FailChannelSubLogParser("insert_submit",insert_submit_fail_path);
		submitlog.start();
	
		String insert_arrive_fail_path  = SystemMessage.getString("insert_arrive_fail_path");
		if(parser_flag!=null&&parser_flag.contains("platform_arrive")){
			final FailChannelLogParser arrivelog = new FailChannelLogParser("platform_arrive",insert_arrive_fail_path);
			arrivelog.start();
		}
			
		String inter_insert_arrive_fail_path  = SystemMessage.getString("inter_insert_arrive_fail_path");
		if(parser_flag!=null&&parser_flag.contains("inter_platform_arrive")){
			final FailChannelLogParser arrivelog = new FailChannelLogParser("inter_platform_arrive",inter_insert_arrive_fail_path);
			arrivelog.start();
		}
		
		String uuid_fail_path  = SystemMessage.getString("uuid_fail_path");
		
		if(parser_flag!=null&&parser_flag.contains("update_api_task")){
			final FailChannelLogParser tasklog = new FailChannelLogParser("update_api_task",uuid_fail_path);
			tasklog.start();
		}
		
		// Falls back to /data/flume/fail, and the channel_report and channel_reply folders are
		// built as subfolders of it.
		String fail_path=SystemMessage.getString("fail_path","/data/flume/fail");
		
		String channel_report_path = fail_path+File.separator+"channel_report";
		if(parser_flag!=null&&parser_flag.contains("channel_report")){
			final FailChannelLogParser channelreportlog = new FailChannelLogParser("channel_report",channel_report_path);
			channelreportlog.start();
		}
		String channel_reply_path  = fail_path+File.separator+"channel_reply";
		if(parser_flag!=null&&parser_flag.contains("channel_reply")){
			final FailChannelLogParser channelreplylog = new FailChannelLogParser("channel_reply",channel_reply_path);
			channelreplylog.start();
		}
		String task_path  = SystemMessage.getString("task_fail_path");
		if(parser_flag!=null&&parser_flag.contains("api_sms_task")){
			final FailTaskLogParser tasklog = new FailTaskLogParser("api_sms_task",task_path);
			tasklog.start();
		} 
		
		// The switch defaults to "0" and is on only when set to exactly "1".
		String failRedisChannelLogParser_flag = SystemMessage.getString("failRedisChannelLogParser_flag","0");
		if("1".equals(failRedisChannelLogParser_flag)){
			FailRedisChannelLogParser failRedisChannelLogParser = new FailRedisChannelLogParser();
			// This is a direct call on the main thread, so the code below waits for it to return.
			failRedisChannelLogParser.processFiles();
		}
		
		String failRedisChannelSubmitLogParser_flag = SystemMessage.getString("failRedisChannelSubmitLogParser_flag","0");
		
		if("1".equals(failRedisChannelSubmitLogParser_flag)){
			FailRedisChannelSubmitLogParser failRedisChannelSubmitLogParser = new FailRedisChannelSubmitLogParser();
			failRedisChannelSubmitLogParser.processFiles();
		}
		
		String insert_speed_fail_path  = SystemMessage.getString("insert_speed_fail_path","/data/flume/fail/speed/");
		ChannelSpeedParser channelSpeedParser = new ChannelSpeedParser(insert_speed_fail_path,"sms_channel_speed");
		channelSpeedParser.start();
		
		SubmitAgainSendLogParser submitAgainSendLogParser = new SubmitAgainSendLogParser();
		// This direct call runs on every startup, and no later worker is created until it returns.
		submitAgainSendLogParser.processFiles();
		
		String arrive_noreport_path  = SystemMessage.getString("arrive_noreport_path");
		NoReportLogParser noReportLogParser = new NoReportLogParser("arrive_noreport",arrive_noreport_path);
		noReportLogParser.start();
		
		// Unlike the neighbouring switches, this one defaults to "1", so the worker runs unless
		// the switch is set to something else.
		String SubmitNoReportLogParser_flag = SystemMessage.getString("SubmitNoReportLogParser_flag","1");
		if("1".equals(SubmitNoReportLogParser_flag)){
			SubmitNoReportLogParser submitNoReportLogParser = new SubmitNoReportLogParser();
			submitNoReportLogParser.start();
		}
		
		String submitUpdateReportLogParser_flag = SystemMessage.getString("SubmitUpdateReportLogParser_flag","0");
		if("1".equals(submitUpdateReportLogParser_flag)){
			SubmitUpdateReportLogParser submitUpdateReportLogParser = new SubmitUpdateReportLogParser();
			submitUpdateReportLogParser.start();
		}
		
		//基于ChannelId更新提交轨迹到0时提交的redis
		UpdateSubmitChannelLogParser updateSubmitChannelLogParser = new UpdateSubmitChannelLogParser();
		updateSubmitChannelLogParser.start();
		
		String switch_push_cmpp_report_summary = SystemMessage.getString("switch_push_cmpp_report_summary","0");
		// A single switch controls all three CMPP backup parsers, each reading its own backup
		// path.
		if("1".equals(switch_push_cmpp_report_summary)){
			//集团营销报到统计平台
			String cmpp_report_backup_path = SystemMessage.getString("cmpp_report_backup_path");
			CMPPReportLogParser cmppReportLogParser = new CMPPReportLogParser(cmpp_report_backup_path);
			cmppReportLogParser.start();
			
			String cmpp_report_resp_backup_path = SystemMessage.getString("cmpp_report_resp_backup_path");
			CMPPReportRespLogParser cmppReportRespLogParser = new CMPPReportRespLogParser(cmpp_report_resp_backup_path);
			cmppReportRespLogParser.start();			
			
			String cmpp_reply_backup_path = SystemMessage.getString("cmpp_reply_backup_path");
			CMPPReplyLogParser cmppReplyLogParser = new CMPPReplyLogParser(cmpp_reply_backup_path);
			cmppReplyLogParser.start();
		}
		
		String singleFlag=SystemMessage.getString("single_flag", "0");
		if("1".equals(singleFlag)){
			LongMsgReportMysqlParser longSms=new LongMsgReportMysqlParser("long_sms");
			longSms.start();
		}
		
		// Uses the same key and default as the static path inside LongSmsReportLogParser, so that
		// worker watches the folder its own held-back records are written to.
		String long_sms_fail_path=SystemMessage.getString("long_sms_fail_path", "/data/flume/fail/long_sms_fail");
		
		LongSmsReportLogParser longSmsReportLogParser=new LongSmsReportLogParser(long_sms_fail_path, "long_sms_charging");
		longSmsReportLogParser.start();
		
		SameMdnDayLimitToRedis sameMdnDayLimitToRedis = new SameMdnDayLimitToRedis();
		sameMdnDayLimitToRedis.start();
		
		// All three overstack parsers below read this one folder and are told apart only by their
		// type name.
		String channelOverStatckFilePath = SystemMessage.getString("channel_overstack_file_path", "/data/flume/channel_overstack/");
		//channel over stack
		ChannelOverStackLogParser channelOverStackHyLogParser = new ChannelOverStackLogParser(channelOverStatckFilePath, "channel_hy");
		channelOverStackHyLogParser.start();
		
		ChannelOverStackLogParser channelOverStackYxLogParser = new ChannelOverStackLogParser(channelOverStatckFilePath, "channel_yx");
		channelOverStackYxLogParser.start();
		
		ChannelOverStackLogParser apiOverStackLogParser = new ChannelOverStackLogParser(channelOverStatckFilePath, "api");
		apiOverStackLogParser.start();
		
		XuniClientLogParser xuniClientLogParser = new XuniClientLogParser(); 
		xuniClientLogParser.start();
		
		ChannelOverStackFailLogParser channelOverStackFailLogParser = new ChannelOverStackFailLogParser("channel_overstack");
		channelOverStackFailLogParser.start();
		
		ApiOverStackFailLogParser apiOverStackFailLogParser = new ApiOverStackFailLogParser("api_overstack");
		apiOverStackFailLogParser.start();	
		
		PmFailLogParser pmFail = new PmFailLogParser("pm_fail");
		pmFail.start();	
		
		ChannelOverStackCountParser channelOverStackCountParser = new ChannelOverStackCountParser();
		channelOverStackCountParser.start();
		
		FailYuexinReportParser failYuexinReportParser = new FailYuexinReportParser();
		failYuexinReportParser.start();
		
		ReportTimeOutLogParser reportTimeOutLogParser = new ReportTimeOutLogParser(); 
		// This is the last start call, and main returns right after it.
		reportTimeOutLogParser.start();
		
	}
}
