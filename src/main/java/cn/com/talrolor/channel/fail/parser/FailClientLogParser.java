/*
 * Reads JSON lines from client_ files in the client folder under fail_path and passes each message
 * to CMPPClientDAO once per SMS segment. run makes a single pass, in which processFiles lists the
 * files and processFile parses them. Each message is split by content length, then writeSubmit is
 * called for every segment. Empty files are deleted; the code here neither moves nor deletes a
 * file after reading it.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class FailClientLogParser extends Thread {

    private static final Logger logger = Logger.getLogger(FailClientLogParser.class);

    private String type = "";

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    private static String parsePattern = "([^:,]+):([^,]*)";
    private static Pattern pattern = Pattern.compile(parsePattern);
    private String channel_fail_path = SystemMessage.getString("fail_path");
    private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");
    private static String arrive_fail_path = SystemMessage.getString("client", "/data/flume/fail/client");

    /**
     * Accepts directories and client_ files whatever their age; directories are dropped later by
     * the isFile check.
     */
    class WorkFileFilter implements FileFilter {
        public boolean accept(File path) {
            if (path.isDirectory()) {
                return true;
            }
            String filename = path.getName();

            if (filename.startsWith("client_")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Makes one pass only; the thread ends when processFiles returns.
     */
    public void run() {

        processFiles();
    }

    public void processFiles() {
        logger.info("start to processFiles ");
        // A missing client folder ends the pass at once.
        File dir = new File(channel_fail_path + File.separator + "client");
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
     * Returns an empty map after reading a file, or null for an empty file; processFiles does not
     * use the return value.
     */
    private Map<String, String> processFile(File file) {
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

            // Decoded as UTF-8, so the content length used below counts Java chars.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            String line = null;
            int i = 0;
            while ((line = reader.readLine()) != null) {
                // i counts only non-blank lines and is used only in the log.
                if (line != null && !"".equals(line)) {
                    i++;
                    logger.info(i+",line:" + line);
                    String source = "";
                    JSONObject json = null;
                    // A line that is not valid JSON is logged and skipped, and the rest of the
                    // file is still read.
                    try {
                        json = JSONObject.parseObject(line);
                    }
                    catch (Exception e1) {
                        logger.error(line + "===========" + e1.getMessage(), e1);
                        continue;
                    }
                    // These casts expect string values; any other type throws, and the outer catch
                    // then ends the whole file.
                    String spid = (String) json.get("spId");
                    String callMdn = (String) json.get("accessNo");
                    String taskid = (String) json.get("id");
                    String mdn = (String) json.get("mdn");
                    source = "api";
                    String smsContent = (String) json.get("content");
                    int size = 1;
                    String paId = "0";
                    int length = 1;
                    // Up to 70 chars make one segment; longer text uses 67 chars per segment, so
                    // 71 gives 2, 134 gives 2 and 135 gives 3.
                    if (smsContent.length() <= 70) {// 1条
                        length = 1;
                    }
                    else {
                        if (smsContent.length() > 70) {
                            length = ((smsContent.length() - 1) / 67) + 1;
                        }
                    }
                    size = length;
                    // One writeSubmit call per segment, with num running from 0 to size-1 and the
                    // full content every time.
                    for (int j = 0; j < size; j++) {
                        String msgId = "1";
                        writeSubmit(spid, msgId, paId, callMdn, mdn, taskid, j, source, smsContent, size);
                    }

                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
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

    /**
     * Builds a map with upper-case keys for one segment and passes it to CMPPClientDAO.process;
     * channelId appears only in the log. Exceptions are printed and swallowed, so the caller goes
     * on with the next segment.
     */
    public static void writeSubmit(String spid, String msgId, String channelId, String callMdn, String mdn, String taskid,
            int num, String source, String content, int size) {
        CMPPClientDAO dao = new CMPPClientDAO();
        try {
            Map map = new HashMap();
            map.put("ID", taskid);
            map.put("ACCESSNO", callMdn);
            map.put("SPID", spid);
            map.put("CONTENT", content);
            map.put("MDN", mdn);
            map.put("SIZES", size + "");
            map.put("NUM", num + "");
            dao.process(map);
            logger.info("************write,channelId:" + channelId + ",taskid:" + taskid + ",mdn:" + mdn + ",num:"
                    + num);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
