/*
 * Background thread that, once a minute, counts the lines in backlog text files under a configured
 * root and publishes the counts to Redis. Each cycle doScanFile walks three fixed subfolders
 * through readFileCount, which sums line counts from readOneFileCount for each matching channel
 * folder, queues one hash field per folder on a shared pipeline and returns the subfolder total.
 * doScanFile then writes this server's grand total into a separate hash and flushes the pipeline,
 * and deleteOldRedisCache clears that totals hash at midnight.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.GetInternalIP;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 统计channel_overstack 目录每个个渠道积压文件的总数，批量提交到redis中
 */
public class ChannelOverStackCountParser extends Thread{

	private final Logger logger = LoggerFactory.getLogger(ChannelOverStackCountParser.class);
	/**
	 * Subfolder names are appended directly to this root, so the configured value needs its
	 * trailing slash.
	 */
	private final String CHANNEL_OVER_STACK_FILE_PATH = SystemMessage.getString("channel_overstack_file_path", "/data/flume/channel_overstack/");
	
	/**
	 * redis存放每个实例中渠道积压文件的总数
	 */
	private static final String CHANNEL_OVER_STACK_KEY = "channel_over_stack";
	
	/**
	 * 线程扫描积压文件到redis中的间隔休眠时间：秒
	 */
	private static final int THREAD_SCAN_SLEEP = 60;
	
	public static final SimpleDateFormat HOUR_MINUTE_FORMAT = new SimpleDateFormat("HH:mm");
	
	/**
	 * 线程持续运行的标志位
	 */
	public boolean isRunning = true;
	
	@Override
	public void run() {
		logger.info("start ChannelOverStackCountParser.....");
		// The loop ends only when isRunning is false at the top of a pass.
		while(isRunning) {
			try {
				//1.扫描文件并写入redis
				doScanFile();
				//2.删除oldRedisCache
				deleteOldRedisCache();
				//3.正常休眠
				Thread.sleep(THREAD_SCAN_SLEEP * 1000);
			} catch (InterruptedException e) {
				// An interrupt is logged and the loop carries on, so interrupting alone does not
				// stop the thread.
				logger.error("ChannelOverStackCountParser 线程休眠异常:" + e.getMessage());
			}					
		}
		logger.info("end ChannelOverStackCountParser.....");
	}
	
	/**
	 * 删除旧的Redis的缓存<br/>
	 * 每天00:00删除key over_stack_count
	 */
	private void deleteOldRedisCache() {
		try {
			String nowTime = HOUR_MINUTE_FORMAT.format(new Date());
			// The format drops seconds, so this is true only when the check runs during the minute
			// 00:00.
			if(nowTime.equals("00:00")) {
				logger.info("00:00开始删除redis 缓存,key:over_stack_count");
				// Clears the per-server totals hash that doScanFile fills; per-channel fields
				// under channel_over_stack are left in place.
				JedisUtil.del("over_stack_count");
			}
		} catch (Exception e) {
			logger.error("deleteOldRedisCache exception:" + e.getMessage(), e);
		}
	}
	
	/**
	 * 0.1 对渠道进行扫描
	 * 
	 */
	private void doScanFile() {
		//0.当前服务器的id
		String serverId = GetInternalIP.getGInternalID();
		
		//1.遍历文件夹，积压文件的路径为 /data/flume/channel_overstack/channel_yx/  yx_421760_1/xxxxx.txt
		logger.info("---- start scan over stack file count -----");
		Jedis jedis = null;
		Pipeline pipeline = null;
		try {
			jedis = JedisUtil.getJedis();
			// One connection and pipeline are shared by all three readFileCount calls, which queue
			// their hset commands on it.
			pipeline = jedis.pipelined();
			
			//1.1.开始扫描channel_hy 的积压文件，然后写入pipeline
			long hyOverStackCount = readFileCount("channel_hy", pipeline, serverId);
			
			//1.2.开始扫描channel_yx 的积压文件，然后写入pipeline
			long yxOverStackCount = readFileCount("channel_yx", pipeline, serverId);
			
			//1.3.开始扫描api 的积压文件
			long apiOverStackCount = readFileCount("api", pipeline, serverId);
			
			long totalCount = hyOverStackCount + yxOverStackCount + apiOverStackCount;
			// Written through JedisUtil, not the pipeline. Example: hy 5, yx 3, api 0 with
			// serverId "16" stores field "server16" = "8".
			JedisUtil.hset("over_stack_count", "server" + serverId, String.valueOf(totalCount));
			logger.info("行业文件积压数量:" + hyOverStackCount + ",营销文件积压数量:" + yxOverStackCount + ",api文件积压数量:" + apiOverStackCount + ",总数量:" + totalCount);
			
			// Sends the per-channel commands queued by readFileCount; if anything above throws,
			// this is skipped.
			pipeline.sync();
		} catch (Exception e) {
			logger.error("jedis pipeline exception:" + e.getMessage(), e);
		} finally {
			// The pipeline is closed before the connection it was built from.
			if (pipeline != null) {
				try {
					pipeline.close();
				} catch (IOException e) {
					logger.error("pipeline close exception:" + e.getMessage(), e);
				}
			}
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * 读取当前subPath下，对应的channel文件
	 * 
	 * @param subPath
	 * @param pipeline
	 * @param serverId
	 * 
	 * @return
	 */
	private long readFileCount(String subPath, Pipeline pipeline, String serverId) {
		long totalCount = 0;
		String thisPath = CHANNEL_OVER_STACK_FILE_PATH + subPath;
		File baseFolder = new File(thisPath);
		// A missing subfolder counts as 0 and adds no per-channel fields.
		if (baseFolder.exists() == false) {
			logger.warn(subPath + " over stack base folder not exists");
			return totalCount;
		}
		
		File[] folders = baseFolder.listFiles(fileFilter -> {
					if (fileFilter.isDirectory()) {
						String fileName = fileFilter.getName();
						// Only subdirectories named channel*, hy_* or yx_* are treated as channel
						// folders; plain files and other directories are ignored.
						if (fileName.startsWith("channel") || fileName.startsWith("hy_") || fileName.startsWith("yx_")) {
							return true;
						} else {
							return false;
						}
					} else {
						return false;
					}
				});
		
		// listFiles returns null when the path is not a directory or cannot be listed.
		if (folders == null) {
			return totalCount;
		}
		
		for (File folder : folders) {
			File[] fileArray = folder.listFiles(itemFilter -> {
						// Any name ending in "txt" matches, with or without a dot before it.
						if (itemFilter.isFile() && itemFilter.getName().endsWith("txt")) {
							return true;
						} else {
							return false;
						}
					});
			// A folder whose listing fails writes no field, while an empty folder writes "0".
			if (fileArray != null) {
				long channelTotal = 0;
				for (File file : fileArray) {
					long thisCount = readOneFileCount(file);
					totalCount = totalCount + thisCount;
					channelTotal = channelTotal + thisCount;
				}
				
				//每个渠道放入一条数据，例如channel_3041-16
				String channelRedisFiled = folder.getName() + "-" + serverId;
				pipeline.hset(CHANNEL_OVER_STACK_KEY, channelRedisFiled, String.valueOf(channelTotal));
				logger.info("redis key:" + channelRedisFiled + "," + channelTotal);
			}
		}
		return totalCount;
	}

	/**
	 * 读取单个文件的行数
	 * 
	 * @param file
	 * @return
	 */
	private long readOneFileCount(File file) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			long lineCount = 0;
			// A final line without a newline still counts, and an empty file gives 0.
			while (reader.readLine() != null) {
				lineCount ++;
			}
			return lineCount;
		} catch (IOException e) {
			logger.error("file:" + file.getAbsolutePath() + "读取失败:" + e.getMessage());
			// An unreadable file counts as 0 so the rest of the scan continues.
			return 0;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					logger.error("readOneFileCount close exception:" + e1.getMessage());
				}
			}
		}
	}
	
}
