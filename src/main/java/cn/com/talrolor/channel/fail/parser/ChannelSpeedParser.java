/*
 * Polls a directory once a minute and moves the non-empty lines of finished speed-failure files
 * into a Redis list named by the topic, deleting each file once its lines are pushed. run loops
 * forever around processFiles, logging any failure and sleeping 60 seconds between passes.
 * processFiles filters the directory with WorkFileFilter, checks the list length against
 * max_db_queue_size, then reads the files in listing order. Pushing stops after the file during
 * which the list grew past speed_db_queue_size, so the remaining files wait for a later pass.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelSpeedParser extends Thread {
    private final String path;
    private final String topic;
    /**
     * Written by WorkFileFilter on every file it checks and read back there as the current time.
     */
    private long startTime;
    /**
     * Files modified within this many seconds are left alone, so a file still being written is not
     * read half-finished.
     */
    private int activeSeconds = 60;

    private final Logger logger = LoggerFactory.getLogger(ChannelSpeedParser.class);

    /**
     * 队列长度达到该值时跳过本轮处理
     */
    private static Integer max_db_queue_size = SystemMessage.getInteger("speed_max_db_queue_size", 60000);
    private static Integer speed_db_queue_size = SystemMessage.getInteger("speed_db_queue_size", 100000);

    class WorkFileFilter implements FileFilter {

        @Override
        public boolean accept(File path) {
            // Directories pass the filter but are skipped later by the isFile check.
            if (path.isDirectory()) {
                return true;
            } else {
                String filename = path.getName();
                startTime = System.currentTimeMillis();
                // With the default 60 seconds, a file last modified 45 seconds ago gives a
                // difference of 45000, which is at most 60000, so it is rejected until a later
                // pass.
                if (startTime - path.lastModified() <= activeSeconds * 1000) {
                    return false;
                }
                return filename.startsWith("speed_fail_sms_channel_speed");
            }
        }
    }

    public ChannelSpeedParser(String path, String type) {
        this.path = path;
        this.topic = type;
    }

    public void run() {
        while (true) {
            try {
                processFiles();
            } catch (Exception e) {
                logger.error("processFiles error", e);
            }
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                logger.error("error", e);
            }
        }
    }

    public void processFiles() {
        logger.info("start to processFiles ");
        File dir = new File(path);
        if (!dir.exists()) {
            return;
        }
        File files[] = dir.listFiles(new WorkFileFilter());
        if (files == null || files.length == 0) {
            return;
        }

        Long len = JedisUtil.llen(0, topic);
        // Only the topic sms_channel_speed is processed; for any other topic, or when the list
        // already holds max_db_queue_size entries or more, the pass does nothing.
        if ("sms_channel_speed".equals(topic) && len < max_db_queue_size) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isFile()) {
                    BufferedReader reader = null;
                    if (0 == file.length()) {
                        logger.info("skip empty file(" + file.getAbsolutePath() + ")");
                        try {
                            file.delete();
                        } catch (Exception e) {
                            logger.warn("Failed to delete " + file.getAbsolutePath(), e);
                        }
                        continue;
                    } else {
                        try {
                            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                            String line = null;
                            Boolean over = false;
                            while ((line = reader.readLine()) != null) {
                                if (!line.isEmpty()) {
                                    Long lpush = JedisUtil.lpush(0, topic, line);
                                    // lpush returns the list length after the push; once the flag
                                    // is set, the current file is still read to its end and
                                    // deleted before the loop stops.
                                    if (speed_db_queue_size < lpush) {
                                        over = true;
                                    }
                                }
                            }
                            file.delete();
                            if (over) {
                                break;
                            }
                        } catch (Exception e) {
                            // Wrapping aborts the whole pass; run logs it and retries after the
                            // sleep, and the failing file stays in place because delete was not
                            // reached.
                            throw new RuntimeException(e);
                        } finally {
                            try {
                                if (reader != null) {
                                    reader.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        logger.info("stop to processFiles ");
    }
}
