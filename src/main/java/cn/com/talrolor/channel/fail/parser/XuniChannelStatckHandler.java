/*
 * Resends qualifying SMS report lines from one account folder through an HTTP gateway. The run
 * loop calls resendFiles every CHANNEL_CONFIG_REFRESH_INTERVAL seconds until the inherited stop
 * flag is set. resendFiles deletes files more than a day old and passes the rest to readAndSend,
 * deleting a file only when readAndSend returns true. readAndSend parses each report line into
 * upper-cased keys with parse and filters them on the configured spid and channel lists. For each
 * line it keeps, it records a random sub-port and an MD5 of number plus content through
 * writeMongodb, then sends the message by appending query parameters to the account string.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.HookThread;
import cn.com.talrolor.util.HttpClientUtil;
import cn.com.talrolor.util.MD5Util;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.XuniMongoDBManager;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XuniChannelStatckHandler extends HookThread {

	private static final Logger logger = LoggerFactory.getLogger(XuniChannelStatckHandler.class);

	/**
	 * Seconds between resend passes, default 10; run multiplies it by 1000L.
	 */
	public static Integer CHANNEL_CONFIG_REFRESH_INTERVAL = SystemMessage.getInteger("channel_config_refresh_interval", 10);

	/**
	 * Comma-terminated lists: a value matches when the list contains it followed by a comma, so
	 * "100,200," matches spid 100 and 200.
	 */
	public static String xuniSpid = SystemMessage.getString("xuni_spid", "");
	private static XuniMongoDBManager xuniMongoDBManager = XuniMongoDBManager.getInstance();
	public static String xuniChannelId = SystemMessage.getString("xuni_channelId", "");
	private static String parsePattern = "([^=\t]+)=([^\t]*)";

	private static Pattern pattern = Pattern.compile(parsePattern);

	/**
	 * Set once by the constructor: accountId labels the logs, fullPath is the folder to scan, and
	 * account is the URL prefix that readAndSend appends query parameters to.
	 */
	private String accountId;
	private String fullPath;
	private String account;

	private int activeSeconds = 60;

	class WorkFileFilter implements FileFilter {
		/**
		 * Accepts only plain files that have not been modified in the last 60 seconds and whose
		 * name does not end with account.txt, the file that holds the account string.
		 */
		public boolean accept(File path) {
			if (path.isDirectory()) {
				return false;
			}

			Long startTime = System.currentTimeMillis();
			// 1分钟未更新的文件
			if (startTime - path.lastModified() <= activeSeconds * 1000) {
				return false;
			}

			String filename = path.getName();
			if (filename.endsWith("account.txt")) {
				return false;
			}

			return true;
		}
	}

	public XuniChannelStatckHandler(String accountId, String fullPath, String account) {
		this.accountId = accountId;
		this.fullPath = fullPath;
		this.account = account;
	}

	public void run() {
		logger.info(fullPath + ",accountId:" + accountId + " start resend");
		while (!stop) {

			try {
				resendFiles();
			} catch (Exception e) {
				logger.error("[{}]XuniChannelStatckHandler 监控线程刷新", accountId, e);
			}
			try {
				Thread.sleep(CHANNEL_CONFIG_REFRESH_INTERVAL * 1000L);
			} catch (InterruptedException e) {
				logger.error("[{}]XuniChannelStatckHandler 线程休眠异常", accountId, e);
			}

		}
		logger.info("end XuniChannelStatckHandler.....");

	}

	/**
	 * 处理目录下的文件，超过一天的删除，其余重新发送
	 */
	private void resendFiles() {

		String basePath = fullPath.endsWith("/") ? fullPath : fullPath + "/";
		File folderFile = new File(basePath);
		if (!folderFile.exists()) {
			return;
		}

		File[] files = folderFile.listFiles(new WorkFileFilter());

		if (files == null || files.length == 0) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			long startTime = System.currentTimeMillis();

			// 86400 * 1000 = 86,400,000 ms; files untouched for more than a day are deleted
			// without being sent.
			if (startTime - file.lastModified() > (86400 * 1000l)) {
				boolean delete = false;
				try {
					delete = file.delete();
				} catch (Exception e) {
					logger.error("delete file error:" + e.getMessage(), e);
				}
				if (delete) {
					logger.info(fullPath + file.getName() + " ==> file over 1 day, delete success");
				} else {
					logger.info(fullPath + file.getName() + " ==> file over 1 day, retry delete fail, please check");
				}
			} else {// 提交
				logger.info("start read file:" + file.getAbsolutePath());
				if (file.isFile()) {
					boolean isSuccess = readAndSend(file);
					// A file is deleted only when readAndSend returns true; on false it stays and
					// the whole file is read again on the next pass.
					if (isSuccess) {
						try {
							Files.deleteIfExists(Paths.get(file.getAbsolutePath()));
						} catch (IOException e) {
							logger.error("delete source file error:" + e.getMessage(), e);
						}
					} else {
						logger.error(fullPath + file.getName() + " resend fail, please check");
					}

				}
			}

		}

	}

	/**
	 * Returns true when the file is empty (it is deleted here) or every line was handled, and
	 * false on any exception. A line that does not qualify is skipped and does not count as a
	 * failure.
	 */
	private Boolean readAndSend(File file) {

		BufferedReader reader = null;

		try {
			// skip empty file
			if (0 == file.length()) {
				logger.info("skip empty file(" + file.getAbsolutePath() + ")");
				try {
					file.delete();
				} catch (Exception e) {
					logger.warn("Failed to delete " + file.getAbsolutePath(), e);
				}
				return true;
			}

			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
			String line = null;

			int i = 0;
			while ((line = reader.readLine()) != null) {

				if (StringUtils.isNotBlank(line)) {
					i++;
					// The text after the first report marker, cut at ",d:", is taken as the
					// tab-separated key=value body; a line with no marker is skipped.
					String[] split = line.split("sms_report,|sms_report_hy,|sms_report_yx,|sms_report_hl,");
					if (split.length <= 1) {
						continue;
					}
					String[] split1 = split[1].split(",d:");
					String msg = split1[0];
					Properties json = parse(msg);

					String spid = (String) json.get("SPID");
					String channelid = (String) json.get("CHANNELID");
					String desc = (String) json.get("DESC");

					// A line qualifies only when its SPID is listed, its CHANNELID is listed or
					// its DESC is DELIVRD, and both NUM and CONTENT are present; a missing SPID is
					// checked as the text "null,".
					if (!xuniSpid.contains(spid + ",") || !(xuniChannelId.contains(channelid + ",") || "DELIVRD".equals(desc))
							|| !json.containsKey("NUM") || !json.containsKey("CONTENT")) {
						continue;
					}

					logger.warn(i + ",line:" + msg);

					String mdn = (String) json.get("MDN");

					String smsContent = (String) json.get("CONTENT");

					// Only the first occurrence of the bracketed signature is replaced.
					smsContent = smsContent.replaceFirst("【云朵】", "【星河】");

					String num = (String) json.get("NUM");

					// Only records whose NUM is exactly "0" are resent.
					if (!num.equals("0")) {
						continue;
					}

					// Six digits, each from 0 to 8, for example "305817", used as the subPort.
					String extendAccessNum = getStrRandom();
					String md5 = MD5Util.getMD5(mdn + smsContent);
					try {
						// The MongoDB record is written before the HTTP call, so it exists even if
						// the send then throws; the HTTP response is only logged and does not
						// decide success.
						writeMongodb(mdn, extendAccessNum, md5, desc);
						String encode = URLEncoder.encode(smsContent, "UTF-8");
						// Only the content is URL-encoded; account supplies the URL up to its
						// existing query, so "&subPort=" and the other parameters attach to it.
						String url = account + "&subPort=" + extendAccessNum + "&UserNumber=" + mdn + "&MessageContent=" + encode;
						String result = HttpClientUtil.get(url);
						logger.info(url + ",发送结果：" + result);

					} catch (Exception e) {
						logger.error("发送异常：" + e.getMessage(), e);
						return false;
					}
				}
			}
			return true;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return false;

	}

	private void writeMongodb(String mdn, String extendAccessNum, String md5, String desc) {
		DBObject obj = new BasicDBObject();
		obj.put("phone", mdn);
		obj.put("extendAccessNum", extendAccessNum);
		obj.put("md5", md5);
		obj.put("result", desc);
		xuniMongoDBManager.insert("extension_info", obj);
	}

	/**
	 * 解析上传提交数据，拆分为 key value形式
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

	// 获取随机数字串
	public static String getStrRandom() {
		// A new Random is created on each call; the first digit may be 0, and the result always
		// has six characters.
		Random random = new Random();
		String str = String.valueOf(random.nextInt(9));
		for (int i = 0; i < 5; i++) {
			str += random.nextInt(9);
		}
		return str;
	}

}
