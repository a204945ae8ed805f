/*
 * Keeps one worker thread running for each channel directory that holds pending .txt files under
 * the configured path and type. The run loop calls refreshHandlerThreadPool, then sleeps the
 * configured interval, and repeats. Each refresh lists the type folder and starts a
 * ChannelOverStatckHandler for every newly found qualifying directory. It stops and forgets
 * handlers whose directory no longer qualifies. Handler thresholds come from static settings read
 * through SystemMessage.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.ChannelOverStatckHandler;
import cn.com.talrolor.util.GetInternalIP;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelOverStackLogParser extends Thread {
	private final String overStackPath;
	private final String type;
	/**
	 * Keyed by channel directory name; an existing key is what keeps a second handler from being
	 * started for the same directory.
	 */
	private final Map<String,ChannelOverStatckHandler> overStatckHandlerMap = new HashMap<>();
	
	private final Logger logger = LoggerFactory.getLogger(ChannelOverStackLogParser.class);
	
	/**
	 * Read once at class load, with the shown defaults when a key is absent; the "api" type gets
	 * the API limit and every other type gets the channel limit.
	 */
	public static Long CHANNEL_OVERSTATCK_MAX_COUNT = SystemMessage.getLong("channel_overstack_max_count", 80000L);
	public static Long API_OVERSTATCK_MAX_COUNT = SystemMessage.getLong("api_overstack_max_count", 140000L);
	public static Integer CHANNEL_RESEND_INTERVAL = SystemMessage.getInteger("channel_resend_interval", 30);
	public static Integer CHANNEL_CONFIG_REFRESH_INTERVAL = SystemMessage.getInteger("channel_config_refresh_interval", 10);
	public final static Integer REDIS_PIPELINE_LPUSH_SIZE = SystemMessage.getInteger("redis_pipeline_lpush_size", 1000);
	private Integer channelQueueIndex=0;
	public ChannelOverStackLogParser (String overStackPath,String type){
		this.overStackPath = overStackPath;
		this.type = type;
	}
	
	@Override
	public void run(){
		logger.info("ChannelOverStackLogParser start init thread pool, overStackPath: "+overStackPath+", type: "+type);
		// Never exits: a failed refresh is logged and retried next cycle, and an interrupt during
		// sleep is only logged.
		while (true) {
			try {
				refreshHandlerThreadPool();
			} catch (Exception e) {
				logger.error("["+type+"]ChannelOverStackLogParser 监控线程刷新",e);
			}
			try {
				// Seconds to milliseconds, e.g. the default 10 gives 10000 ms.
				Thread.sleep(CHANNEL_CONFIG_REFRESH_INTERVAL*1000L);
			} catch (InterruptedException e) {
				logger.error("["+type+"]ChannelOverStackLogParser 线程休眠异常",e);
			}
		}
		
	}
	
	public void refreshHandlerThreadPool(){
		// A non-numeric id throws here, which ends this refresh and is logged by run.
		Integer serverId = Integer.valueOf(GetInternalIP.getGInternalID());
		// Avoids a doubled slash, e.g. "/data" or "/data/" with type "sms" both give "/data/sms/".
		String basePath = overStackPath.endsWith("/") ? overStackPath+type+"/" : overStackPath+"/"+type+"/";
		File folderFile = new File(basePath);
		// Returning early leaves all current handlers running untouched.
		if (!folderFile.exists()) {
			return;
		}
		List<String> fileNameList = new ArrayList<>();
		File[] folders = folderFile.listFiles();
		if(folders==null){
			return;
		}
		logger.info(type +" read folder list:"+ Arrays.toString(folders));
		// Only subdirectories holding at least one .txt file count, so a directory emptied of .txt
		// files is treated as gone.
		Arrays.stream(folders).filter(filter->{
			if(filter.isDirectory()){
				File[] files = new File(filter.getAbsolutePath()).listFiles(fs -> fs.isFile()&&fs.getName().endsWith(".txt"));
				return files!=null&&files.length>0;
			}
			return false;
		}).forEach(item->{
			fileNameList.add(item.getName());
		});
		logger.info(type +" OverStack channel list:"+ fileNameList);
		for(String channelQueue:fileNameList){
			if(overStatckHandlerMap.containsKey(channelQueue))
				continue;
			String fullPath = basePath+channelQueue+"/";
			ChannelOverStatckHandler channelOverStatckHandler = null;
			if("api".equals(type)){
				channelOverStatckHandler = new ChannelOverStatckHandler(channelQueueIndex,channelQueue,fullPath,type,API_OVERSTATCK_MAX_COUNT,CHANNEL_RESEND_INTERVAL,serverId,REDIS_PIPELINE_LPUSH_SIZE);
			}else{
				channelOverStatckHandler = new ChannelOverStatckHandler(channelQueue,fullPath,type,CHANNEL_OVERSTATCK_MAX_COUNT,CHANNEL_RESEND_INTERVAL,serverId,REDIS_PIPELINE_LPUSH_SIZE);
			}
			overStatckHandlerMap.put(channelQueue, channelOverStatckHandler);
			channelOverStatckHandler.start();
		}
		//移除失效的
		List<String> removeList = new ArrayList<>();
		// Names are collected first and removed afterwards so the map is not changed while forEach
		// iterates it.
		overStatckHandlerMap.forEach((key,value)->{
			if(!fileNameList.contains(key)){
				removeList.add(key);
			}
		});
		if(!removeList.isEmpty()){
			removeList.forEach(item->{
				ChannelOverStatckHandler channelOverStatckHandler = overStatckHandlerMap.get(item);
				if(channelOverStatckHandler!=null){
					// The handler is only signalled to stop, not joined, so its thread may still
					// be finishing after removal.
					channelOverStatckHandler.setRunning(false);
					overStatckHandlerMap.remove(item);
				}
			});
		}
	}
}
