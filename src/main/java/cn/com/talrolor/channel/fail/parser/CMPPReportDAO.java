/*
 * Configures DbHandler to insert delivery report rows into sms_sp_pushreport_record, and also
 * offers a static lookup of channel content formats. init builds the insert text and points
 * defines at the shared bind list. getMMSCMPPChannel opens its own connection through DbUtil,
 * reads the matching channel rows into a map, and closes the statement and connection before it
 * returns.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CMPPReportDAO extends DbHandler {

    private final static Log log = LogFactory.getLog(CMPPReportDAO.class);

    /**
     * The type column is fixed to the literal 1, so the thirteen columns take only twelve
     * placeholders, matching the twelve entries in bindDefines.
     */
    private static String insertSqlCode = "sms_sp_pushreport_record(msgId,spid,taskid,stat_desc,type,arrive_time,mdn,callmdn,push_time,result,ip,duration,inside) VALUES(?, ?, ?, ?, 1, ?, ?, ?, ?, ?, ?, ?,?)";
    private static final BindDefine[] bindDefines = new BindDefine[]{
            new BindDefine("MSGID", BindDefine.TYPE_STRING, 32),
            new BindDefine("SPID", BindDefine.TYPE_INTEGER, 20),
            new BindDefine("TASKID", BindDefine.TYPE_STRING, 20),
            new BindDefine("STAT_DESC", BindDefine.TYPE_STRING, 20),
            new BindDefine("ARRIVE_TIME", BindDefine.TYPE_TIMESTAMP, 30),
            new BindDefine("MDN", BindDefine.TYPE_STRING, 50),
            new BindDefine("CALLMDN", BindDefine.TYPE_STRING, 50),
            new BindDefine("PUSH_TIME", BindDefine.TYPE_TIMESTAMP, 30),
            new BindDefine("RESULT", BindDefine.TYPE_STRING, 10),
            new BindDefine("IP", BindDefine.TYPE_STRING, 50),
            new BindDefine("DURATION", BindDefine.TYPE_INTEGER, 20),
            new BindDefine("INSIDE", BindDefine.TYPE_INTEGER, 20)
    };

    @Override
    public void init() throws SQLException {
        StringBuffer buff = new StringBuffer();
        buff.append("insert into ").append(insertSqlCode);
        this.insertSql = buff.toString();
        defines = bindDefines;
    }

    /**
     * Maps each channel id to its mmsContentFormat for rows with status 1 and protocol_type 20. It
     * returns an empty map when no rows match, but null if anything fails while connecting or
     * reading.
     */
    public static Map<String, String> getMMSCMPPChannel() {
        Connection conn = null;
        PreparedStatement selectStatement = null;
        Map<String, String> channelIds = new HashMap<String, String>();
        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement("select id,mmsContentFormat from sms_send_channel_info where status=1 and protocol_type = 20");
            ResultSet rs = selectStatement.executeQuery();
            while (rs.next()) {
                String id = rs.getString(1);
                String mmsContentFormat = rs.getString(2);
                // A repeated id overwrites the earlier format, so the last row read wins.
                channelIds.put(id,mmsContentFormat);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        } finally {
            // A failure while closing is only logged and does not change the value the method
            // returns.
            try {
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            }
        }
        return channelIds;
    }

}
