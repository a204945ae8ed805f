/*
 * Runs as a background thread that scans a directory once a minute. It picks up files with one of
 * seven prefixes that have been unchanged for activeSeconds. Each line holds tab-separated
 * key=value pairs; its ARRIVE_TIME is replaced with the current time, or a randomly earlier one
 * when isRadom is "1". The rewritten line is then sent through MQFactory under the configured
 * type. Parts of a multi-part message reuse one time, stored through JedisUtil under a key built
 * from the task and number. For SPIDs listed in failSp, the RESULT and DESC values are rewritten
 * too. Finished files go to a dated backup directory.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.mq.MQFactory;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class FailDelayArriveLogParser extends Thread {
    private static final Logger logger = Logger.getLogger(FailDelayArriveLogParser.class);

    private long startTime;

    /**
     * Default only; the constructor always overwrites it.
     */
    private int activeSeconds = 60;

    private static final String SUFFIX_PROCESS_FILE = ".pro";

    private static String processFile_path = SystemMessage.getString("processFile_path");

    private String type = "";

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    /**
     * A key is a run of characters other than '=' and tab, and its value runs up to the next tab.
     * For example, "a=1\tb=x" yields A=1 and B=x.
     */
    private static String parsePattern = "([^=\t]+)=([^\t]*)";

    private static Pattern pattern = Pattern.compile(parsePattern);

    private String path = "";

    public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * Both settings are read once at class load, so changing them needs a restart.
     */
    public static String isRadom = SystemMessage.getString("isRadom", "0");

    /**
     * Comma-separated SPIDs; with the empty default, the list holds only "", which matches an SPID
     * that parses as empty.
     */
    public static String failSp = SystemMessage.getString("failSp", "");


    class WorkFileFilter implements FileFilter {
        public boolean accept(File path) {
            if (path.isDirectory()) {
                return true;
            }

            String filename = path.getName();

            startTime = System.currentTimeMillis();

            if (startTime - path.lastModified() <= activeSeconds * 1000) {
                return false;
            }

            // A file must start with one of these seven prefixes; all other names are ignored.
            if (!filename.startsWith("submit_") && !filename.startsWith("arrive_") && !filename.startsWith("delay_arrive_") && !filename.startsWith("reply_") && !filename.startsWith("api_") && !filename.startsWith("uuid_") && !filename.startsWith("fail_")) {
                return false;
            }

            return true;
        }
    }

    /**
     * type names the MQ destination and the backup subdirectory; activeSeconds sets the quiet
     * period the filter requires.
     */
    public FailDelayArriveLogParser(String type, String path, int activeSeconds) {
        this.type = type;
        this.path = path;
        this.activeSeconds = activeSeconds;
    }

    @Override
    public void run() {
        // The loop never ends; errors and interrupts are printed, and polling continues.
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


    private void processFiles() {
        logger.info(type + ",start to processFiles ");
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

        logger.info(type + ",stop to processFiles ");
    }

    private void processFile(File file) {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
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
            String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE;
            long beginPos = loadProcessFile(processFileName);


            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));

            int processedLines = 0;


            String line = null;
            while ((line = reader.readLine()) != null) {
                processedLines++;
                // Lines up to beginPos were handled in an earlier run and are skipped, as in the
                // deduct parser.
                if (beginPos < processedLines) {
                    if (line != null && !"".equals(line)) {
                        logger.info(line);
                        Properties p = parse(line);
                        // If ARRIVE_TIME is absent, the replacement below searches for the literal
                        // text "ARRIVE_TIME=null", so the line normally stays unchanged.
                        String arrive_time = (String) p.get("ARRIVE_TIME");
                        String size = (String) p.get("SIZES");
                        String newTime = REPORT_FORMAT.format(new Date());
                        if ("1".equals(isRadom)) {
                            Random random = new Random();
                            Calendar c = Calendar.getInstance();
                            // nextInt(60) gives 0 to 59 minutes; for example, at 10:30:00 a draw
                            // of 45 gives 10:15:00.
                            c.add(Calendar.MINUTE, -random.nextInt(60));
                            newTime = REPORT_FORMAT.format(c.getTime());
                        }

                        // multi-part messages share one arrive time, cached per task and number
                        if (!"1".equals(size)) {
                            // A missing SIZES also counts as not "1", so such lines use the cache
                            // too. The key has the form radom_<TASKID>_<MDN>.
                            StringBuffer sb = new StringBuffer();
                            sb.append("radom_").append(p.get("TASKID")).append("_").append(p.get("MDN"));
                            String msgId = sb.toString();
                            String time = JedisUtil.get(msgId);
                            if (time != null && !"".equals(time)) {
                                newTime = time;
                            } else {
                                // The first part stores its time for 7200 seconds (2*60*60); later
                                // parts within that window take the stored time instead of a new
                                // one.
                                JedisUtil.setex(msgId, newTime, 2 * 60 * 60);
                            }
                        }


                        // String.replace swaps every occurrence of the old ARRIVE_TIME pair in the
                        // line.
                        String new_line = line.replace("ARRIVE_TIME=" + arrive_time, "ARRIVE_TIME=" + newTime);
                        String spId = (String) p.get("SPID");
                        if (Arrays.asList(failSp.split(",")).contains(spId)) {
                            // These are plain substring replacements on the whole line, so they
                            // apply only where the exact text "RESULT=0" or "DESC=DELIVRD"
                            // appears.
                            new_line = new_line.replace("RESULT=0", "RESULT=1");
                            new_line = new_line.replace("DESC=DELIVRD", "DESC=GB:0012");
                        }
                        // The send result is only logged; the line is marked handled whether or
                        // not the send succeeded.
                        boolean send_result = MQFactory.getInstance().send(new_line, type, type);
                        logger.info("send_result:" + send_result + ",socket_topic:" + newTime);
                    }
                    // write(int) emits the character with code 1, still one character per line,
                    // which keeps the progress file length equal to the handled-line count.
                    writer.write(1);
                    writer.flush();
                }

            }

            if (writer != null) {
                writer.close();
            }


            File processFile = new File(processFileName);
            FileUtils.deleteQuietly(processFile);

            // Unlike the deduct parser, the finished source is moved to backup instead of deleted.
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
        }
    }

    /**
     * Keys are trimmed and upper-cased, and values are trimmed; a repeated key keeps its last
     * value, and a line without '=' gives an empty result.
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
     * Same layout as the deduct parser: backup_path/type/yyyyMMdd, or
     * backup_path/bufa/type/yyyyMMdd for names containing "_bufa_". The source is deleted only
     * after the copy succeeds.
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
