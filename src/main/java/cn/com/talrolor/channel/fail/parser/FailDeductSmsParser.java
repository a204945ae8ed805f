/*
 * Runs as a background thread that wakes once a minute and scans one directory for files whose
 * names start with sms_fail_ and that have not been modified for two minutes. Each JSON line is
 * handed to SmsDeductArriveDAO.process. Lines with indb "1" are passed to it as parsed. Other
 * lines are first remapped to upper-case column keys, and current times, price, sign and OTYPE are
 * added. Lines whose DAO result is 2, or whose handling throws, are written again through
 * writer_task_fail. Progress per file is kept in a ".pro" file under processFile_path, so a
 * restart resumes after the last handled line.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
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
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class FailDeductSmsParser extends Thread {
    private final Logger logger = Logger.getLogger(FailDeductSmsParser.class);

    /**
     * Scratch timestamp that the filter overwrites on every accept call; nothing else reads it.
     */
    private long startTime;

    /**
     * Files modified within this many seconds are skipped, so a file that is still growing is not
     * read half-written.
     */
    private int activeSeconds = 120;

    private static final String SUFFIX_PROCESS_FILE = ".pro";

    /**
     * Read once at class load; every parser instance shares this progress directory.
     */
    private static String processFile_path = SystemMessage.getString("processFile_path");

    /**
     * Used only by backup, as the subdirectory name under backup_path.
     */
    private String type = "deduct_sms";

    private String path = "";

    private static FastDateFormat daysdf = FastDateFormat.getInstance("yyyyMMdd");

    private FileIntervalWriter writer_task_fail = null;

    private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();

    private static FastDateFormat SUBMIT_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Directories pass this filter, but processFiles keeps only plain files, so subdirectories are
     * never descended into. For example, a sms_fail_ file last modified 90 s ago is rejected, and
     * one modified 150 s ago is accepted.
     */
    class WorkFileFilter implements FileFilter {
        public boolean accept(File path) {
            if (path.isDirectory()) {
                return true;
            }

            String filename = path.getName();

            startTime = System.currentTimeMillis();

            // activeSeconds * 1000 is 120000 ms here, computed in int arithmetic.
            if (startTime - path.lastModified() <= activeSeconds * 1000) {
                return false;
            }

            if (!filename.startsWith("sms_fail_")) {
                return false;
            }

            return true;
        }
    }

    public FailDeductSmsParser(String path) {
        this.path = path;
        // Receives every line that must be retried; it is built with the same directory and the
        // sms_fail_ prefix that the filter selects on.
        writer_task_fail = new FileIntervalWriter(path, "sms_fail_");
    }

    @Override
    public void run() {
        // The loop never ends; an interrupt during the sleep is only logged, and polling
        // continues.
        while (true) {
            try {
                processFiles();
            } catch (Exception e) {
                logger.error("processFiles error", e);
            }
            try {
                Thread.sleep(60000L);
            } catch (InterruptedException e) {
                logger.error("processFiles error", e);
            }
        }
    }


    private void processFiles() {
        logger.info("start to processFiles ");
        File dir = new File(path);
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

    private void processFile(File file) {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            // Empty files are removed at once, and no progress file is created for them.
            if (0 == file.length()) {
                logger.info("skip empty file(" + file.getAbsolutePath() + ")");
                try {
                    file.delete();
                } catch (Exception e) {
                    logger.warn("Failed to delete " + file.getAbsolutePath(), e);
                }
                return;
            }

            logger.info("processing " + file.getAbsolutePath());
            File processFile_dir = new File(processFile_path);
            if (!processFile_dir.exists()) {
                processFile_dir.mkdirs();
            }
            // For example, source sms_fail_a gives processFile_path/sms_fail_a.pro.
            String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE;
            long beginPos = loadProcessFile(processFileName);


            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            // Append mode keeps the marks from an earlier interrupted run, so the file length
            // keeps counting handled lines.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));

            int processedLines = 0;
            String line = null;
            SmsDeductArriveDAO smsDeductArriveDAO = new SmsDeductArriveDAO();
            while ((line = reader.readLine()) != null) {
                processedLines++;
                if (beginPos < processedLines) {
                    logger.info(line);
                    try {
                        if (line != null && !"".equals(line)) {
                            JSONObject json = JSONObject.parseObject(line);
                            String indb = json.getString("indb");
                            // UID defaults to "0" only on the parsed object; the remapped map
                            // built below does not carry UID over.
                            if (!json.containsKey("UID")) {
                                json.put("UID", "0");
                            }
                            if ("1".equals(indb)) {
                                int b = smsDeductArriveDAO.process(json);
                                // Only result 2 puts the line back for retry; any other result
                                // counts as done.
                                if (b == 2) {
                                    this.writer_task_fail.writeRecord(line);
                                }
                            } else {
                                JSONObject map = new JSONObject();
                                map.put("SPID", json.getString("spId"));
                                map.put("TASKID", json.getString("taskId"));
                                map.put("MDN", json.getString("mdn"));
                                map.put("CALLMDN", json.getString("callMdn"));
                                map.put("SIZES", json.getString("size"));
                                map.put("CHANNELID", json.getString("cId"));
                                map.put("CONTENT", json.getString("content"));
                                map.put("SOURCE", json.getString("source"));
                                if (json.containsKey("sn")) {
                                    map.put("SN", json.getString("sn"));
                                }
                                // A non-string value here throws ClassCastException, which the
                                // per-line catch turns into a retry record.
                                String content = (String) json.get("content");
                                String mdn = (String) json.get("mdn");
                                int otype = mdnRegexUtil.isValid(mdn);

                                String price = (String) json.get("price");
                                if (price == null) {
                                    price = "";
                                }
                                // The remapped record is marked indb "1", so if it is written back
                                // for retry it takes the direct branch on the next pass.
                                map.put("indb", "1");
                                // One timestamp serves as both SENDTIME and CREATETIME, so the two
                                // always match.
                                String time = SUBMIT_FORMAT.format(new Date());
                                map.put("SENDTIME", time);
                                map.put("CREATETIME", time);
                                map.put("PRICE", price);
                                // The map built above never holds SIGN, OTYPE or PROVINCE at this
                                // point, so these three blocks always run.
                                if (!map.containsKey("SIGN")) {
                                    String sign = ReplaceSignUtil.getContainsSign(content);
                                    map.put("SIGN", sign);
                                }
                                if (!map.containsKey("OTYPE")) {
                                    map.put("OTYPE", String.valueOf(otype));
                                }
                                if (!map.containsKey("PROVINCE")) {
                                    // PROVINCE is added, as an empty string, only for an mdn
                                    // longer than 7 characters; a null or shorter mdn leaves the
                                    // key absent.
                                    if (mdn == null || mdn.length() <= 7) {

                                    } else {
                                        map.put("PROVINCE", "");
                                    }
                                }

                                int b = smsDeductArriveDAO.process(map);
                                if (b == 2) {
                                    this.writer_task_fail.writeRecord(line);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error(line + "_" + e.getMessage(), e);
                        this.writer_task_fail.writeRecord(line);
                    }
                    // The mark is written and flushed after each line, failed or empty ones
                    // included, so a crash resumes after the last handled line.
                    writer.write("1");
                    writer.flush();
                }

            }

            if (writer != null) {
                writer.close();
            }

            // Once the whole file is read, the progress file and then the source are deleted; the
            // source is not backed up.
            File processFile = new File(processFileName);
            FileUtils.deleteQuietly(processFile);
            FileUtils.deleteQuietly(file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private long loadProcessFile(String processFileName) {
        long i = 0;
        File processFile = new File(processFileName);
        if (!processFile.exists()) {
            return 0;
        }

        // one character is written per processed line, so the length is the resume position
        i = processFile.length();

        return i;
    }

    /**
     * Copies the file to backup_path/type/yyyyMMdd, or to backup_path/bufa/type/yyyyMMdd when its
     * name contains "_bufa_", then deletes the source. If the copy throws, the source is kept and
     * only a warning is logged.
     */
    public void backup(File srcFile) {
        try {
            String backup_path = SystemMessage.getString("backup_path");
            String today = daysdf.format(new Date());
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

            FileUtils.copyFile(srcFile, destFile);
            FileUtils.deleteQuietly(srcFile);
        } catch (Exception e) {
            logger.warn("backup files error: ", e);
        }
    }
}
