/*
 * Re-checks apipc failure log lines against a set of submitted keys and writes each line with a
 * missing key to a daily failure file. When run as a thread, processFiles lists the "apipc_" files
 * in the apipc_fail folder under the configured fail path and hands each regular file to
 * processFile. processFile loads the submit file into a key set and parses the JSON head of each
 * log line. For every segment index from 0 to size-1 it looks up "taskId,mdn,index" and appends
 * the whole line through the static fail_writer on each miss. writeSubmit and getSubmitString
 * build a tab-separated submit record for that same writer, and getSubmitFromMysql looks up an id
 * and messageid by num, mdn and taskId.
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

/**
 * 核对apipc失败日志，未出现在提交记录中的行写入失败文件
 *
 */
public class FailApiPcLogParser2 extends Thread {

    private final static Logger logger = Logger.getLogger(FailApiPcLogParser2.class);

    private String type = "";

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    //请求参数规则
    private static String parsePattern = "([^:,]+):([^,]*)";
    /**
     * Matches "key:value" pairs separated by commas; the key cannot contain ':' or ',' and the
     * value cannot contain ','.
     */
    private static Pattern pattern = Pattern.compile(parsePattern);
    private String channel_fail_path = SystemMessage.getString("fail_path");
    public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static final int ARRIVE_REDIS_DATABASE = 6;
    /**
     * Falls back to 2 when the configuration has no someDayAgo entry.
     */
    private static Integer someDayAgo = SystemMessage.getInteger("someDayAgo", 2);

    private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");
    private static String arrive_fail_path = SystemMessage.getString("apipc", "/data/flume/fail/apipc");
    /**
     * Static, so every instance and both writeRecord callers share one writer. It is built with
     * prefix submit_fail_, extension txt and a yyyyMMdd pattern under arrive_fail_path, which
     * defaults to /data/flume/fail/apipc.
     */
    private static FileIntervalWriter fail_writer = new FileIntervalWriter(arrive_fail_path, "submit_fail_", "txt", "yyyyMMdd");


    /**
     * Accepts every directory and only files whose names start with "apipc_"; processFiles then
     * drops the directories through its isFile check.
     */
    class WorkFileFilter implements FileFilter {

        @Override
        public boolean accept(File path) {
            if (path.isDirectory()) {
                return true;
            }

            String filename = path.getName();
            if (!filename.startsWith("apipc_")) {
                return false;
            }
            return true;
        }

    }


    @Override
    public void run() {
        processFiles();
    }

    //逐个核对apipc失败日志文件
    public void processFiles() {
        logger.info("start to processFiles ");
        // The scanned folder is apipc_fail beneath fail_path; if it does not exist the pass ends
        // without doing anything.
        File dir = new File(channel_fail_path + File.separator +"apipc_fail");
        if (!dir.exists()) {
            return;
        }

        File[] files = dir.listFiles(new WorkFileFilter());

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                processFile(file);
            }
        }

        logger.info("stop to processFiles ");
    }

    /**
     * Returns null for an empty file, which is deleted. Otherwise it returns a new map once the
     * loop ends or an exception stops it.
     */
    private Map<String, String> processFile(File file) {
        BufferedReader reader = null;

        Map<String, String> map = new HashMap();
        try {

            if (0L == file.length()) {
                logger.info("skip empty file(" + file.getAbsolutePath() + ")");
                try {
                    file.delete();
                } catch (Exception ex) {
                    logger.warn("Failed to delete " + file.getAbsolutePath(), ex);
                }
                return null;
            }

            // The submit key set is read again from this fixed path for every apipc file that is
            // processed.
            File file_submit = new File("/data/flume/fail/1046_submit_11.txt");
            Map submap = processSubmitFile(file_submit);

            logger.info("submap size:" + submap.size());

            // Decodes the log as UTF-8, while processSubmitFile uses the platform default charset.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            String line = null;


            int i = 0;
            while ((line = reader.readLine()) != null) {
                if (line == null || "".equals(line)) {
                    continue;
                }

                i++;
                logger.info(i + ",line:" + line);
                // A line is a JSON object followed by a suffix. Splitting on '}' and adding one
                // brace back keeps the text up to the first '}'. For example,
                // '{"taskId":"t1","mdn":"m","size":2}x_y_p9' gives jsonStr
                // '{"taskId":"t1","mdn":"m","size":2}' and parts[1] 'x_y_p9'.
                String[] parts = line.split("\\}");
                String jsonStr = parts[0] + "}";
                JSONObject json = JSONObject.parseObject(jsonStr);
                String spid = (String) json.get("spId");
                String callMdn = (String) json.get("callMdn");
                String taskid = (String) json.get("taskId");
                String mdn = (String) json.get("mdn");
                String source = (String) json.get("source");
                String content = (String) json.get("content");
                // getInteger returns an Integer, so a line without size fails to unbox here. That
                // exception, like any other parse error, jumps to the outer catch and the rest of
                // the file is not read.
                int size = json.getInteger("size");
                //deduct_sms的paId取cId，其余取json后内容按_分割的最后一段
                String paId = "";

                // Taking the example above, a non-deduct_sms line gets paId "p9", the last '_'
                // piece of parts[1]. A line with no '}' has no parts[1] and ends the file through
                // the catch.
                if (line.contains("deduct_sms")) {
                    paId = (String) json.get("cId");

                } else {
                    String[] ss = parts[1].split("_");
                    paId = ss[ss.length - 1];

                }
                // With size 3 the keys checked are "t1,m,0", "t1,m,1" and "t1,m,2". The line is
                // written once for each missing key, so two misses put it in the output twice.
                for(int j=0;j<size;j++){
                    if(!submap.containsKey(taskid+","+mdn+","+j)){
                        fail_writer.writeRecord(line);
                    }

                }
            }
        } catch (Exception e) {
            // Errors are only printed. The input file is neither deleted nor moved, so a later run
            // reads it again from the start.
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Builds the record with getSubmitString, passing num before taskid as that method expects,
     * and appends it through the shared fail_writer. A write error is printed and not rethrown.
     */
    public static void writeSubmit(String spid, String msgId, String channelId, String callMdn, String mdn, String taskid, int num, String source, String content) {

        String mgs = getSubmitString(spid, msgId, channelId, callMdn, mdn, num, taskid, source, content);

        try {
            logger.info("************write,channelId:"+channelId+",taskid:"+taskid+",mdn:"+mdn+",num:"+num );
            fail_writer.writeRecord(mgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each non-empty line becomes a map key with an empty value, so duplicate lines count once. A
     * missing file reports length 0 and is handled like an empty one. Either way the map is empty,
     * and every segment checked against it counts as missing.
     */
    private Map<String, String> processSubmitFile(File file) {
        BufferedReader reader = null;

        Map<String, String> map = new HashMap();
        try {

            if (0L == file.length()) {
                logger.info("skip empty file(" + file.getAbsolutePath() + ")");
                try {
                    file.delete();
                } catch (Exception ex) {
                    logger.warn("Failed to delete " + file.getAbsolutePath(), ex);
                }
                return map;
            }

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line == null || "".equals(line)) {
                    continue;
                }
                map.put(line, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return map;
    }


    /**
     * Produces tab-separated KEY=value fields. SEQUENCENO and SIZES are always 1, RESULT is 0 with
     * the success DESC, and SEND_TIME is the current time as yyyyMMddHHmmss. Newlines are stripped
     * from content, so a null content throws here.
     */
    public static String getSubmitString(String spid, String msgId, String channelId, String callMdn, String mdn, int num, String taskid, String source, String content) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TASKID=");
        buffer.append(taskid);
        buffer.append("\t");
        buffer.append("MESSAGEID=");
        buffer.append(msgId);
        buffer.append("\t");
        buffer.append("SEQUENCENO=");
        buffer.append(1);
        buffer.append("\t");
        buffer.append("SIZES=");
        buffer.append(1);
        buffer.append("\t");
        buffer.append("MDN=");
        buffer.append(mdn);
        buffer.append("\t");
        buffer.append("NUM=" + num);
        buffer.append("\t");
        buffer.append("RESULT=0");
        buffer.append("\t");
        buffer.append("DESC=发送成功");
        buffer.append("\t");
        buffer.append("CALLMDN=");
        buffer.append(callMdn);
        buffer.append("\t");
        buffer.append("CONTENT=");
        buffer.append(content.replace("\n", ""));
        buffer.append("\t");
        buffer.append("SPID=");
        buffer.append(spid);
        buffer.append("\t");
        buffer.append("SEND_TIME=");
        buffer.append(REPORT_FORMAT.format(new Date()));
        buffer.append("\t");
        buffer.append("CHANNELID=");
        buffer.append(channelId);
        buffer.append("\t");
        buffer.append("SOURCE="+source);
        return buffer.toString();
    }
    //通过taskId、mdn、num查询源短信id，messageid
    public static String getSubmitFromMysql(int num, String mdn, String taskId) {
        String result = null;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            // Returns null without opening a connection when taskId or mdn is null.
            if (taskId == null || mdn == null) {
                return result;
            }
            conn = DbUtil.getConnection();
            String day = "2022-07-27";

            // Only rows created after the day string qualify, and limit 1 returns at most one
            // match.
            String selectSql = "select id,messageid from SMS_SUBMIT where num=? and mdn=? and taskid=? and create_time>str_to_date(?,'%Y-%m-%d')  limit 1";
            selectStatement = conn.prepareStatement(selectSql);
            selectStatement.setInt(1, num);
            selectStatement.setString(2, mdn);
            selectStatement.setString(3, taskId);
            selectStatement.setString(4, day);
            ResultSet rs = selectStatement.executeQuery();
            if (rs.next()) {
                logger.info(rs.getString(1) + ":" + rs.getString(2));
                // The result joins id and messageid with '_', for example "17_abc". It stays null
                // when no row matches or any exception occurs.
                result = rs.getString(1) + "_" + rs.getString(2);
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
        return result;
    }


}
