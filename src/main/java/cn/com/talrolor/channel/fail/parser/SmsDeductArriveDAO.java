/*
 * Registers the insert statement and bind definitions for the sms_deduct_arrive table by assigning
 * them to the inherited insertSql and defines fields in init. The sixteen definitions match the
 * sixteen placeholders in order, and status is written as a literal 0 rather than bound.
 */
package cn.com.talrolor.channel.fail.parser;

import java.sql.SQLException;

public class SmsDeductArriveDAO extends DbHandler {
	/**
	 * Order matters: each entry binds to the placeholder at the same position, so CREATETIME is
	 * the twelfth value even though the literal status column sits between it and CONTENT in the
	 * column list.
	 */
	private static final BindDefine[] this_defines = new BindDefine[] {
			new BindDefine("SPID", BindDefine.TYPE_STRING, 20),
			new BindDefine("TASKID", BindDefine.TYPE_STRING, 20),
			new BindDefine("MDN", BindDefine.TYPE_PHONE_NUMBER, 20),
			new BindDefine("CALLMDN", BindDefine.TYPE_STRING, 21),
			new BindDefine("SIZES", BindDefine.TYPE_INTEGER, 4, "1"),
			new BindDefine("SIGN", BindDefine.TYPE_STRING, 40),
			new BindDefine("SENDTIME", BindDefine.TYPE_STRING, 20),
			new BindDefine("CHANNELID", BindDefine.TYPE_STRING, 10),
			new BindDefine("OTYPE", BindDefine.TYPE_STRING, 2),
			new BindDefine("PROVINCE", BindDefine.TYPE_STRING, 10),
			new BindDefine("CONTENT", BindDefine.TYPE_STRING, 4000),
			new BindDefine("CREATETIME", BindDefine.TYPE_STRING, 20),
			new BindDefine("PRICE", BindDefine.TYPE_STRING, 20),
			new BindDefine("SOURCE", BindDefine.TYPE_STRING, 50),
			new BindDefine("SN", BindDefine.TYPE_STRING, 1000),
			new BindDefine("UID", BindDefine.TYPE_STRING, 1000)};

	private static final String insertSqlCode = "insert into sms_deduct_arrive(sp_id, taskid, mdn, callmdn, sizes, sign,  send_time,channelid,otype,province,res_content,status,create_time,price,source,sn,uid) "
			+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,?,?,?,?,?)";

    @Override
    public void init() throws SQLException {
        insertSql = insertSqlCode;
        defines = this_defines;
    }
    
}
