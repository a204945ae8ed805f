/*
 * Writes rows to SMS_SUBMIT_NOREPORT, removes them by mdn, taskid and num, and reports per-day
 * channel counts from pa_day_count. init hands the insert statement and its bind definitions to
 * the inherited insertSql and defines fields, and each insert stamps CREATE_TIME with sysdate().
 * deleteSubmit first calls getSubmit to find a row id, then deletes that id, each step on its own
 * DbUtil connection. Both methods derive a lower create_time bound from the taskid prefix. Errors
 * are printed and logged rather than thrown.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DbUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 对应表 sms_submit_noreport
 * 
 */
public class SmsSubmitNoReportDAO extends DbHandler {

    protected static Log logger = LogFactory.getLog(SmsSubmitNoReportDAO.class);

    /**
     * Sixteen entries bind in order to the sixteen placeholders of the insert; CREATE_TIME has no
     * entry because the statement fills it itself.
     */
    private static final BindDefine[] this_defines = new BindDefine[] {
    new BindDefine("SPID", BindDefine.TYPE_STRING, 20),
            new BindDefine("TASKID", BindDefine.TYPE_STRING, 20),// taskid
            new BindDefine("MDN", BindDefine.TYPE_PHONE_NUMBER, 20),// mdn
            new BindDefine("CALLMDN", BindDefine.TYPE_STRING, 21),// callmdn
            new BindDefine("NUM", BindDefine.TYPE_STRING, 5),// 计费量
            new BindDefine("MESSAGEID", BindDefine.TYPE_STRING, 50),// messageid
            new BindDefine("RESULT", BindDefine.TYPE_STRING, 10),
            new BindDefine("SEND_TIME", BindDefine.TYPE_STRING, 25),
            new BindDefine("CHANNELID", BindDefine.TYPE_STRING, 4),
            new BindDefine("SIZES", BindDefine.TYPE_STRING, 5),
            new BindDefine("SIGN", BindDefine.TYPE_STRING, 50),
            new BindDefine("OTYPE", BindDefine.TYPE_STRING, 2),
            new BindDefine("PROVINCE", BindDefine.TYPE_STRING, 10),
            new BindDefine("CONTENT", BindDefine.TYPE_STRING, 2000),
            new BindDefine("SN", BindDefine.TYPE_STRING, 10000),
            new BindDefine("UID", BindDefine.TYPE_INTEGER, 10)};

    private static final String insertSqlCode = "INSERT INTO SMS_SUBMIT_NOREPORT(SP_ID, TASKID, MDN, CALLMDN, NUM, MESSAGEID, RES_RESULT, SEND_TIME,CHANNELID,SIZES,SIGN,OTYPE,PROVINCE,RES_CONTENT,SN,UID,CREATE_TIME ) "
            + "VALUES(?,?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,sysdate())";
    /**
     * The sid is bound as a string; the second placeholder takes a yyyyMMdd day that str_to_date
     * turns into a lower create_time bound.
     */
    private static final String deleteSqlCode = "delete from SMS_SUBMIT_NOREPORT where sid=? and create_time>=str_to_date(?,'%Y%m%d')";
    private static final String selectSqlCode = "select sid from SMS_SUBMIT_NOREPORT where mdn=? and taskid=? and create_time>=str_to_date(?,'%Y%m%d') and num=?";
    /**
     * unknownCount is submit responses minus reports, so it goes negative when reports outnumber
     * responses; the time range includes the start and excludes the end.
     */
    private static final String sendDayCountSqlCode = "SELECT b.MOBILE_PREFIX,sum( IFNULL(a.SUBMITRESP_SUCC, 0) + IFNULL(a.SUBMITRESP_FAIL, 0)) AS sendCount, sum(IFNULL(a.REPORT_SUCC, 0)) AS sendSuccessCount, sum(IFNULL(a.REPORT_FAIL, 0)) AS failCount,"
    		+"sum( IFNULL(a.SUBMITRESP_SUCC, 0) + IFNULL(a.SUBMITRESP_FAIL, 0) - IFNULL(a.REPORT_SUCC, 0) - IFNULL(a.REPORT_FAIL, 0)) AS unknownCount,a.total_time as sendTime FROM pa_day_count a "
    		+"LEFT JOIN sms_send_channel_info b ON a.channelid = b.ID WHERE a.total_time >= ? AND a.total_time < ? AND a.channelid = ? group by b.MOBILE_PREFIX, a.total_time;";

    @Override
    public void init() throws SQLException {
        insertSql = insertSqlCode;
        defines = this_defines;
    }

    /**
     * 根据号码计费量和taskid，删除记录
     * 
     * @param mdn
     * @param taskid
     * @param num
     * @return
     */
    public int deleteSubmit(String mdn, String taskid, int num) {
    	Connection conn = null;
		PreparedStatement deleteStatement = null;
		try {
			//通过mdn、taskid、num 筛选哪个是需要删除的对象
			String sid = getSubmit(mdn,taskid,num);
			if(sid==null){
				return 0;
			}
			conn = DbUtil.getConnection();
			deleteStatement = conn.prepareStatement(deleteSqlCode);
			deleteStatement.setString(1, sid);
            // The first six taskid characters are read as yyMMdd and prefixed with "20", e.g. a
            // taskid starting "190305" gives "20190305".
            String day = "20" +taskid.substring(0, 6);
            deleteStatement.setString(2, day );

			return deleteStatement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if (deleteStatement != null) {
					deleteStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		
		return 0;
    }
    
    /**
     * 根据mdn和taskid 和createday 查找这个实体
     * 
     * @param mdn
     * @param taskid
     * @param num
     * @return
     */
    public String getSubmit(String mdn, String taskid, int num) {
    	Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(selectSqlCode);
			selectStatement.setString(1, mdn);
			selectStatement.setString(2, taskid);
			String day = "20" +taskid.substring(0, 6);
			selectStatement.setString(3, day );
            selectStatement.setInt(4, num );
			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		
		return null;
    }
    
    /**
     * Returns one map per mobile prefix and day in the range, an empty list when nothing matches,
     * or null on any exception, so callers must check for null.
     */
    public List<Map<String,String>> getSendDayCount(String channelid,String startTime,String endTime) {
    	Connection conn = null;
		PreparedStatement selectStatement = null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try {
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(sendDayCountSqlCode);
			selectStatement.setString(1, startTime);
			selectStatement.setString(2, endTime);
			selectStatement.setString(3, channelid);
			ResultSet rs = selectStatement.executeQuery();
            while (rs.next()) {
            	Map<String,String> map = new HashMap<String,String>();
            	map.put("mobile_prefix", rs.getString(1));
            	map.put("sendCount", rs.getString(2));
            	map.put("sendSuccessCount", rs.getString(3));
            	map.put("failCount", rs.getString(4));
            	// A negative unknown count is reported as "0"; otherwise the database's own string
            	// is kept.
            	map.put("unknownCount", rs.getInt(5)<0?"0":rs.getString(5));
            	map.put("sendTime", rs.getString(6));

                // 计算成功率
                BigDecimal numerator = BigDecimal.valueOf(rs.getLong(3));
                BigDecimal denominator = BigDecimal.valueOf(rs.getLong(2));
                BigDecimal successRate;
                // 分母为0，成功率为0
                if (denominator.compareTo(BigDecimal.ZERO) == 0) {
                    successRate = BigDecimal.ZERO;
                } else {
                    successRate =
                            numerator.divide(denominator, 10, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2,
                                    RoundingMode.HALF_UP);
                }

                // An exact 100.00 is shown as 99.99, so a full rate never appears as 100.
                map.put("successRate", successRate.toPlainString().equals("100.00") ? "99.99" : successRate.toPlainString());
            	list.add(map);
            }
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return null;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
        
        return list;
    }
}
