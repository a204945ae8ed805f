/*
 * Turns API send requests, written one JSON object per line into the directory named by
 * channel_overstack_path, into failed-message records. A background thread scans that directory,
 * waiting a minute between passes, and picks regular files named with a yx_ prefix that have not
 * been modified for at least a minute. Each line becomes one submit and one report record per
 * number and per message part, sent through MQFactory with DESC NOROUTE and LIMIT_TYPE intercept.
 * Progress per file is kept in a side file whose byte length equals the count of lines already
 * handled, so a restart skips them. A finished file is copied to a dated backup folder and
 * deleted, and only then is its progress file removed.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.sms.channel.bo.SmsRequest;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as its own thread; type is used both in log lines and as a subfolder name under the backup
 * path.
 */
public class ApiOverStackFailLogParser extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(ApiOverStackFailLogParser.class);

    /**
     * Directories are accepted here but processFiles keeps only regular files, so only yx_ files
     * older than activeSeconds are ever parsed.
     */
    class WorkFileFilter implements FileFilter {
        public boolean accept(File path) {
            if (path.isDirectory())
                return true;
            String filename = path.getName();
            // Writes the shared startTime field as a side effect of every check, so it holds the
            // time of the last file examined.
            startTime = System.currentTimeMillis();
            // Age test in milliseconds: with activeSeconds 60 a file modified 59 s ago is skipped
            // and picked up on a later pass, which leaves time for it to be fully written.
            if (startTime - path.lastModified() > activeSeconds * 1000) {
                if (!filename.startsWith("yx_"))
                    return false;
                return true;
            } else {
                return false;
            }
        }
    }

    private String path = "";
    private String type = "";
    private long startTime;
    /**
     * Minimum age in seconds a file must reach before WorkFileFilter accepts it.
     */
    private int activeSeconds = 60;
    /**
     * Day folder name for backups, e.g. 20240131; each parser thread has its own instance.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    private static FastDateFormat SUBMIT_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    private static final String SUFFIX_PROCESS_FILE = ".pro";
    /**
     * Directory holding one .pro progress file per input file, named after the input file.
     */
    private static String processFile_path = SystemMessage.getString("processFile_path"); // 记录文件处理位置
    private static String api_overstack_path=SystemMessage.getString("channel_overstack_path", "/data/flume/fail/api_overstack");

    public ApiOverStackFailLogParser(String type) {
        this.type = type;
        path=api_overstack_path;
    }

    /**
     * Never returns; an exception from one pass is printed and the next pass still runs after the
     * sleep, and an interrupt during the sleep is printed rather than ending the loop.
     */
    public void run() {
        while (true) {
            try {
                processFiles();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(60 * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void processFiles() {
        logger.info(type + ",start to processFiles ");
        File dir = new File(path);
        // A missing input directory ends the pass quietly; the next pass tries again.
        if (!dir.exists())
            return;
        File[] files = dir.listFiles(new WorkFileFilter());
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                processFile(file);
            }
        }
        logger.info(type + ",stop to processFiles ");
    }

    /**
     * Per file: empty files are deleted, otherwise lines after the saved position are parsed and
     * sent, each handled line is recorded, and the file is then backed up.
     */
    private void processFile(File file) {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            // A zero-length file has nothing to send, so it is removed instead of being backed up.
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
            // The saved position is a line count, not a byte offset: one byte is appended per
            // handled line, so a 5-byte progress file means the first 5 lines are skipped.
            long beginPos = loadProcessFile(processFileName);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            writer =
                    new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));
            int processedLines = 0;
            String line = null;
            Map<String, Integer> map = new HashMap<String, Integer>();
            int n = 1;
            while ((line = reader.readLine()) != null) {
                processedLines++;
                // processedLines counts every line read, including blank ones, which matches the
                // one marker written for each line below.
                if (beginPos >= processedLines) {
                    continue;
                }
                try {
                    // Blank lines send nothing but still get a progress marker, keeping the marker
                    // count equal to the line count.
                    if (line != null && !"".equals(line)) {
                        n++;
                        logger.info(n + ":" + line);
                        JSONObject json =
                                JSONObject.parseObject(line);

                        // getSmsRequest reads fields from json directly, so a line that is not a
                        // JSON object fails here, is logged by the catch below and counts as done.
                        SmsRequest smsRequest = getSmsRequest(json);
                        if (json != null) {
                            // 获取错误描述
                            String failDesc = "NOROUTE";
                            String userId = json.getString("userId");
                            String mdn = json.getString("mdn");
                            String smsContent = smsRequest.getContent();
                            int length = getLen(smsRequest.getInter(), smsContent, smsRequest);
                            // The failDesc NOROUTE has no mapping in getReportString, so reports
                            // carry it as is, while intercept goes out as LIMIT_TYPE; mdn may hold
                            // several comma-separated numbers.
                            createFailRecord(smsRequest, length, mdn, failDesc, userId, "intercept"); // 无路由状态覆盖_拦截错误记录

                        }
                    }
                } catch (Exception e) {
                    logger.error(line + "_" + e.getMessage(), e);
                }
                // Written after the line's records are sent and even when the line failed, so a
                // failing line is not retried; a stop between sending and this write replays that
                // line on the next pass.
                writer.write("1"); // 记录读到哪一行
                // Flushed per line so the marker is on disk before the next line is read.
                writer.flush();
            }

            // Logs each key and count of map.
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                int v = map.get(key);
                logger.info(key + "," + v);
            }

            // 移走文件
            File processFile = new File(processFileName);
            // backup copies the file to the backup folder and deletes the original; on error it
            // only logs, leaving the file in place.
            backup(file);
            // If the original still exists, the progress file is kept so the next pass resumes
            // after the lines already sent instead of sending them again.
            if (!file.exists()) {// 备份成功后才删除进度文件
                FileUtils.deleteQuietly(processFile);
            }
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
     * 取得解析处理到的位置
     * */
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
     * Maps one JSON line to an SmsRequest; the numbers in mdn are copied as given, comma-separated
     * list included.
     */
    public static SmsRequest getSmsRequest(JSONObject json) {
        String mdn = json.getString("mdn");
        String msgFmt = json.getString("msgFmt");
        String isHttp = json.getString("isHttp");
        String isBlack = json.getString("isBlack");
        SmsRequest smsRequest = new SmsRequest();
        smsRequest.setBeginTme(System.currentTimeMillis());
        smsRequest.setSpId(json.getString("spCode"));
        smsRequest.setLoginName(json.getString("loginName"));
        smsRequest.setSmsId(json.getString("tId"));
        String content = json.getString("content");
        smsRequest.setContent(content);
        smsRequest.setInter(json.getString("inter"));
        smsRequest.setSubPort(json.getString("extendNo"));
        // 是否黑名单短信
        if (isBlack != null && !"".equals(isBlack)) {
            smsRequest.setIsBlack(isBlack);
        }
        if (json.getString("msgFmt") != null && !"".equals(json.getString("msgFmt"))) {
            smsRequest.setMsgFmt(json.getString("msgFmt"));
        }
        smsRequest.setMobiles(mdn);
        // Runs after the conditional set above, so the stored msgFmt is the raw field, null when
        // absent.
        smsRequest.setMsgFmt(msgFmt);

        String sn = json.getString("sn");
        // 判断是http还是cmpp
        if ("1".equals(isHttp)) {
            smsRequest.setSn(sn);
            smsRequest.setIsHttp(isHttp);
            // 如果是预约，将预约时间传递下去
            String bookflag = json.getString("bookflag");
            if ("1".equals(bookflag)) {
                smsRequest.setSendTimeFlag(1);
                String stime = json.getString("stime");
                smsRequest.setReserve(stime);
            }
        } else {
            String extendNo = json.getString("extendNo");
            StringBuilder sb = new StringBuilder();
            String type = json.getString("type");
            // A missing id throws here, which processFile catches per line; hyphens become zeros,
            // e.g. "a-b" gives "a0b", and this replaces the tId set above.
            String taskid = json.getString("id").replaceAll("-", "0");
            // Builds cmpp:<type>:<extendNo>:<sn>, with extendNo left empty when blank, e.g. type
            // 2, no extendNo, sn abc gives cmpp:2::abc.
            sb.append("cmpp:").append(type).append(":");
            if (StringUtils.isNotBlank(extendNo)) {
                sb.append(extendNo);
            }
            sb.append(":");
            sb.append(sn);
            smsRequest.setSn(sb.toString());
            smsRequest.setApiType("cmpp");
            smsRequest.setSmsId(taskid);
        }
        Integer isAimMsg = json.getInteger("isAimMsg");
        // Template fields are copied only when isAimMsg is exactly 1; a missing value leaves them
        // unset.
        if (isAimMsg != null && isAimMsg == 1) {
            smsRequest.setDomain(json.getString("domain"));
            smsRequest.setIsAimMsg(1);
            smsRequest.setTemplateId(json.getString("templateId"));
            smsRequest.setUnSupport(json.getString("unSupport"));
            smsRequest.setVars(json.getString("vars"));
            smsRequest.setUrlType(json.getString("urlType"));
        }
        return smsRequest;
    }

    /**
     * 备份文件到备份目录，并删除原始文件
     * 
     * @param srcFile 要备份的文件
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
            // Files whose names contain _bufa_ go under <backup_path>/bufa/<type>/<yyyyMMdd>
            // instead.
            if (srcName != null && srcName.contains("_bufa_")) {
                backup_dir = new File(backup_path + File.separator + "bufa" + File.separator + type, today);
                if (!backup_dir.exists()) {
                    backup_dir.mkdirs();
                }
                destFile = new File(backup_dir, srcFile.getName());
            }
            // Copy first and delete after, so if the copy throws the source remains and
            // processFile keeps its progress file.
            FileUtils.copyFile(srcFile, destFile);
            FileUtils.deleteQuietly(srcFile);
        } catch (Exception e) {
            logger.warn("backup files error: ", e);
        }
    }

    /**
     * 生成失败记录(无路由处理)
     * 
     * @param sendRequest
     * @param len
     * @param faillist
     * @param failDesc
     * @param uid
     * @param limitType
     */
    public static void createFailRecord(SmsRequest sendRequest, int len, String faillist, String failDesc, String uid,
            String limitType) {
        // Nothing is sent for null, empty or a lone comma.
        if (faillist == null || "".equals(faillist) || ",".equals(faillist)) {
            return;
        }

        // Each comma-separated number is sent on its own with an empty price, e.g.
        // "13800000000,13900000000" produces two sets of records.
        String[] blackmdns = faillist.split(",");
        String price = "";
        if (blackmdns != null && blackmdns.length > 0) {
            for (int i = 0; i < blackmdns.length; i++) {
                String mdn = blackmdns[i];
                putFailSubmitAndReport(sendRequest, len, mdn, failDesc, uid, price, limitType);
            }
        }
        return;
    }

    /**
     * 长短信循环处理子记录入mq
     * 
     * @param sendRequest
     * @param len
     * @param mdn
     * @param failDesc
     * @param uid
     * @param price
     * @param limitType
     */
    public static void putFailSubmitAndReport(SmsRequest sendRequest, int len, String mdn, String failDesc, String uid,
            String price, String limitType) {
        // One submit and one report per message part, NUM running from 0 to len-1; len 0 sends
        // nothing.
        for (int i = 0; i < len; i++) {
            String submit = getSubmitString(sendRequest, len, mdn, i, failDesc, uid, price);
            String report = getReportString(sendRequest, len, mdn, i, failDesc, uid, price, limitType);
            // inter "1" routes to the inter_ topics, any other value to the sms_ topics; smsId is
            // passed with every send.
            if ("1".equals(sendRequest.getInter())) {
                MQFactory.getInstance().send(submit, "inter_submit", sendRequest.getSmsId());
                MQFactory.getInstance().send(report, "inter_report", sendRequest.getSmsId());
            } else {
                MQFactory.getInstance().send(submit, "sms_submit", sendRequest.getSmsId());
                MQFactory.getInstance().send(report, "sms_report", sendRequest.getSmsId());
            }
        }

    }

    /**
     * 获得Submit字符串
     * 
     * @param sendRequest
     * @param len
     * @param mdn
     * @param num
     * @param failDesc
     * @param uid
     * @param price
     * @return
     */
    public static String getSubmitString(SmsRequest sendRequest, int len, String mdn, int num, String failDesc,
            String uid, String price) {
        // Produces tab-separated KEY=VALUE pairs; SN, UID and PRICE are added only when non-empty
        // and SOURCE always comes last.
        StringBuffer buffer = new StringBuffer();
        buffer.append("TASKID=");
        buffer.append(sendRequest.getSmsId());
        buffer.append("\t");
        buffer.append("MESSAGEID=0");
        buffer.append("\t");
        buffer.append("SEQUENCENO=0");
        buffer.append("\t");
        buffer.append("SIZES=");
        buffer.append(len);

        buffer.append("\t");

        // 处理手机号码
        if (mdn != null && mdn.startsWith("+86")) {
            mdn = mdn.substring(3);
        } else if (mdn != null && mdn.startsWith("86")) {
            mdn = mdn.substring(2);
        } else if (mdn != null && mdn.startsWith("0086")) {
            mdn = mdn.substring(4);
        }
        buffer.append("MDN=");
        buffer.append(mdn);
        buffer.append("\t");

        buffer.append("NUM=");
        buffer.append(num);

        buffer.append("\t");
        buffer.append("RESULT=1");

        buffer.append("\t");
        buffer.append("DESC=");
        buffer.append(failDesc);

        buffer.append("\t");
        buffer.append("CALLMDN=");
        buffer.append("10699000");

        buffer.append("\t");
        buffer.append("CONTENT=");
        // Tabs inside the text become form feeds so the tab stays the only field separator.
        buffer.append(sendRequest.getContent().replaceAll("\t", "\f"));

        buffer.append("\t");
        buffer.append("SPID=");
        buffer.append(sendRequest.getSpId());

        buffer.append("\t");
        buffer.append("SEND_TIME=");
        // Send time is the moment the record is built, not a time from the input line.
        buffer.append(SUBMIT_FORMAT.format(new Date()));

        buffer.append("\t");
        buffer.append("CHANNELID=0");

        String sn = sendRequest.getSn();
        if (sn != null && !"".equals(sn)) {
            buffer.append("\t");
            buffer.append("SN=");
            buffer.append(sn);
        }

        if (uid != null && !"".equals(uid)) {
            buffer.append("\t");
            buffer.append("UID=");
            buffer.append(uid);
        }
        if (price != null && !"".equals(price)) {
            buffer.append("\t");
            buffer.append("PRICE=");
            buffer.append(price);
        }
        buffer.append("\t");
        String inter = sendRequest.getInter();
        if ("1".equals(inter)) {
            buffer.append("SOURCE=interapi");
        } else {
            buffer.append("SOURCE=api");
        }
        return buffer.toString();
    }

    /**
     * 获得Report字符串
     * 
     * @param sendRequest
     * @param len
     * @param mdn
     * @param num
     * @param failDesc
     * @param uid
     * @param price
     * @param limitType
     * @return
     */
    public static String getReportString(SmsRequest sendRequest, int len, String mdn, int num, String failDesc,
            String uid, String price, String limitType) {
        logger.info("getReportString:{}", failDesc);
        // Fields are tab-separated KEY=VALUE pairs in a fixed order, with optional SN, UID, PRICE
        // and LIMIT_TYPE at the end.
        StringBuffer buff = new StringBuffer();
        String spid = sendRequest.getSpId();
        // SPID
        buff.append("SPID=");
        buff.append(spid);
        buff.append("\t");
        // MESSAGEID
        buff.append("MESSAGEID=0");
        buff.append("\t");
        // CHANNELID
        buff.append("CHANNELID=0");
        buff.append("\t");
        // CALLMDN
        buff.append("CALLMDN=");
        buff.append("10699000");
        buff.append("\t");
        // MDN
        // 处理手机号码
        if (mdn != null && mdn.startsWith("+86")) {
            mdn = mdn.substring(3);
        } else if (mdn != null && mdn.startsWith("86")) {
            mdn = mdn.substring(2);
        } else if (mdn != null && mdn.startsWith("0086")) {
            mdn = mdn.substring(4);
        }
        buff.append("MDN=");
        buff.append(mdn);
        buff.append("\t");
        // NUM
        buff.append("NUM=");
        buff.append(num);
        buff.append("\t");
        // RESULT
        buff.append("RESULT=1");
        buff.append("\t");
        // DESC
        buff.append("DESC=");
        // Black descriptions drop ":b" and then every remaining colon, e.g. black:b1 becomes
        // black1.
        if (failDesc != null && failDesc.startsWith("black")) {
            String newfailDesc = failDesc.replace(":b", "");
            newfailDesc = newfailDesc.replace(":", "");
            buff.append(newfailDesc);
        } else if ("limit".equals(failDesc)) {
            buff.append("DB:1037");
        } else if (failDesc != null && failDesc.startsWith("keyword")) {
            buff.append("DB:0007");
        } else if ("nosign".equals(failDesc)) {
            buff.append("DB:1035");
        } else if ("signtolong".equals(failDesc)) {
            buff.append("DB:1065");
        } else if ("nofee".equals(failDesc)) {
            buff.append("DB:0013");
        } else if ("signlimit".equals(failDesc)) {
            buff.append("DB:1040");
        } else if ("region".equals(failDesc)) {
            buff.append("GB:0007");// 0007
        } else if ("loopsms".equals(failDesc)) {
            buff.append("GB:1032");// 1032
        } else if ("glimit".equals(failDesc)) {
            buff.append("DB:1037");// 1037
        } else if (failDesc != null && failDesc.startsWith("beautiful")) {
            buff.append("DB:1043");// 1043
        } else if ("numLimit".equals(failDesc)) {
            buff.append("DB:1044");// 1044
        } else if ("invalid".equals(failDesc)) {
            buff.append("DB:1045");// 1045
        } else if ("timeErr".equals(failDesc)) {
            buff.append("DB:1036");// 1036
        } else if ("signsite".equals(failDesc)) {
            buff.append("DB:1046");// 1046
        } else if ("multisign".equals(failDesc)) {
            buff.append("DB:1047");// 1047
        } else if ("intercept".equals(failDesc)) {
            buff.append("DB:1048");// 1048
        } else if ("monLimit".equals(failDesc)) {
            buff.append("DB:1052");// 1052
        } else if ("fixedFormat".equals(failDesc)) {
            buff.append("DB:1050");// 1050
        } else if ("unsub".equals(failDesc)) {
            buff.append("DB:1053");// 1053
        } else if (failDesc != null && failDesc.startsWith("extendno")) {
            buff.append("DB:1054");// 1054
        } else if ("befDay".equals(failDesc)) {
            buff.append("DB:1055");// 1055
        } else if ("befMon".equals(failDesc)) {
            buff.append("DB:1056");// 1056
        } else if ("mdnIntercept".equals(failDesc)) {
            buff.append("DB:1069");// 1069
        } else if ("signinvalid".equals(failDesc)) {
            buff.append("DB:1057");// 1057
        } else if ("timePeriodsStrategy".equals(failDesc)) {
            buff.append("DB:1070");// 1070
        } else {
            buff.append(failDesc);
        }
        buff.append("\t");
        // ARRIVE_TIME
        buff.append("ARRIVE_TIME=");
        // One timestamp feeds both ARRIVE_TIME, as yyyyMMddHHmmss, and SENDTIME, as epoch
        // milliseconds.
        long now = System.currentTimeMillis();
        String reportTime = REPORT_FORMAT.format(new Date(now));
        buff.append(reportTime);
        buff.append("\t");
        // TASKID
        String taskid = sendRequest.getSmsId();
        buff.append("TASKID=");
        buff.append(taskid);
        buff.append("\t");
        // SIZES
        buff.append("SIZES=");
        buff.append(len);
        buff.append("\t");
        // SENDTIME
        buff.append("SENDTIME=");
        buff.append(now);
        buff.append("\t");
        // CONTENT
        String content = sendRequest.getContent();
        // CONTENT is left out for null or empty text; unlike the submit string, this field is only
        // followed by a tab when present.
        if (content != null && !"".equals(content)) {
            buff.append("CONTENT=");
            buff.append(content);
            buff.append("\t");
        }
        String inter = sendRequest.getInter();
        if ("1".equals(inter)) {
            buff.append("SOURCE=interapi");
        } else {
            buff.append("SOURCE=api");
        }
        String sn = sendRequest.getSn();
        if (sn != null && !"".equals(sn)) {
            buff.append("\t");
            buff.append("SN=");
            buff.append(sn);
        }
        if (uid != null && !"".equals(uid)) {
            buff.append("\t");
            buff.append("UID=");
            buff.append(uid);
        }
        if (price != null && !"".equals(price)) {
            buff.append("\t");
            buff.append("PRICE=");
            buff.append(price);
        }
        if (limitType != null && !"".equals(limitType)) {
            buff.append("\t");
            buff.append("LIMIT_TYPE=");
            buff.append(limitType);
        }
        return buff.toString();
    }

    /**
     * Counts message parts: two-byte-style text fits 70 characters in one part and 67 per part
     * beyond that, single-byte text fits 140 and then 134 per part.
     */
    public static int getLen(String inter, String smsContent, SmsRequest smsRequest) {
        int length = 1;// 长短信条数
        // 根据客户端输入内容处理长短信
        String msgFmt = smsRequest.getMsgFmt();
        // Unless inter is "1" or msgFmt is "0", the 70/67 rule applies whatever the characters,
        // e.g. 71 characters give (70)/67+1 = 2 parts and 135 give 3.
        if (!"1".equals(inter) && !"0".equals(msgFmt)) {
            if (smsContent.length() <= 70) {
                length = 1;
            } else {
                length = (smsContent.length() - 1) / 67 + 1;
            }
        } else if (smsContent.getBytes().length == smsContent.length()) {
            // 长短信的字符长度
            if (smsContent.length() <= 140) {
                length = 1;
            } else {
                // For example 141 characters give (140)/134+1 = 2 parts and 269 give 3.
                length = (smsContent.length() - 1) / (134) + 1;// 每个字节为1时
                                                               // ；每134个就是2条以上短信
            }
            // Records the single-byte format on the request, so later reads of msgFmt see "0".
            smsRequest.setMsgFmt("0");
        } else {
            // Inter or msgFmt "0" requests that contain multi-byte characters fall back to the
            // 70/67 rule.
            if (smsContent.length() <= 70) {
                length = 1;
            } else {
                length = (smsContent.length() - 1) / 67 + 1;
            }
        }
        return length;
    }
}
