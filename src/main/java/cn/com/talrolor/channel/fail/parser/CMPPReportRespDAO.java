package cn.com.talrolor.channel.fail.parser;

import java.sql.SQLException;

public class CMPPReportRespDAO extends DbHandler {
	private static String insertSqlCode = "sms_sp_pushreport_resp(msgId,spid,taskid,resp_time,mdn,result) VALUES(?, ?, ?, ?, ?, ?)";

	private static final BindDefine this_defines[] = { 
		new BindDefine("MSGID", 1, 32), 
		new BindDefine("SPID", 0, 20),
		new BindDefine("TASKID", 1, 20),
		new BindDefine("RESP_TIME", 2, 30),
		new BindDefine("MDN", 1, 50),
		new BindDefine("RESULT", 1, 10)
	};

	@Override
    public void init() throws SQLException {		
		StringBuffer buff = new StringBuffer();
		buff.append("insert into ").append(insertSqlCode);
		insertSql = buff.toString();
		defines = this_defines;
    }
}
