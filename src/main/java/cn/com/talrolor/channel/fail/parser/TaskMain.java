/*
 * Reads the failure directories and the parser_flag setting, then starts a FailTaskLogParser
 * thread for each parser name the flag contains, passing it that name and its directory.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.SystemMessage;

public class TaskMain {
	
	public static void main(String[] args) {

		String task_path = SystemMessage.getString("task_fail_path");//接口
		String billing_path= SystemMessage.getString("billing_fail_path");//计费网关
		String mdn_path= SystemMessage.getString("mdn_fail_path");//手机平台
		String api_report_path= SystemMessage.getString("api_report_path");//接口状态报告落地
		
		String parser_flag = SystemMessage.getString("parser_flag");
		
		// A null flag starts nothing; contains is a substring test, so one flag value can enable
		// several parsers.
		if(parser_flag!=null && parser_flag.contains("api_sms_task")) {
			FailTaskLogParser tasklog = new FailTaskLogParser("api_sms_task", task_path);//接口
			tasklog.start();
		}
		if(parser_flag!=null && parser_flag.contains("billing_task")) {
			FailTaskLogParser billinglog = new FailTaskLogParser("billing_task", billing_path);//计费网关
			billinglog.start();
		}
		if(parser_flag!=null && parser_flag.contains("mdn_task")) {
			FailTaskLogParser mdnlog = new FailTaskLogParser("mdn_task", mdn_path);//手机平台
			mdnlog.start();
		}
        if(parser_flag!=null && parser_flag.contains("api_report")) {
        	FailTaskLogParser apiReportLog = new FailTaskLogParser("api_report", api_report_path);
    		apiReportLog.start();
		}
        if(parser_flag!=null && parser_flag.contains("api_flow_task")) {
        	// api_flow_task reads the same task_fail_path directory as api_sms_task.
        	FailTaskLogParser apiFlowLog = new FailTaskLogParser("api_flow_task", task_path);
    		apiFlowLog.start();
		}
	}

}
