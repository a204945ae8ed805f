package cn.com.talrolor.channel.fail.parser;

import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class SmsDeductArriveDAO extends DbHandler {
	private static final BindDefine[] this_defines = new BindDefine[] {
			new BindDefine("SPID", 1, 20),
			new BindDefine("TASKID", 1, 20),
			new BindDefine("MDN", 3, 20),
			new BindDefine("CALLMDN", 1, 21),
			new BindDefine("SIZES", 0, 4, "1"),
			new BindDefine("SIGN", 1, 40),
			new BindDefine("SENDTIME", 1, 20),
			new BindDefine("CHANNELID", 1, 10),
			new BindDefine("OTYPE", 1, 2),
			new BindDefine("PROVINCE", 1, 10),
			new BindDefine("CONTENT", 1, 4000),
			new BindDefine("CREATETIME", 1, 20),
			new BindDefine("PRICE", 1, 20),
			new BindDefine("SOURCE", 1, 50),
			new BindDefine("SN", 1, 1000),
			new BindDefine("UID", 1, 1000)};

    private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");
	private static final String insertSqlCode = "insert into sms_deduct_arrive(sp_id, taskid, mdn, callmdn, sizes, sign,  send_time,channelid,otype,province,res_content,status,create_time,price,source,sn,uid) "
			+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,?,?,?,?,?)";

    @Override
    public void init() throws SQLException {
        insertSql = String.format("insert into sms_deduct_arrive(sp_id, taskid, mdn, callmdn, sizes, sign,  send_time,channelid,otype,province,res_content,status,create_time,price,source,sn,uid) "
            + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,?,?,?,?,?)",fdf.format(new Date()));
        defines = this_defines;
    }
    
}
