/*
 * Turns failed API submission log lines into tab-separated submit records. run() scans the
 * apipc_fail folder under the configured fail path for files whose names start with "apipc_". It
 * reads each line as a JSON object followed by trailing text and emits size records per line
 * through writeSubmit. writeSubmit formats a record with getSubmitString and appends it to the
 * shared writer only when getSubmitFromMysql finds no matching SMS_SUBMIT row. Exceptions in one
 * line are logged and reading continues with the next.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class FailApiPcLogParser extends Thread {
    private static final Logger logger = Logger.getLogger(FailApiPcLogParser.class);
    private String type = "";
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    private static String parsePattern = "([^:,]+):([^,]*)";
    private static Pattern pattern = Pattern.compile(parsePattern);
    /**
     * Root folder from configuration; processFiles looks only in its apipc_fail child.
     */
    private String channel_fail_path = SystemMessage.getString("fail_path");
    public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");


    public static final int ARRIVE_REDIS_DATABASE = 6;

    private static Integer someDayAgo = SystemMessage.getInteger("someDayAgo", 2);
    private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");

    private static String arrive_fail_path = SystemMessage.getString("apipc", "/data/flume/fail/apipc");
    /**
     * Static, so every parser instance appends to the same submit_fail_ txt output under the apipc
     * path, which falls back to a default when not configured.
     */
    private static FileIntervalWriter fail_writer = new FileIntervalWriter(arrive_fail_path, "submit_fail_", "txt",
        "yyyyMMdd");


    class WorkFileFilter implements FileFilter {

        @Override
        public boolean accept(File path) {
            // Directories pass the filter but are skipped later by the isFile check, so subfolders
            // are not processed.
            if (path.isDirectory()) {
                return true;
            } else {
                String filename = path.getName();
                if (!filename.startsWith("apipc_")) {
                    return false;
                }
                return true;
            }
        }
    }


    @Override
    public void run() {
        processFiles();
    }

    /**
     * Files are handled in the order listFiles returns them, one at a time on this thread.
     */
    public void processFiles() {
        logger.info("start to processFiles ");
        File dir = new File(channel_fail_path + File.separator + "apipc_fail");
        if (!dir.exists()) {
            return;
        } else {
            File[] files = dir.listFiles(new WorkFileFilter());
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isFile()) {
                    processFile(file);
                }

            }
        }
        logger.info("stop to processFiles ");
    }

    private Map<String, String> processFile(File file) {
        BufferedReader reader = null;
        Map<String, String> map = new HashMap<>();
        try {
            // An empty file is deleted and null returned; files with content are not deleted here.
            if (0 == file.length()) {
                logger.info("skip empty file(" + file.getAbsolutePath() + ")");
                try {
                    file.delete();
                } catch (Exception ee) {
                    logger.warn("Failed to delete " + file.getAbsolutePath(), ee);
                }
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            String line = null;
            int i = 0;
            while ((line = reader.readLine()) != null) {
                try {
                    if (line != null && !"".equals(line)) {
                        i++;
                        logger.info(i + ",line:" + line);
                        // The JSON part is everything before the first "}", so it has to be a flat
                        // object; the text after it becomes s[1]. For a line without deduct_sms
                        // that has nothing after the first "}", s has one element, reading s[1]
                        // throws, and the line is skipped.
                        String[] s = line.split("\\}");
                        String s1 = s[0] + "}";
                        JSONObject json = JSONObject.parseObject(s1);
                        String spid = (String) json.get("spId");
                        String callMdn = (String) json.get("callMdn");
                        String taskid = (String) json.get("taskId");
                        String mdn = (String) json.get("mdn");
                        String source = (String) json.get("source");
                        String content = (String) json.get("content");
                        // getInteger returns an Integer that is unboxed here, so a missing size
                        // throws and skips the line; size is how many submit records the line
                        // produces.
                        int size = json.getInteger("size");
                        String paId = "";
                        // deduct_sms lines carry the channel id as cId in the JSON. Other lines
                        // take the last "_"-separated token of the trailing text, so a trailer
                        // "x_y_42" gives "42".
                        if (line.contains("deduct_sms")) {
                            paId = (String) json.get("cId");
                        } else {
                            String[] ids = s[1].split("_");
                            paId = ids[ids.length - 1];
                        }
                        // The records differ only in NUM = j, so a size of 3 yields NUM 0, 1 and
                        // 2, each checked against the database separately.
                        for (int j = 0; j < size; j++) {
                            String msgId = "1";
                            writeSubmit(spid, msgId, paId, callMdn, mdn, taskid, j, source, content);
                        }

                    }
                } catch (Exception e) {
                    logger.error(line + "_" + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return map;
    }


    /**
     * The record is written only when no SMS_SUBMIT row matches num, mdn and taskid. A lookup
     * exception is printed and the record is dropped, not written. The string is built before the
     * try, so a null content throws out to the caller's per-line catch.
     */
    public static void writeSubmit(String spid, String msgId, String channelId, String callMdn, String mdn, String taskid, int num, String source, String content) {
        String mgs = getSubmitString(spid, msgId, channelId, callMdn, mdn, num, taskid, source, content);
        try {
            String id = getSubmitFromMysql(num, mdn, taskid);
            if (id == null) {
                logger.info("************write,channelId:" + channelId + ",taskid:" + taskid + ",mdn:" + mdn + ",num:" + num);
                fail_writer.writeRecord(mgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a file's non-empty lines as map keys with empty values, so duplicate lines collapse,
     * and deletes empty files, returning null. It reads with the platform default charset, unlike
     * processFile's UTF-8.
     */
    private Map<String, String> processSubmitFile(File file) {
        BufferedReader reader = null;
        Map<String, String> map = new HashMap<>();
        try {
            if (0 == file.length()) {
                logger.info("skip empty file(" + file.getAbsolutePath() + ")");
                try {
                    file.delete();
                } catch (Exception ee) {
                    logger.warn("Failed to delete " + file.getAbsolutePath(), ee);
                }
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line != null && !"".equals(line)) {
                    map.put(line, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Builds tab-separated KEY=VALUE fields in a fixed order. SEQUENCENO and SIZES are always 1
     * and RESULT is always 0 with a fixed description, while SEND_TIME is the current time as
     * yyyyMMddHHmmss. Newlines are removed from content so each record stays on one line.
     */
    public static String getSubmitString(String spid, String msgId, String channelId, String callMdn, String mdn, int num, String taskid, String source, String content) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TASKID=").append(taskid).append("\t");
        buffer.append("MESSAGEID=").append(msgId).append("\t");
        buffer.append("SEQUENCENO=").append(1).append("\t");
        buffer.append("SIZES=").append(1).append("\t");
        buffer.append("MDN=").append(mdn).append("\t");
        buffer.append("NUM=" + num).append("\t");
        buffer.append("RESULT=").append("0").append("\t");
        buffer.append("DESC=").append("发送成功").append("\t");
        buffer.append("CALLMDN=").append(callMdn).append("\t");
        buffer.append("CONTENT=").append(content.replace("\n", "")).append("\t");
        buffer.append("SPID=").append(spid).append("\t");
        buffer.append("SEND_TIME=").append(REPORT_FORMAT.format(new Date())).append("\t");
        buffer.append("CHANNELID=").append(channelId).append("\t");
        buffer.append("SOURCE=" + source);
        return buffer.toString();
    }

    /**
     * Returns "id_messageid" of the first matching row, or null when none matches or taskId or mdn
     * is null. Only rows whose create_time is after the day bound as the fourth parameter count.
     * Any failure is rethrown as RuntimeException after the finally block closes the statement and
     * connection.
     */
    public static String getSubmitFromMysql(int num, String mdn, String taskId) {
        Connection conn = null;
        PreparedStatement selectStatement = null;
        ResultSet rs = null;
        String submitId = null;
        try {
            if (taskId == null || mdn == null) {
                return null;
            }
            conn = DbUtil.getConnection();
            String day = "2022-07-27";

            String selectSql = "select id,messageid from SMS_SUBMIT where num=? and mdn=? and taskid=? and create_time>str_to_date(?,'%Y-%m-%d')  limit 1";
            selectStatement = conn.prepareStatement(selectSql);
            selectStatement.setInt(1, num);
            selectStatement.setString(2, mdn);
            selectStatement.setString(3, taskId);
            selectStatement.setString(4, day);
            rs = selectStatement.executeQuery();
            // Returns on the first row, which with limit 1 is the only one.
            while (rs.next()) {
                logger.info(rs.getString(1) + ":" + rs.getString(2));
                submitId = rs.getString(1) + "_" + rs.getString(2);
                return submitId;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
            throw new RuntimeException(e);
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

}
