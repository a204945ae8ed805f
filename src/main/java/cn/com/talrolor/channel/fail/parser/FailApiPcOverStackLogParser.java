/*
 * Polls a directory every minute, pushes the lines of settled apipc log files onto Redis lists,
 * then moves each file into a dated backup folder. WorkFileFilter admits "apipc_" files that have
 * not been modified for over 60 seconds. processFiles passes a file on only when type starts with
 * "apipc_", mq_type is not "rocket", and the Redis list for the file's topic is no longer than
 * max_apc_queue_size. processFile pipelines lpush calls and records progress in a .pro side file
 * whose length equals the lines already synced, so an interrupted file resumes after them.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 读取apipc日志文件 并放入redis队列
 *
 */
public class FailApiPcOverStackLogParser extends Thread {

    private final static Logger logger = Logger.getLogger(FailApiPcOverStackLogParser.class);
    /**
     * Rewritten by the filter on every accept call and shared by the whole instance.
     */
    private long startTime;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    //文件多久未被修改，才进行处理
    private int activeSeconds = 60;

    private final static String SUFFIX_PROCESS_FILE = ".pro";
    private static String processFile_path = SystemMessage.getString("processFile_path");

    private String type = "";
    private String path = "";
    private static String mq_type = SystemMessage.getString("mq_type");
    /**
     * Defaults to 500000 entries when the configuration lacks the key.
     */
    private static Integer max_apc_queue_size = SystemMessage.getInteger("max_apc_queue_size", 500000);
    /**
     * type gates processing in processFiles and names the backup subfolder; path is the directory
     * that gets scanned.
     */
    public FailApiPcOverStackLogParser(String type, String path) {

        this.type = type;
        this.path = path;
    }

    class WorkFileFilter implements FileFilter {

        @Override
        public boolean accept(File path) {
            if (path.isDirectory()) {
                return true;
            }

            String filename = path.getName();
            startTime = System.currentTimeMillis();
            // Rejects files modified within the last activeSeconds * 1000 = 60000 ms, so files
            // still being written wait for a later pass.
            if ((startTime - path.lastModified()) <= activeSeconds * 1000) {
                return false;
            }

            //非apipc跳过
            if (!filename.startsWith("apipc_")) {
                return false;
            }


            return true;
        }

    }

    @Override
    public void run() {

        // Loops forever: any exception from a pass is printed, then the thread sleeps 60 s. An
        // interrupt is only printed and does not stop the loop.
        while (true) {
            try {
                processFiles();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    //读取日志文件，加入到redis队列
    private void processFiles() {
        logger.info(this.type + ",start to processFiles ");
        File dir = new File(this.path);
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles(new WorkFileFilter());
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                String fileName = file.getName();
                // The topic is the name before the first '-', for example "apipc_a-001.log" gives
                // "apipc_a". A name without '-' is used whole.
                String topic = fileName.split("-", 2)[0];
                if (!"".equals(this.type) && this.type.startsWith("apipc_") && !"rocket".equals(mq_type)) {
                    Long len = JedisUtil.llen(0, topic);
                    // A length of 500001 against the default maximum skips the file until a later
                    // pass; a length equal to the maximum still proceeds.
                    if (len > max_apc_queue_size) {
                        logger.info(this.type + ",len:"+len+",maxlen="+max_apc_queue_size);
                        continue;
                    }
                } else {
                    continue;
                }

                processFile(file);
            }
        }
        logger.info(this.type + ",stop to processFiles ");
    }
    //内部类，处理单个文件
    public class PoolWorker extends Thread {

        private File file;
        private CountDownLatch cdl;

        public PoolWorker(CountDownLatch cdl, File file) {
            this.file = file;
            this.cdl = cdl;
        }


        @Override
        public void run() {
            try {
                processFile(file);

            } catch (Exception ex) {
                logger.info(ex.getMessage(), ex);
            } finally {
                // Counting down in finally lets a waiter on the latch see this file as done even
                // when processFile threw.
                cdl.countDown();
            }
        }
    }

    private void processFile(File file) {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        Jedis jedis = null;
        Pipeline pipeline = null;

        try {
            //空文件删除
            if (0L == file.length()) {
                logger.info("skip empty file(" + file.getAbsolutePath() + ")");
                try {
                    file.delete();
                } catch (Exception ex) {
                    logger.warn("Failed to delete " + file.getAbsolutePath(), ex);
                }
                return;
            }

            logger.info("processing " + file.getAbsolutePath());

            File processFile_dir = new File(processFile_path);
            if (!processFile_dir.exists()) {
                processFile_dir.mkdirs();
            }
            String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE;

            // The resume point is the progress file's current length, or 0 when it does not exist.
            long beginPos = loadProcessFile(processFileName);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            // Opened in append mode, so progress marks from earlier runs stay and new ones are
            // added after them.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));

            int processedLines = 0;
            String line = null;
            // Only files modified within the last 24 hours are pushed. Older files skip straight
            // to deletion of the progress file and backup without sending any lines.
            if (System.currentTimeMillis() - file.lastModified() <= 24 * 3600 * 1000) {
                jedis = JedisUtil.getJedis(0);
                pipeline = jedis.pipelined();
                String fileName = file.getName();
                String topic = fileName.split("-", 2)[0];
                while ((line = reader.readLine()) != null) {
                    processedLines++;
                    //进度文件每行记一个字符，跳过已处理的行
                    if (beginPos >= processedLines) {
                        continue;
                    }

                    if (line != null && !"".equals(line)) {
                        logger.info(line);
                        pipeline.lpush(topic, line);
                        logger.info("lpush topic:" + topic + "," + line);
                    }
                    if (processedLines % 1000 == 0) {// 进度只记已同步到redis的行
                        pipeline.sync();
                        writer.write(new char[(int) Math.min(1000, processedLines - beginPos)]);
                        writer.flush();
                    }
                }
                // Sends the remaining commands for the tail after the last 1000-line mark.
                pipeline.sync();
            }

            if (writer != null) {
                writer.close();
            }
            //备份文件
            File processFile = new File(processFileName);
            // These steps are reached only when no exception occurs. On failure the progress file
            // and the source both stay, and the next pass resumes from the recorded offset.
            FileUtils.deleteQuietly(processFile);
            backup(file);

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
            if (null != pipeline) {
                try {
                    pipeline.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != jedis) {
                jedis.close();
            }
        }
    }

    private long loadProcessFile(String processFileName) {
        long i = 0L;
        File processFile = new File(processFileName);
        if (!processFile.exists()) {
            return 0;
        }
        i = processFile.length();
        return i;
    }

    /**
     * Copies the file into backup_path/type/yyyyMMdd, or into backup_path/bufa/type/yyyyMMdd when
     * the name contains "_bufa_", then deletes the source. Errors are logged as warnings.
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
            FileUtils.copyFile(srcFile, destFile);
            FileUtils.deleteQuietly(srcFile);
        } catch (Exception e) {
            logger.warn("backup files error: ", e);
        }
    }

}
