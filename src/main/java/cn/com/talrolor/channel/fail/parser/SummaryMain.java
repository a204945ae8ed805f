/*
 * Entry point: configures the database, reads the summary path setting, then parses province
 * summary logs for the type given as the first argument.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

public class SummaryMain {
	
	public static void main(String[] args) {
		if(args == null || args.length < 1){
			return;
		}
		DbUtil.configure();
		String summary_path= SystemMessage.getString("summary_path");
		String type = args[0];
		ProvinceSummaryLogParser provinceSummaryLogParser = new ProvinceSummaryLogParser(type, summary_path);
		provinceSummaryLogParser.processFiles();
	}

}
