/*
 * Every minute, this thread scans MySQL for parts of long SMS messages. It groups them by task,
 * number, channel and part count, then decides per group whether to forward stored parts to the
 * message queue or just delete them. processFiles gets the groups from
 * getArriveLongSmsFromMysql(). processFile compares each group's count of distinct parts with its
 * SIZES and calls the count, fetch and delete helpers. Each helper opens and closes its own DbUtil
 * connection. On errors the helpers log and return 0 or an empty list, so a failing query makes a
 * group look empty instead of stopping the loop. Every date filter is built from the first six
 * characters of TASKID.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LongMsgReportMysqlParser extends Thread{
	private final Logger logger = LoggerFactory.getLogger(LongMsgReportMysqlParser.class);

	private long startTime;
	private int activeSeconds = 60;
	private String type = "long_sms";

	public LongMsgReportMysqlParser(String type) {
		this.type = type;
	}

	/**
	 * Loops forever. Any exception from one pass, and any interrupt during the pause, is printed
	 * and the loop continues, so the thread cannot be stopped through interruption.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				processFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// The pause is 60,000 ms, measured from the end of a pass, so passes start at
				// least a minute apart whatever their length.
				Thread.sleep(1 * 1000 * 60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void processFiles() {
		logger.info("start to processLongMsgReport ");
		List<JSONObject> list = getArriveLongSmsFromMysql();
		logger.info("processLongMsgReport:"+list.size());
		// Groups are handled one after another. A group deleted in this pass reappears next pass
		// only if new part rows arrive for it.
		for (JSONObject obj : list) {
			processFile(obj);
		}
		logger.info("stop to processLongMsgReport ");
	}
	
	/**
	 * Decides by COUT (distinct NUM values stored) against SIZES (expected part count). For
	 * example, SIZES=3 and COUT=2 takes the first branch. COUT=3 and SIZES=3 takes the second
	 * branch and drops every stored row of the group.
	 */
	private void processFile(JSONObject object) {
		// Counts matching rows already in sms_arrive for the same task, number, channel and SIZES.
		// A value of 0 routes the group to the sms_arrive-wide count check below.
		int arriveCount = getArriveFromMysql(object);
		Integer failCout = (Integer) object.get("COUT");
		Integer sizes = (Integer) object.get("SIZES");
		if(failCout !=null && !failCout.equals(sizes)){//组装
			if(arriveCount >0 ){//中间包存在
				List<Map<String, String>> list = getArriveLongSmsFromMysql(object,null);
				for(Map<String, String> map : list) {
					String source = map.get("source");
					String line = map.get("content");
					String id = map.get("id");
					boolean send_result = true;
					// Rows whose source is api, mmsapi or cmpp must also reach the api_arrive
					// queue. Other sources keep send_result true, so only the platform send
					// decides.
					if("api".equals(source) || "mmsapi".equals(source) || "cmpp".equals(source)){
						send_result = MQFactory.getInstance().send(line, "api_arrive", "arrive");
						logger.info("--------result:"+send_result+",api_arrive:" + line);
					}
					// The platform_arrive send is the left operand, so it runs even when the
					// api_arrive send failed. A row is deleted by its id only when every required
					// send succeeded. Otherwise it stays and is sent again, possibly to a queue
					// that already got it, on the next pass.
					if (MQFactory.getInstance().send(line, "platform_arrive", "arrive") && send_result) {// 发送失败的保留，下一轮再发
						delArriveLongSmsFromMysql(object, Integer.valueOf(id));
					}
				}
			} else { //中间包不存在
				//判断本地存储归补数据的个数
				int arriveCountBufa = getArriveFromMysqlBufa(object);
				// Compares the count of all sms_arrive rows for this task and number, regardless
				// of channel or SIZES, with SIZES. Only an exact match clears the group; otherwise
				// the rows wait for a later pass.
				if(arriveCountBufa == sizes){
					delArriveLongSmsFromMysql(object, null);
				}
			}
		} else if(failCout !=null && sizes != null){//是否需要分包的状态
			// Reached when COUT equals SIZES. All rows of the group are deleted without being
			// sent.
			delArriveLongSmsFromMysql(object, null);
		} else {
			logger.warn("不处理异常数据："+JSONObject.toJSONString(object));
		}
	}

	//     TASKID, MDN, CHANNELID
	public int getArriveFromMysql(JSONObject record) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String channelid = (String) record.get("CHANNELID");
			// SIZES is unboxed by setInt below. A null value throws inside the try, and the method
			// returns 0.
			Integer sizes =  (Integer)record.get("SIZES");
			if (null == mdn || null == taskId) {
				return 0;
			}
			int count = 0;
			conn = DbUtil.getConnection();
			String selectSql = "select count(*) 'count' from sms_arrive where taskid=? and mdn=? and create_time>str_to_date(?,'%Y%m%d')  and CHANNELID =? and SIZES = ?" ;
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, taskId);
			selectStatement.setString(2, mdn);
			// Turns the first six TASKID characters into an eight-digit date for '%Y%m%d'. For
			// example, "230115…" becomes "20230115", so only rows created after 2023-01-15
			// 00:00:00 count. A TASKID shorter than six characters throws, and the method returns
			// 0.
			String day = "20" +taskId.substring(0, 6);
			selectStatement.setString(3, day);
			selectStatement.setString(4, channelid);
			selectStatement.setInt(5, sizes);

			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("getArriveFromMysql", e);;
		} finally {
			try {
				if(selectStatement != null ){
					selectStatement.close();
				}
				if(conn != null ){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("getArriveFromMysql", e);;
			}
		}
		return 0;
	}

	/**
	 * Same count as getArriveFromMysql, but without the CHANNELID and SIZES filters. It counts
	 * every sms_arrive row for the task and number since the TASKID date.
	 */
	public int getArriveFromMysqlBufa(JSONObject record) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			if (null == mdn || null == taskId) {
				return 0;
			}
			int count = 0;
			conn = DbUtil.getConnection();
			String selectSql = "select count(*) 'count' from sms_arrive where taskid=? and mdn=? and create_time>str_to_date(?,'%Y%m%d')" ;
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, taskId);
			selectStatement.setString(2, mdn);
			String day = "20" +taskId.substring(0, 6);
			selectStatement.setString(3, day);
			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("getArriveFromMysql", e);;
		} finally {
			try {
				if(selectStatement != null ){
					selectStatement.close();
				}
				if(conn != null ){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("getArriveFromMysql", e);;
			}
		}
		return 0;
	}

	/**
	 * Same filters and return rules as getArriveFromMysql, but it counts rows in
	 * sms_arrive_resend.
	 */
	public int getArriveFromMysqlResend(JSONObject record) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String channelid = (String) record.get("CHANNELID");
			Integer sizes =  (Integer)record.get("SIZES");
			if (null == mdn || null == taskId) {
				return 0;
			}
			int count = 0;
			conn = DbUtil.getConnection();
			String selectSql = "select count(*) 'count' from sms_arrive_resend where taskid=? and mdn=? and create_time>str_to_date(?,'%Y%m%d') and CHANNELID =? and SIZES = ?" ;
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, taskId);
			selectStatement.setString(2, mdn);
			String day = "20" +taskId.substring(0, 6);
			selectStatement.setString(3, day);
			selectStatement.setString(4, channelid);
			selectStatement.setInt(5, sizes);

			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("getArriveFromMysqlResend", e);;
		} finally {
			try {
				if(selectStatement != null ){
					selectStatement.close();
				}
				if(conn != null ){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("getArriveFromMysql", e);;
			}
		}
		return 0;
	}

    /**
     * Builds one JSONObject per group with keys TASKID, SIZES, CHANNELID, MDN and COUT. On a query
     * error it returns what was collected so far, possibly an empty list.
     */
    public List<JSONObject> getArriveLongSmsFromMysql(){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		List<JSONObject> list = new ArrayList<>();
		try {
			conn = DbUtil.getConnection();
			// The inner DISTINCT collapses repeated copies of the same part NUM. COUT therefore
			// counts distinct parts, not rows. Two copies of part 1 plus part 2 give COUT=2.
			String selectSql = "SELECT TASKID,SIZES,CHANNELID,MDN, count(*) cout FROM (select distinct  TASKID,SIZES,CHANNELID,MDN, NUM from sms_arrive_long_sms ) a  GROUP BY TASKID,CHANNELID,MDN,SIZES";
			selectStatement = conn.prepareStatement(selectSql);
			ResultSet rs = selectStatement.executeQuery();
			while (rs.next()) {
				JSONObject jobj = new JSONObject();
				String taskid =  rs.getString(1);
				// getInt yields 0 for SQL NULL, so SIZES and COUT are always non-null Integers in
				// these objects.
				Integer sizes =  rs.getInt(2);
				String channelid =  rs.getString(3);
				String mdn =  rs.getString(4);
				Integer cout =  rs.getInt(5);
				jobj.put("SIZES",sizes);
				jobj.put("TASKID",taskid);
				jobj.put("MDN",mdn);
				jobj.put("COUT",cout);
				jobj.put("CHANNELID",channelid);
				list.add(jobj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("getArriveLongSmsFromMysql", e);;
		} finally {
			try {
				if(selectStatement != null ){
					selectStatement.close();
				}
				if(conn != null ){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("getArriveLongSmsFromMysql", e);;
			}
		}
		return list;

	}

    //     TASKID, MDN, CHANNELID
    public int delArriveLongSmsFromMysql(JSONObject record,Integer id) {
        Connection conn = null;
        PreparedStatement deleteStatement = null;
        try {
            String taskId = (String) record.get("TASKID");
            String mdn = (String) record.get("MDN");
            String channelid = (String) record.get("CHANNELID");
            Integer sizes =  (Integer)record.get("SIZES");
            conn = DbUtil.getConnection();
            String deleteSql = "delete from sms_arrive_long_sms where taskid=? and mdn=?  and create_time>str_to_date(?,'%Y%m%d')  and CHANNELID =? and sizes =?" ;
			if(id!=null){
				// The id is appended as a literal rather than bound, so the five placeholders keep
				// their positions.
				deleteSql+=" AND id = "+id;
			}
            deleteStatement = conn.prepareStatement(deleteSql);
            deleteStatement.setString(1, taskId);
            deleteStatement.setString(2, mdn);
            String day = "20" +taskId.substring(0, 6);
            deleteStatement.setString(3, day);
            // Parameters are bound by index, so setting 5 before 4 still matches the SQL order.
            deleteStatement.setInt(5, sizes);
            deleteStatement.setString(4, channelid);
            int rs = deleteStatement.executeUpdate();
            return rs;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("delArriveLongSmsFromMysql", e);;
        } finally {
            try {
                if(deleteStatement != null ){
                    deleteStatement.close();
                }
                if(conn != null ){
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error("delArriveLongSmsFromMysql", e);;
            }
        }
        return 0;

    }

    //     TASKID, MDN, CHANNELID, SIZES; num 为 null 时不按 num 过滤
    public List<Map<String, String>> getArriveLongSmsFromMysql(JSONObject record,Integer num) {
        Connection conn = null;
        PreparedStatement selectStatement = null;
        List<Map<String, String>> list = new ArrayList<>();
        try {
            String taskId = (String) record.get("TASKID");
            String mdn = (String) record.get("MDN");
            String channelid = (String) record.get("CHANNELID");
            Integer sizes =  (Integer)record.get("SIZES");
            conn = DbUtil.getConnection();
            String selectSql = "select id,content,source from sms_arrive_long_sms where taskid=? and mdn=?  and create_time>str_to_date(?,'%Y%m%d')  and CHANNELID =? and sizes =?" ;
            if(num!=null){
                selectSql+=" AND num = "+num;
            }
            selectStatement = conn.prepareStatement(selectSql);
            selectStatement.setString(1, taskId);
            selectStatement.setString(2, mdn);
            String day = "20" +taskId.substring(0, 6);
            selectStatement.setString(3, day);
            selectStatement.setInt(5, sizes);
            selectStatement.setString(4, channelid);
            ResultSet rs = selectStatement.executeQuery();
            while (rs.next()) {
                Map<String, String> map = new HashMap<>();
                map.put("id", rs.getString(1));
                map.put("content",rs.getString(2));
                map.put("source",rs.getString(3));
                list.add(map);
            }
        } catch (Exception e) {
            logger.error("getArriveLongSmsFromMysql", e);;
        } finally {
            try {
                if(selectStatement != null ){
                    selectStatement.close();
                }
                if(conn != null ){
                    conn.close();
                }
            } catch (SQLException e) {
                logger.error("getArriveLongSmsFromMysql", e);;
            }
        }
        return list;

    }
	
	/**
	 * Copies one sms_arrive_long_sms row, chosen by id, into sms_arrive through INSERT … SELECT
	 * with the same column list. It returns the number of rows inserted, which is 0 when no row
	 * has that id or on error.
	 */
	public int insertArrive(String id) {
		Connection conn = null;
		PreparedStatement insertStatement = null;
		String insertSql = "insert into sms_arrive (`ID`, `TASKID`, `MESSAGEID`, `MDN`, `CALLMDN`, `RESULT`, `STAT_DESC`, `ARRIVE_TIME`, `SP_ID`, `CREATE_TIME`, `STATUS`, `CHANNELID`, `SIZES`, `NUM`, `OTYPE`, `PROVINCE`, `source`, `sign`, `res_content`, `SN`, `UID`, `PRICE`) select `ID`, `TASKID`, `MESSAGEID`, `MDN`, `CALLMDN`, `RESULT`, `STAT_DESC`, `ARRIVE_TIME`, `SP_ID`, `CREATE_TIME`, `STATUS`, `CHANNELID`, `SIZES`, `NUM`, `OTYPE`, `PROVINCE`, `source`, `sign`, `res_content`, `SN`, `UID`, `PRICE` from sms_arrive_long_sms where id=?";
		try {
			conn = DbUtil.getConnection();
			insertStatement = conn.prepareStatement(insertSql);
			insertStatement.setString(1, id);
			int rs = insertStatement.executeUpdate();
			return rs;
		} catch (Exception e) {
			logger.error("id："+id, e);
		} finally {
			try {
				if(insertStatement != null ){
					insertStatement.close();
				}
				if(conn != null ){
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("id："+id, e);
			}
		}
		return 0;
	}
}
