/*
 * Configures DbHandler to write reply records into sms_sp_pushreply_record by setting the insert
 * text and the bind list in init.
 */
package cn.com.talrolor.channel.fail.parser;

import java.sql.SQLException;

public class CMPPReplyDAO extends DbHandler {
    private static String insertSqlCode = "sms_sp_pushreply_record(msgId,spid,mdn,callmdn,push_time,content,ip) VALUES(?,?, ?,?, ?, ?, ?)";
    /**
     * There is one entry per placeholder, in column order: SPID binds as an integer and PUSH_TIME
     * as a timestamp, while the rest are strings.
     */
    private static final BindDefine[] bindDefines = new BindDefine[] {
            new BindDefine("MSGID", BindDefine.TYPE_STRING, 32),
            new BindDefine("SPID", BindDefine.TYPE_INTEGER, 11),
            new BindDefine("MDN", BindDefine.TYPE_STRING, 50),
            new BindDefine("CALLMDN", BindDefine.TYPE_STRING, 50),
            new BindDefine("PUSH_TIME", BindDefine.TYPE_TIMESTAMP, 30),
            new BindDefine("CONTENT", BindDefine.TYPE_STRING, 2000),
            new BindDefine("IP", BindDefine.TYPE_STRING, 255)};

    @Override
    public void init() throws SQLException {
        StringBuffer buff = new StringBuffer();
        buff.append("insert into ").append(insertSqlCode);
        this.insertSql = buff.toString();
        // Assigns the shared static array itself, so every instance holds a reference to the same
        // definitions.
        defines = bindDefines;
    }
}
