/*
 * Polls one input directory for log files and replays each line as a record, either to a per-SPID
 * Redis list or through MQFactory. It resumes each file from a progress file after a restart. run
 * calls processFiles once a minute, and processFiles picks files through WorkFileFilter. Each file
 * goes to processFile, in order on this thread or, for type arrive_timeout, in batches of
 * PoolWorker threads. processFile turns each line into a record with parse and counts handled
 * lines in a .pro file. When a file is finished it deletes that counter and moves the source into
 * a dated folder through backup. One Jedis pipeline is opened per file, passed to both the list
 * pushes and MQFactory.send, and synced in the finally block.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Each instance is bound to one type and one input directory; type chooses the queue name, the
 * backup subfolder and several special cases in processFile.
 */
public class FailChannelSubLogParser extends Thread {

    private static final Logger logger = Logger.getLogger(FailChannelSubLogParser.class);

    private long startTime;
    /**
     * A file must be unchanged for longer than this many seconds before it is picked up, so files
     * still being written wait for a later round.
     */
    private int activeSeconds = 60;
    private static final String SUFFIX_PROCESS_FILE = ".pro";

    /**
     * Folder for the .pro progress files, one per input file name.
     */
    private static String processFile_path = SystemMessage.getString("processFile_path");

    private String type = "";

    private FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * When set to "1", records get BUFA=1 in processFile unless their type or content excludes
     * them.
     */
    private static String bufa_flag = SystemMessage.getString("bufa");
    /**
     * Matches tab-separated key=value pairs; a value may contain '=' but not a tab, so in
     * CONTENT=a=b the key is CONTENT and the value is a=b.
     */
    private static String parsePattern = "([^=\t]+)=([^\t]*)";
    private static Pattern pattern = Pattern.compile(parsePattern);
    private String path = "";

    public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    private static String submit_fail_path = SystemMessage.getString("insert_submit_fail_path",
            "/data/flume/fail/insert_submit/");
    private FileIntervalWriter submit_fail_writer = null;
    private static String mq_type = SystemMessage.getString("mq_type");
    /**
     * Upper limit on the Redis list length for the type; above it, sms_submit and platform_arrive
     * files wait for a later round.
     */
    private static Integer max_db_queue_size = SystemMessage.getInteger("max_db_queue_size", 100000);
    /**
     * Most PoolWorker threads started in one arrive_timeout batch.
     */
    private static Integer logparser_thread_size = SystemMessage.getInteger("logparser_thread_size", 20);

    /**
     * Accepts directories, plus files that carry one of the listed prefixes and are older than
     * activeSeconds; with 60 seconds, a file changed 30 s ago is rejected this round.
     */
    class WorkFileFilter implements FileFilter {
        public boolean accept(File path) {
            if (path.isDirectory()) {
                return true;
            }
            String filename = path.getName();
            // Every accept call overwrites the shared startTime field, so it holds the time of the
            // latest check.
            startTime = System.currentTimeMillis();
            // 要有一分钟没有修改过的文件
            if (startTime - path.lastModified() <= (activeSeconds * 1000)) {
                return false;
            }

            if (filename.startsWith("submit_") || filename.startsWith("arrive_")
                    || filename.startsWith("sms_reply_")
                    || filename.startsWith("reply_") || filename.startsWith("api_")
                    || filename.startsWith("uuid_") || filename.startsWith("fail_")
                    || filename.startsWith("channel_")||filename.startsWith("sms_fail_")) {
                return true;
            }

            return false;
        }
    }

    public FailChannelSubLogParser(String type, String path) {
        this.type = type;
        this.path = path;

        submit_fail_writer = new FileIntervalWriter(submit_fail_path, "submit_fail_",
                "local",
                "yyyyMMddHHmm");

    }

    /**
     * Runs forever: one round, then a one-minute pause. An exception in a round, or an interrupt
     * during the sleep, is printed and the loop goes on.
     */
    public void run() {
        while (true) {
            try {
                processFiles();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(1000 * 60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void processFiles() {
        logger.info(type + ",start to processFiles ");
        File dir = new File(this.path);
        // A missing input directory ends the round quietly; the next round checks again.
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles(new WorkFileFilter());

        // arrive_timeout files are processed in parallel batches; every other type is processed
        // one file after another on this thread.
        if ("arrive_timeout".equals(type)) {
            try {
                List<File> done = new ArrayList<File>();// 本轮已处理过的文件，处理失败的留到下一轮
                while (files != null && files.length > 0) {
                    // The batch size is the smaller of the file count and logparser_thread_size;
                    // for example, 7 files with a limit of 20 start 7 workers.
                    int thread_size = logparser_thread_size;
                    if (files != null && files.length < logparser_thread_size) {
                        thread_size = files.length;
                    }
                    PoolWorker thread[] = new PoolWorker[thread_size];
                    // Each worker counts down in its finally block, so await returns even when a
                    // worker fails.
                    CountDownLatch cdl = new CountDownLatch(thread_size);
                    for (int i = 0; i < thread_size; i++) {
                        File file = files[i];
                        done.add(file);
                        thread[i] = new PoolWorker(cdl, file);
                        thread[i].start();
                        logger.error("process arrive_timeout file:" + file.getName());
                    }
                    cdl.await();
                    // Lists the directory again, leaving out every file already started this
                    // round, so files that arrived or aged past the filter during the batch are
                    // handled before the round ends.
                    files = dir.listFiles(path -> !done.contains(path) && new WorkFileFilter().accept(path));
                    logger.error("process arrive_timeout files len:" + files.length);
                }
            } catch (Exception e) {
                logger.error("PoolWorker arrive_timeout error:" + e.getMessage(), e);
            }
        } else {
            // Directories let through by the filter are skipped by the isFile check.
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isFile()) {
                    // Unless mq_type is rocket, sms_submit and platform_arrive first check the
                    // length of the Redis list named after type in database 0, and hold the file
                    // back while the backlog exceeds max_db_queue_size.
                    if (("sms_submit".equals(type) || "platform_arrive".equals(type))
                            && !"rocket".equals(mq_type)) {
                        Long len = JedisUtil.llen(0, type);
                        if (len > max_db_queue_size) {
                            logger.info(type + ",len:" + len + ",maxlen=" + max_db_queue_size);
                        } else {
                            processFile(file);
                        }
                    } else {
                        processFile(file);
                    }
                }
            }
        }
        logger.info(type + ",stop to processFiles ");
    }

    /**
     * Processes one file on its own thread and always releases one latch count.
     */
    public class PoolWorker extends Thread {

        private File file;
        private CountDownLatch cdl;

        public PoolWorker(CountDownLatch cdl, File file) {
            this.file = file;
            this.cdl = cdl;
        }

        public void run() {
            try {
                processFile(file);
            } catch (Exception e) {
                logger.info(e.getMessage(), e);
            }
            finally {
                cdl.countDown();
            }
        }

    }

    /**
     * Replays one file from the position saved in its .pro file. If an exception stops the file,
     * the .pro file and the source stay in place, so the next round resumes after the last
     * recorded line.
     */
    private void processFile(File file) {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        Jedis jedis = null;
        Pipeline pipeline = null;
        try {
            // An empty file is deleted with no backup and no progress file.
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
            // 获取已处理文件位置，包含文件相对位置已经处理的条数
            String processFileName = processFile_path + File.separator + file.getName()
                    + SUFFIX_PROCESS_FILE;
            // One character of code 1 is appended per handled line, so the file's byte length
            // equals the number of lines already done.
            long beginPos = loadProcessFile(processFileName);

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(processFileName, true)));

            // 记录已经处理的行数，当处理的行数少于已处理的行数则不处理
            int processedLines = 0;

            String line = null;
            JSONObject record = null;
            // Read once per file: any SPID whose submit_batch_<SPID> key is in this hash goes to
            // its own Redis list instead of the queue.
            Map<String, String> map = JedisUtil.hgetAll("count_submit_batch");
            jedis = JedisUtil.getJedis(0);
            pipeline = jedis.pipelined();
            int num = 0;
            while ((line = reader.readLine()) != null) {
                processedLines++;
                if (beginPos < processedLines) {
                    // 为空不做任何处理
                    if (line != null && !"".equals(line)) {
                        logger.info(line);
                        record = parse(line);
                        // BUFA=1 is added only when the global flag is on, the line is not already
                        // marked bufa=1, the type is not one of the excluded ones and the line
                        // lacks DESC=GB:0012.
                        if ("1".equals(bufa_flag) && !line.contains("bufa=1")
                                && !"update_api_task".equals(type)
                                && !"channel_report".equals(type)
                                && !"channel_reply".equals(type)
                                && !"yx_3".equals(type)
                                && !"deduct_sms".equals(type)
                                && !"sms_reply".equals(type)
                                && !line.contains("DESC=GB:0012")) {
                            record.put("BUFA", "1");
                        }
                        // num counts the non-blank lines handled in this call; a batch push syncs
                        // the pipeline only when num lands on a multiple of 1000.
                        num++;

                        String newType = type;
                        // Keys from key=value lines are always upper case, but JSON keys keep
                        // their own case, so SPID is found in a JSON line only if it is written in
                        // capitals.
                        String spId = record.getString("SPID");
                        if (map.containsKey("submit_batch_" + spId)) {
                            pipeline.lpush("submit_batch_" + spId, record.toString());
                            if (num % 1000 == 0) {
                                pipeline.sync();
                            }
                            logger.info("send_result: sync,topic:submit_batch_" + spId + ","
                                    + record.toJSONString());
                        }
                        else {
                            if (record != null && record.containsKey("SOURCE")) {
                                String source = record.getString("SOURCE");
                                // SOURCE=inter renames the topic, so sms_submit becomes
                                // inter_submit; a type without sms_ keeps its name.
                                if (source.equals("inter")) {
                                    newType = type.replace("sms_", "inter_");
                                }
                            }
                            boolean send_result = MQFactory.getInstance().send(record.toJSONString(),
                                    newType, newType, pipeline);
                            logger.info("send_result:" + send_result + ",topic:" + newType + ","
                                    + record.toJSONString());
                        }
                    }

                    // Blank lines are counted too, so the stored count matches line positions in
                    // the source file; the flush keeps that count current if the process stops in
                    // the middle of a file.
                    writer.write(1);
                    writer.flush();
                }
            }
            if (writer != null) {
                writer.close();
            }
            // 处理完成，删除已处理文件记录并进行备份
            File processFile = new File(processFileName);
            // Reached only when every line was read without an exception.
            FileUtils.deleteQuietly(processFile);
            backup(file);
        } catch (Exception e) {
            logger.error("processFile error:" + e.getMessage(), e);
        } finally {
            try {
                if (reader != null)
                    reader.close();
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (pipeline != null) {
                try {
                    // Sends any pushes queued since the last sync, including those from a file
                    // that failed part-way.
                    pipeline.sync();
                    pipeline.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (jedis != null) {
                jedis.close();
            }
        }
    }

    /**
     * Accepts a JSON object, or tab-separated key=value text. For example, "spid= 10 \tcontent=
     * a=b " gives SPID=10 and CONTENT=" a=b ", because CONTENT is not trimmed. Text with no '='
     * gives an empty object.
     */
    public static JSONObject parse(String line) {
        JSONObject result = new JSONObject();
        if (JSON.isValid(line)) {
            result = JSONObject.parseObject(line);
        }
        else {
            Matcher m = pattern.matcher(line);
            while (m.find()) {
                String key = m.group(1).trim();
                String value = "";
                if ("CONTENT".equals(key.toUpperCase())) {// 信息内容放后面，如有等号分隔符
                    value = m.group(2);
                } else {
                    value = m.group(2).trim();
                }
                result.put(key.toUpperCase(), value);
            }
        }

        return result;
    }

    /**
     * Returns the byte length of the progress file, which is the number of lines already handled,
     * or 0 if there is no progress file.
     */
    private long loadProcessFile(String processFileName) {
        long i = 0;
        File processFile = new File(processFileName);
        if (!processFile.exists()) {
            return 0;
        }

        i = processFile.length();

        return i;
    }

    /**
     * Copies the source into backup_path/<type>/<yyyyMMdd>, or into
     * backup_path/bufa/<type>/<yyyyMMdd> when the name contains _bufa_, then deletes the source.
     * If the copy fails, the source stays and the error is only logged.
     */
    public void backup(File srcFile) {
        try {
            String backup_path = SystemMessage.getString("backup_path");
            // The date is taken when the backup runs, so a file finished after midnight goes into
            // the next day's folder.
            String today = sdf.format(new Date());
            File backup_dir = new File(backup_path + File.separator + type, today);
            if (!backup_dir.exists()) {
                backup_dir.mkdirs();
            }
            String srcName = srcFile.getName();
            File destFile = new File(backup_dir, srcFile.getName());

            // 补发时备份
            if (srcName != null && srcName.contains("_bufa_")) {
                backup_dir = new File(backup_path + File.separator + "bufa"
                        + File.separator + type, today);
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
