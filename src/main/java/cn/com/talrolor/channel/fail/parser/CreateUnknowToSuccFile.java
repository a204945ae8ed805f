/*
 * Builds delivery reports marked DELIVRD for submitted messages that have no matching report, and
 * writes them as tab-separated lines to a CSV file. processFiles first loads every report file
 * from one hardcoded directory into a key set, then loads every submit file from a second
 * directory. Both sets are keyed by task id, phone number and num joined without a separator. Each
 * submit key absent from the report set goes through writeReport and getReportString. The class
 * also holds a formatter for submit records sent through MQFactory, a key:value line parser and a
 * dated backup move, none of which processFiles calls.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * 为提交记录中没有状态报告的号码生成成功状态报告文件
 *
 */
public class CreateUnknowToSuccFile {
    private static final Logger logger = Logger.getLogger(CreateUnknowToSuccFile.class);
    private String type = "";
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    /**
     * Each match is one comma-separated pair: group 1 is the key up to a colon, and group 2 is the
     * value up to the next comma, which may be empty.
     */
    private static String parsePattern = "([^:,]+):([^,]*)";
    private static Pattern pattern = Pattern.compile(parsePattern);
    private String channel_fail_path = SystemMessage.getString("channel_fail_path");

    public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public final static int ARRIVE_REDIS_DATABASE = 6;
    public static FastDateFormat REPORT_FORMAT1 = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");

    /**
     * Accepts every entry; directories are dropped later by the isFile checks in processFiles.
     */
    class WorkFileFilter implements FileFilter {
        public boolean accept(File path) {
            return true;
        }
    }

    public static void main(String[] args) {
        CreateUnknowToSuccFile createUnknowToSuccFile = new CreateUnknowToSuccFile();
        try {
            createUnknowToSuccFile.processFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void processFiles() throws Exception {
        logger.info("start to processFiles ");
        File dir = new File("/Users/example-user/Documents/channel-fail-log-parser/b");
        if (!dir.exists()) {
            return;
        }
        File files[] = dir.listFiles(new WorkFileFilter());
        // Maps keys from report files to a marker value; only the presence of a key matters when
        // submits are compared against it.
        Map<String, String> report_map = new HashMap<String, String>();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                Map<String, String> map = processReportFile(file);
                // A null result means the file was empty and has already been deleted, so nothing
                // is merged.
                if (map != null) {
                    report_map.putAll(map);
                }
            }
        }
        logger.info("start to processFiles " + report_map.size());

        dir = new File("/Users/example-user/Documents/channel-fail-log-parser/a");
        if (!dir.exists()) {
            return;
        }
        files = dir.listFiles(new WorkFileFilter());
        // Later entries with the same key overwrite earlier ones, so each task, number and num
        // combination yields at most one report.
        Map<String, JSONObject> submit_map = new HashMap<String, JSONObject>();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                Map<String, JSONObject> map = processSubmitFile(file);
                if (map != null) {
                    submit_map.putAll(map);
                }
            }
        }
        logger.info("start to processFiles " + submit_map.size());

        Iterator<String> it = submit_map.keySet().iterator();
        // The output file is overwritten on each run, and writeReport flushes after every line.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File("/Users/example-user/Documents/channel-fail-log-parser/c/111.csv"))));
        while (it.hasNext()) {
            String key = it.next();
            String res = report_map.get(key);
            // Only submits with no report under the same key get a synthetic report; those already
            // reported are skipped.
            if (res == null) {
                JSONObject submit = submit_map.get(key);
                String spid = (String) submit.get("spid");
                String paId = (String) submit.get("channelid");
                // Every synthetic report uses this fixed calling number, while the channel and SP
                // ids come from the values processSubmitFile put into the JSON.
                String callMdn = "10690000000000000";
                String taskid = (String) submit.get("taskid");
                String mdn = (String) submit.get("mdn");
                String msgId = (String) submit.get("messageid");
                String num = (String) submit.get("num");
                String create_time = (String) submit.get("create_time");

                String stat = "DELIVRD";
                writeReport(spid, msgId, paId, callMdn, mdn, stat, taskid, num, create_time, writer);
            }
        }
        writer.close();
        logger.info("stop to processFiles ");

    }

    /**
     * Reads one submit file into a map keyed by taskid + mdn + num. Double quotes are stripped and
     * each line is split on commas; lines with fewer than five fields are skipped. An empty file
     * is deleted and yields null, and a read error is printed and returns whatever lines were
     * parsed before it.
     */
    private Map<String, JSONObject> processSubmitFile(File file) {
        BufferedReader reader = null;
        Map<String, JSONObject> map = new HashMap<String, JSONObject>();
        try {
            if (0 == file.length()) {
                logger.info("skip empty file(" + file.getAbsolutePath() + ")");
                try {
                    file.delete();
                } catch (Exception e) {
                    logger.warn("Failed to delete " + file.getAbsolutePath(), e);
                }
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = null;

            while ((line = reader.readLine()) != null) {
                // taskid,messageid,num,时间戳,MDN;

                if (line != null && !"".equals(line)) {
                    line = line.replaceAll("\"", "");

                    String[] ss = line.split(",");
                    if (ss != null && ss.length >= 5) {
                        String taskid = ss[0];
                        String messageid = ss[1];
                        String num = ss[2];
                        String create_time = ss[3];
                        String mdn = ss[4];

                        JSONObject json = new JSONObject();
                        // Every record gets the same fixed channel and SP ids rather than values
                        // from the file.
                        json.put("channelid", "81");
                        json.put("spid", "1350");
                        json.put("taskid", taskid);
                        json.put("messageid", messageid);
                        json.put("num", num);
                        json.put("create_time", create_time);
                        json.put("mdn", mdn);
                        // The fields task "T1", number "N1" and num "2" give the key "T1N12".
                        map.put(taskid + mdn + num, json);
                    }
                }
            }

            return map;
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
     * Reads one report file, whose column order is mdn, taskid, num, and records the key taskid +
     * mdn + num for each line with at least three fields; the value is always "1". An empty file
     * is deleted and yields null, as for submit files.
     */
    private Map<String, String> processReportFile(File file) {
        BufferedReader reader = null;
        Map<String, String> map = new HashMap<String, String>();
        try {
            if (0 == file.length()) {
                logger.info("skip empty file(" + file.getAbsolutePath() + ")");
                try {
                    file.delete();
                } catch (Exception e) {
                    logger.warn("Failed to delete " + file.getAbsolutePath(), e);
                }
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = null;

            while ((line = reader.readLine()) != null) {

                if (line != null && !"".equals(line)) {
                    line = line.replaceAll("\"", "");
                    String[] ss = line.split(",");
                    if (ss != null && ss.length > 2) {
                        String mdn = ss[0];
                        String taskid = ss[1];
                        String num = ss[2];
                        // The key is concatenated in the same order as in processSubmitFile, so
                        // the report line "N1,T1,2" matches the submit key "T1N12".
                        map.put(taskid + mdn + num, "1");
                    }
                }


            }


            return map;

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

    public static void writeReport(String spid, String msgId, String channelId, String callMdn, String mdn, String stat, String taskid, String num, String sendtime, BufferedWriter writer) {

        // A null or empty status produces no line at all.
        if (stat == null || "".equals(stat)) {
            return;
        }
        String mgs = getReportString(spid, msgId, channelId, callMdn, mdn, stat, taskid, num, sendtime);
        try {
            writer.write(mgs);
            writer.write("\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeSubmit(String spid, String msgId, String channelId, String callMdn, String mdn, String seqid, String taskid) {
        String mgs = getSubmitString(spid, msgId, channelId, callMdn, mdn, seqid, taskid);
        try {
            // The record is handed to the message queue with the names sms_submit and submit; the
            // boolean result is only logged, and exceptions are printed rather than rethrown.
            boolean send_result = MQFactory.getInstance().send(mgs, "sms_submit", "submit");
            logger.info("send_result:" + send_result + ",submit_topic:" + mgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are written as NAME=value pairs separated by tabs, in a fixed order ending with
     * SOURCE=api.
     */
    public static String getReportString(String spid, String msgId, String channelId, String callMdn, String mdn, String stat, String taskid, String num, String sendtime) {

        StringBuffer buff = new StringBuffer();
        buff.append("SPID=");
        buff.append(spid);
        buff.append("\t");

        buff.append("MESSAGEID=");
        buff.append(msgId);
        buff.append("\t");

        buff.append("CHANNELID=");
        buff.append(channelId);
        buff.append("\t");

        buff.append("CALLMDN=");
        buff.append(callMdn);
        buff.append("\t");

        buff.append("MDN=");
        buff.append(mdn);
        buff.append("\t");

        buff.append("NUM=" + num);
        buff.append("\t");

        // Any status other than DELIVRD is reported as RESULT=1, with the status itself kept in
        // DESC.
        if ("DELIVRD".equals(stat)) {
            buff.append("RESULT=0");
            buff.append("\t");
        } else {
            buff.append("RESULT=1");
            buff.append("\t");
        }

        buff.append("DESC=");
        buff.append(stat);
        buff.append("\t");
        buff.append("ARRIVE_TIME=");
        try {
            String[] parsePatterns = {"dd/MM/yyyy HH:mm:ss"};
            // The send time is read as dd/MM/yyyy HH:mm:ss and two seconds are added for the
            // arrival time, so a send time of 10:00:00 becomes an arrival stamp ending in 100002
            // in yyyyMMddHHmmss form.
            buff.append(REPORT_FORMAT.format(DateUtils.parseDate(sendtime, parsePatterns).getTime() + 2000));

            buff.append("\t");
            buff.append("TASKID=");
            buff.append(taskid);
            buff.append("\t");
            buff.append("SIZES=1");
            buff.append("\t");
            buff.append("SENDTIME=");
            // SENDTIME is the parsed time as epoch milliseconds, not a formatted date.
            buff.append(DateUtils.parseDate(sendtime, parsePatterns).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        buff.append("\t");
        buff.append("SOURCE=api");

        return buff.toString();

    }

    /**
     * Splits a line such as "a: 1,b:" into upper-cased, trimmed keys and values, giving A=1 and B
     * as an empty string; a key seen twice keeps its last value.
     */
    public static Properties parse(String line) {
        Properties result = new Properties();
        Matcher m = pattern.matcher(line);
        while (m.find()) {
            String key = m.group(1).trim();
            String value = m.group(2).trim();
            result.put(key.toUpperCase(), value);
        }
        return result;
    }


    /**
     * Builds a submit record as tab-separated NAME=value pairs with NUM=0, RESULT=0, a fixed
     * success description, empty CONTENT and SEND_TIME set to the current time in yyyyMMddHHmmss
     * form.
     */
    public static String getSubmitString(String spid, String msgId, String channelId, String callMdn, String mdn, String seqid, String taskid) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TASKID=");
        buffer.append(taskid);
        buffer.append("\t");

        buffer.append("MESSAGEID=");
        buffer.append(msgId);
        buffer.append("\t");

        buffer.append("SEQUENCENO=");
        buffer.append(seqid);
        buffer.append("\t");

        buffer.append("SIZES=");
        buffer.append(1);
        buffer.append("\t");


        buffer.append("MDN=");
        buffer.append(mdn);
        buffer.append("\t");

        buffer.append("NUM=0");
        buffer.append("\t");

        buffer.append("RESULT=0");
        buffer.append("\t");

        buffer.append("DESC=" + "发送成功");
        buffer.append("\t");

        buffer.append("CALLMDN=");
        buffer.append(callMdn);
        buffer.append("\t");

        buffer.append("CONTENT=");
        buffer.append("");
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


        buffer.append("SOURCE=api");

        return buffer.toString();

    }

    /**
     * Moves a file into a per-day folder under backup_path and type, or under a bufa subfolder
     * when the name contains _bufa_; missing folders are created first.
     */
    public void backup(File srcFile) {
        try {
            String backup_path = SystemMessage.getString("backup_path");
            String today = sdf.format(new Date());
            File backup_dir = new File(backup_path + File.separator + type, today);
            if (!backup_dir.exists()) {
                backup_dir.mkdirs();
            }

            String srcName = srcFile.getName();
            File destFile = new File(backup_dir, srcFile.getName());
            if (srcName != null && srcName.contains("_bufa_")) {
                backup_dir = new File(backup_path + File.separator + "bufa" + File.separator + type, today);
                if (!backup_dir.exists()) {
                    backup_dir.mkdirs();
                }
                destFile = new File(backup_dir, srcFile.getName());
            }

            // The source is deleted only after the copy returns, since a copy failure throws
            // straight to the catch and leaves the file where it was.
            FileUtils.copyFile(srcFile, destFile);
            FileUtils.deleteQuietly(srcFile);
        } catch (Exception e) {
            logger.warn("backup files error: ", e);
        }
    }


}
