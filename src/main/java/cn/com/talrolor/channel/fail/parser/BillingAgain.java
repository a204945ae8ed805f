/*
 * Re-exports billing details for a list of task ids. billingTask reads each line of an input file
 * and takes the text before the first comma as the task id. getBillingMap looks each id up in the
 * database, and createTaskBillingstr turns every record found into one tab-separated KEY=value
 * line. That line is written to an output log and echoed with a running count. main runs
 * DbUtil.configure before any lookup happens.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DbUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class BillingAgain {

    public static void main(String[] args) {

        DbUtil.configure();
        billingTask();
    }

    /**
     * Fields always come out in the order ID, PRODUCT_ID, SP_ID, FEETYPE, ALLNUMBER, TOTAL,
     * CREATEID, and a missing key is written as the text null, so a record without TOTAL yields
     * "TOTAL=null".
     */
    public static String createTaskBillingstr(Map record) {
        String spId = (String) record.get("SP_ID");
        String productId = (String) record.get("PRODUCT_ID");
        String taskId = (String) record.get("ID");
        String feeType = (String) record.get("FEETYPE");// 列计费类型
        String allnumber = (String) record.get("ALLNUMBER");
        String total = (String) record.get("TOTAL");
        String userId = (String) record.get("CREATEID");

        StringBuffer sb = new StringBuffer();
        sb.append("ID=").append(taskId).append("\t");
        sb.append("PRODUCT_ID=").append(productId).append("\t");
        sb.append("SP_ID=").append(spId).append("\t");
        sb.append("FEETYPE=").append(feeType).append("\t");
        sb.append("ALLNUMBER=").append(allnumber).append("\t");
        sb.append("TOTAL=").append(total).append("\t");
        sb.append("CREATEID=").append(userId);
        return sb.toString();
    }

    public static void billingTask() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/Users/sampleuser/207319"), "utf-8"));
            String line = null;
            int n = 0;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("/Users/sampleuser/billing_fail_201605171546.log"), "utf-8"));
            while ((line = reader.readLine()) != null) {
                // A line with no comma gives the whole line as the id. An empty line gives "",
                // which fails number parsing in getBillingMap, so that line is skipped.
                String taskId = line.split(",")[0];
                if (taskId == null) {
                    continue;
                }
                Map<String, String> map = getBillingMap(taskId);
                if (map != null) {
                    String str = createTaskBillingstr(map);
                    writer.write(str);
                    System.out.println(str);
                    writer.write("\n");
                    // Flushing after each record keeps every line written so far in the log, even
                    // if a later line aborts the loop.
                    writer.flush();
                    n++;
                    System.out.println(n);
                }
            }

            reader.close();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询任务的计费信息
     */
    public static Map<String, String> getBillingMap(String taskId) {
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            conn = DbUtil.getConnection();
            String selectSqlCode =
                    "select sp_id,product_id,ALLNUMBER,TOTAL,createid,t2.SP_FEE_TYPE from im_send_task_summary t1,im_sp_info t2 where t1.SP_ID=t2.id and  t1.id=?";

            selectStatement = conn.prepareStatement(selectSqlCode);
            // A non-numeric id throws NumberFormatException here. The catch below then lets the
            // method return null, so the caller skips that line.
            selectStatement.setLong(1, Long.valueOf(taskId));

            ResultSet rs = selectStatement.executeQuery();
            // Only the first matching row is used. Column positions follow the select list,
            // SP_FEE_TYPE from im_sp_info is stored as FEETYPE, and the incoming taskId string is
            // stored as ID.
            if (rs.next()) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("SP_ID", rs.getString(1));
                map.put("PRODUCT_ID", rs.getString(2));
                map.put("ALLNUMBER", rs.getString(3));
                map.put("TOTAL", rs.getString(4));
                map.put("CREATEID", rs.getString(5));
                map.put("FEETYPE", rs.getString(6));
                map.put("ID", taskId);
                return map;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs after either return above, so the statement is closed before the
            // connection in both the found and not-found cases.
            try {
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
