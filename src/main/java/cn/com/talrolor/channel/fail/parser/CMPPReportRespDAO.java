/*
 * Supplies DbHandler with an insert into sms_sp_pushreport_resp and the matching bind definitions
 * for push-report responses.
 */
package cn.com.talrolor.channel.fail.parser;

import java.sql.SQLException;

public class CMPPReportRespDAO extends DbHandler {
	private static String insertSqlCode = "sms_sp_pushreport_resp(msgId,spid,taskid,resp_time,mdn,result) VALUES(?, ?, ?, ?, ?, ?)";

	/**
	 * Entries follow the order of the six placeholders in insertSqlCode.
	 */
	private static final BindDefine this_defines[] = { 
		new BindDefine("MSGID", BindDefine.TYPE_STRING, 32), 
		new BindDefine("SPID", BindDefine.TYPE_INTEGER, 20),
		new BindDefine("TASKID", BindDefine.TYPE_STRING, 20),
		new BindDefine("RESP_TIME", BindDefine.TYPE_TIMESTAMP, 30),
		new BindDefine("MDN", BindDefine.TYPE_STRING, 50),
		new BindDefine("RESULT", BindDefine.TYPE_STRING, 10)
	};

	@Override
    public void init() throws SQLException {		
		StringBuffer buff = new StringBuffer();
		buff.append("insert into ").append(insertSqlCode);
		insertSql = buff.toString();
		defines = this_defines;
    }
}
