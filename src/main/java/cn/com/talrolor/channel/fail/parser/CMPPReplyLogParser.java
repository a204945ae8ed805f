/*
 * Runs as a thread that scans a directory every 60 seconds for files named cmpp_reply_ that have
 * not been modified within activeSeconds. It splits each new line into seven fields, builds a
 * column map and hands it to CMPPReplyDAO.process. When process returns 2, the raw line goes to
 * the failure writer. Progress is kept in a side file with a .pro suffix under processFile_path:
 * one character is appended per handled line, so that file's length tells a restarted pass how
 * many lines to skip. Both files are deleted once a file has been read to the end.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.FileIntervalWriter;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class CMPPReplyLogParser extends Thread {

    private final Logger logger = Logger.getLogger(CMPPReplyLogParser.class);

    private long startTime;

    /**
     * A file modified within this many seconds is taken to be still in use and is left for a later
     * scan.
     */
    private int activeSeconds = 60;

    private static final String SUFFIX_PROCESS_FILE = ".pro";

    /**
     * Static, so it is read from SystemMessage once, when the class loads.
     */
    private static String processFile_path = SystemMessage.getString("processFile_path");

    private String type = "cmpp_reply";

    private String path = "";

    private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");

    private static FastDateFormat daysdf = FastDateFormat.getInstance("yyyyMMdd");
    private FileIntervalWriter writer_task_fail = null;


    class WorkFileFilter implements FileFilter {

        @Override
        public boolean accept(File path) {
            // Directories are accepted here, but processFiles only handles regular files, so
            // subdirectories are never entered.
            if (path.isDirectory()) {
                return true;
            }
            String filename = path.getName();
            // Overwrites the shared startTime field on every call.
            startTime = System.currentTimeMillis();
            // With activeSeconds at 60 the cutoff is 60000 ms: a file last modified 30 s ago is
            // rejected, and one modified 90 s ago passes.
            if (startTime - path.lastModified() <= activeSeconds * 1000) {
                return false;
            }

            if (!filename.startsWith("cmpp_reply_")) {
                return false;
            }

            return true;
        }
    }

    public CMPPReplyLogParser(String path) {
        this.path = path;
        writer_task_fail = new FileIntervalWriter(path, "cmpp_reply_fail_");
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Exceptions are caught so that a failed scan does not end the thread. The loop
                // also keeps going after an InterruptedException.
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

    /**
     * 处理文件集合
     */
    private void processFiles() {
        logger.info("start to processFiles ");
        File dir = new File(path);
        // A missing directory is retried on the next scan.
        if (!dir.exists()) {
            return;
        }

        File[] files = dir.listFiles(new WorkFileFilter());
        for (int i = 0; i < files.length; i++) {
            File file = files[i]; // 读取每一个文件
            if (file.isFile()) {
                processFile(file);
            }
        }
        logger.info("stop to processFiles ");
    }

    /**
     * 处理文件
     *
     * @param file
     */
    private void processFile(File file) {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            // An empty file is deleted without ever creating a progress file.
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

            // 处理日志记录文件
            File processFile_dir = new File(processFile_path);
            if (!processFile_dir.exists()) {
                processFile_dir.mkdirs();
            }
            // For example, cmpp_reply_1.log gets the progress file
            // processFile_path/cmpp_reply_1.log.pro.
            String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE;
            long beginPos = loadProcessFile(processFileName);// 动态读取文件起始位置

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            // Append mode keeps the markers written by earlier, interrupted passes.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));

            int processedLines = 0;
            String line = null;
            while ((line = reader.readLine()) != null) {
                processedLines++;
                if (beginPos < processedLines) {
                    logger.info(line);
                    try {
                        if (line != null && !"".equals(line)) {
                            CMPPReplyDAO cmppReplyDAO = new CMPPReplyDAO();
                            //0, sp编号
                            //1, 目标手机号
                            //2, 主叫手机号
                            //3, 信息标示
                            //4, 推送时间
                            //5, IP
                            //6, 短信内容
                            String[] ss = line.split(",", 7);
                            int result = 0;
                            Map<String, String> record = new HashMap<String, String>();
                            // A line with fewer than seven fields is skipped without logging, but
                            // it still gets a progress marker.
                            if (ss != null && ss.length >= 7) {
                                String spId = ss[0];
                                String callmdn = ss[1];//目标手机号
                                String mdn = ss[2];//主叫手机号
                                String msgId = ss[3];//信息标示
                                String pushTime = ss[4];//推送时间
                                String ip = ss[5];//IP
                                String content = ss[6];//短信内容
                                record.put("MSGID", msgId);
                                record.put("SPID", spId);
                                record.put("CALLMDN", callmdn);
                                record.put("MDN", mdn);
                                record.put("IP", ip);
                                // The push time is read as epoch milliseconds and formatted as
                                // yyyyMMddHHmmss. A non-numeric value throws, is logged by the
                                // catch below, and the line still counts as handled.
                                long push = Long.valueOf(pushTime);
                                record.put("PUSH_TIME", sdf.format(push));
                                record.put("CONTENT", content);
                                result = cmppReplyDAO.process(record);
                                // Only a result of 2 is sent to the failure file. Every other
                                // result is simply dropped.
                                if (result == 2) {// 入库失败
                                    writer_task_fail.writeRecord(line);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error(line + "_" + e.getMessage(), e);
                    }
                    // A marker is written and flushed after every line, whatever the outcome, so a
                    // crash resumes just after the last line handled.
                    writer.write("1");
                    writer.flush();
                }
            }

            // Closed before the progress file is deleted, ahead of the close in finally.
            if (writer != null) {
                writer.close();
            }
            File processFile = new File(processFileName);
            // Both files are removed only after the whole file has been read. If an exception
            // escapes first, they stay, and the next scan resumes from the saved count.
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

    /**
     * 动态读取文件起始位置
     *
     * @param processFileName
     * @return
     */
    private long loadProcessFile(String processFileName) {
        long i = 0;
        File processFile = new File(processFileName);
        if (!processFile.exists()) {
            return 0;
        }
        // Each handled line appended one "1" character, so this length in bytes equals the number
        // of lines already processed.
        i = processFile.length();
        return i;
    }

    /**
     * 备份文件
     *
     * @param srcFile
     */
    public void backup(File srcFile) {
        try {
            String backup_path = SystemMessage.getString("backup_path");
            final String today = daysdf.format(new Date());
            File backup_dir = new File(backup_path + File.separator + type, today);

            if (!backup_dir.exists()) {
                backup_dir.mkdirs();
            }
            String srcName = srcFile.getName();
            File destFile = new File(backup_dir, srcFile.getName());
            // Names containing _bufa_ go to backup_path/bufa/type/yyyyMMdd instead. The regular
            // dated directory has already been created by this point.
            if (srcName != null && srcName.contains("_bufa_")) {// 补发日志备份的路径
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
