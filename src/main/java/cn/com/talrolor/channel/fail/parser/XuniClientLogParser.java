/*
 * Watches xuni_fail_path/cmpp_xuni for per-account subfolders and keeps one
 * XuniChannelStatckHandler thread running for each folder that qualifies. The run loop calls
 * processFiles about once a second until stop is set. A folder qualifies when it holds a non-empty
 * account.txt and at least one other file. A newly qualifying folder gets a handler built from its
 * name, its path and the account string from readAccountFile. A handler whose folder no longer
 * qualifies is closed and removed from the map.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.HookThread;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class XuniClientLogParser extends HookThread {

	private static final Logger logger = Logger.getLogger(XuniClientLogParser.class);
	/**
	 * Handlers keyed by folder name; read and changed only inside processFiles.
	 */
	private final Map<String, XuniChannelStatckHandler> xuniStatckHandlerMap = new HashMap<>();

	private String xuni_fail_path = SystemMessage.getString("xuni_fail_path", "/data/flume");

	public void run() {

		logger.info("start XuniClientLogParser.....");
		while (!stop) {
			try {
				processFiles();
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.error("XuniClientLogParser 线程休眠异常:" + e.getMessage());
			}
		}

		logger.info("end XuniClientLogParser.....");
	}

	public void processFiles() {
		logger.info("start to processFiles ");

		String subPath = xuni_fail_path + File.separator + "cmpp_xuni" + File.separator;

		File baseFolder = new File(subPath);
		// A missing base folder is created and the pass ends; the next pass scans it.
		if (!baseFolder.exists()) {
			baseFolder.mkdirs();
			logger.warn(subPath + " processFiles stack base folder not exists");
			return;
		}

		// second level folder
		File[] folders = baseFolder.listFiles(fileFilter -> {
			return fileFilter.isDirectory();
		});

		List<String> fileNameList = new ArrayList<>();

		// check folders eligibility
		Arrays.stream(folders).filter(filter -> {
			File file = new File(filter.getAbsolutePath() + File.separator + "account.txt");
			if (file.exists() && file.length() != 0) {
				if (filter.isDirectory()) {
					// folder has files besides the account file
					File[] files = new File(filter.getAbsolutePath()).listFiles(fs -> {
						return fs.isFile() && !fs.getName().endsWith("account.txt");
					});
					return files != null && files.length > 0;
				}
			}
			return false;
		}).forEach(item -> fileNameList.add(item.getName()));

		logger.info(" xuni channel list:" + fileNameList);

		for (String accountId : fileNameList) {
			// A folder that already has a handler keeps it, so a changed account.txt is not reread
			// while that handler runs.
			if (xuniStatckHandlerMap.containsKey(accountId)) {
				continue;
			}

			String fullPath = subPath + accountId + "/";
			String account = readAccountFile(fullPath + "account.txt");

			XuniChannelStatckHandler xuniChannelStatckHandler = new XuniChannelStatckHandler(accountId, fullPath, account);
			xuniStatckHandlerMap.put(accountId, xuniChannelStatckHandler);
			xuniChannelStatckHandler.start();
		}

		// check removed account fileList
		List<String> removeList = new ArrayList<>();
		xuniStatckHandlerMap.forEach((key, value) -> {
			if (!fileNameList.contains(key)) {
				removeList.add(key);
			}
		});
		if (!removeList.isEmpty()) {
			removeList.forEach(item -> {
				XuniChannelStatckHandler xuniChannelStatckHandler = xuniStatckHandlerMap.get(item);
				if (xuniChannelStatckHandler != null) {
					xuniChannelStatckHandler.close();
					xuniStatckHandlerMap.remove(item);
				}
			});
		}

		logger.info("stop to processFiles ");
	}

	/**
	 * 获取账号名
	 */
	public String readAccountFile(String accountFilePath) {
		// Returns the last line of the file, or whatever was read before an error stopped reading
		// ("" if nothing was read); returns null when the file is missing.
		logger.info("start to readAccountFile ");
		File accountFile = new File(accountFilePath);
		if (!accountFile.exists()) {
			logger.warn(accountFilePath + " readAccountFile file not exists");
			return null;
		}
		String account = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(accountFile));
			String line = null;
			while ((line = reader.readLine()) != null) {
				account = line;
			}
		} catch (Exception e) {
			logger.error("readAccountFile error:" + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error("readAccountFile close error:" + e.getMessage());
				}
			}
		}
		return account;
	}

}
