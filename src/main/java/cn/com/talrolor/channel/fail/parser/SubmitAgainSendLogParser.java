/*
 * Replays task-again records into a Redis list while skipping numbers listed in submit-again
 * files. processFiles first loads every nonblank line of each file under
 * channel_fail_path/submitagain_fail into a lookup map. It then reads each file under
 * taskagain_fail, turns each tab-separated key=value line into a JSON message via processLine and
 * parse, and pushes it with JedisUtil.lpush unless its mdn is in the map. A task-again file is
 * deleted only after it has been read through; submit-again files stay unless empty. backup moves
 * a file into a dated backup folder.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 日志格式：以制表符分隔的 key=value 字段
 */
public class SubmitAgainSendLogParser {

    private static final Logger logger = Logger.getLogger(SubmitAgainSendLogParser.class);

    /**
     * Empty, so backup places files directly under backup_path, or backup_path/bufa, followed by
     * the date folder.
     */
    private String type = "";

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    /**
     * The key is a run without '=' or tab and the value runs to the next tab, so "a=b=c" yields
     * key "a" with value "b=c".
     */
    private static String parsePattern = "([^=\t]+)=([^\t]*)";

    private static Pattern pattern = Pattern.compile(parsePattern);

    private String channel_fail_path = SystemMessage.getString("channel_fail_path");

    class WorkFileFilter implements FileFilter {

        public boolean accept(File path) {
            return true;
        }
    }

    public void processFiles() {
        logger.info("start to processFiles ");
        // If this folder is missing the method returns at once, so task-again files wait until it
        // exists.
        File dir = new File(channel_fail_path + File.separator + "submitagain_fail");
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles(new WorkFileFilter());
        // Used as a set: keys are raw submit-again lines and values are always empty, so a line
        // repeated across files is harmless.
        Map<String, String> submitAgain_map = new HashMap<String, String>();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                Map map = processSubmitAgainFile(file);
                if (map != null) {
                    submitAgain_map.putAll(map);
                }
            }
        }

        dir = new File(channel_fail_path + File.separator + "taskagain_fail");
        if (!dir.exists()) {
            return;
        }
        files = dir.listFiles(new WorkFileFilter());
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                // A false result means reading failed; the file stays for the next run, which
                // starts it again from its first line.
                if (processTaskAgainFile(file, submitAgain_map)) {// 处理失败的文件留到下次
                    file.delete();
                }
            }
        }

        logger.info("stop to processFiles ");
    }

    /**
     * Returns true after the whole file was read, or for an empty file, which it deletes; false
     * only when an exception occurs.
     */
    private boolean processTaskAgainFile(File file, Map map) {
        BufferedReader reader = null;
        try {
            // 如果空文件就删除
            if (0 == file.length()) {
                logger.info("skip empty file(" + file.getAbsolutePath() + ")");
                try {
                    file.delete();
                } catch (Exception e) {
                    logger.warn("Failed to delete " + file.getAbsolutePath(), e);
                }
                return true;
            }
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line != null && !"".equals(line)) {
                    JSONObject json = processLine(line);
                    if (json != null) {
                        String mdn = json.getString("mdn");
                        // The match is exact: a submit-again line must equal the trimmed MDN
                        // value, so surrounding spaces in that file prevent a skip.
                        if (map.containsKey(mdn))
                            continue;

                        long begin = System.currentTimeMillis();
                        logger.info("81,START lpush:" + json);
                        // Each message is pushed as its JSON text; the returned queue length is
                        // only logged.
                        Long queue_size = JedisUtil.lpush(3, "pm_81", json.toJSONString());
                        logger.info("81,len:" + queue_size + ",lpush:" + json + "(" + (System.currentTimeMillis() - begin)
                                + "ms)");
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns null for an empty file, which it deletes; otherwise the lines read so far, so a read
     * error yields a partial map instead of an error.
     */
    private Map<String, String> processSubmitAgainFile(File file) {
        BufferedReader reader = null;
        Map<String, String> map = new HashMap<String, String>();
        try {
            // 如果空文件就删除
            if (0 == file.length()) {
                logger.info("skip empty file(" + file.getAbsolutePath() + ")");
                try {
                    file.delete();
                } catch (Exception e) {
                    logger.warn("Failed to delete " + file.getAbsolutePath(), e);
                }
                return null;
            } else {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (line != null && !"".equals(line)) {
                        map.put(line, "");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    public JSONObject processLine(String line) {
        try {
            Properties record = parse(line);
            // Keys come back upper-cased, so "mdn" and "count" in the log both match, and a
            // missing key leaves mdn or content null; content is taken from the COUNT field.
            String mdn = (String) record.get("MDN");
            String content = (String) record.get("COUNT");
            JSONObject json = new JSONObject();
            json.put("source", "web");
            json.put("mdn", mdn);
            json.put("spId", "1350");
            json.put("content", content);
            // Every message gets the same fixed spId, taskId, callMdn, size and version; only mdn
            // and content vary per line.
            json.put("taskId", "181225000721200058");
            json.put("callMdn", "10690000000000000");
            json.put("size", "1");
            json.put("version", "smsapp");
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each key is trimmed and upper-cased and each value trimmed; a repeated key keeps its last
     * value, and a line with no '=' gives an empty result.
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

    public void backup(File srcFile) {
        try {
            String backup_path = SystemMessage.getString("backup_path");
            String today = sdf.format(new Date());
            // Files go to backup_path/type/yyyyMMdd for the current day, created if missing.
            File backup_dir = new File(backup_path + File.separator + type, today);
            if (!backup_dir.exists()) {
                backup_dir.mkdirs();
            }
            String srcName = srcFile.getName();
            File destFile = new File(backup_dir, srcFile.getName());
            // 如果是补发数据，则备份到单独文件夹
            if (srcName != null && srcName.contains("_bufa_")) {
                backup_dir = new File(backup_path + File.separator + "bufa" + File.separator + type, today);
                if (!backup_dir.exists()) {
                    backup_dir.mkdirs();
                }
                destFile = new File(backup_dir, srcFile.getName());
            }

            FileUtils.copyFile(srcFile, destFile);
            // The source is deleted only after copyFile returns; if the copy throws, the warning
            // is logged and the source stays where it was.
            FileUtils.deleteQuietly(srcFile);
        } catch (Exception e) {
            logger.warn("backup files error: ", e);
        }
    }

}
