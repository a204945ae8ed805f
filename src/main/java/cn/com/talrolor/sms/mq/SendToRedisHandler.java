/*
 * Pushes JSON messages onto a Redis list with LPUSH, as the sender MQFactory picks when mq_type is
 * not "rocket". One instance is built when the class loads and getInstance shares it. Each send
 * overload returns true once the push returns without an exception, and false after logging one;
 * tag and key are not used.
 */
package cn.com.talrolor.sms.mq;

import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import org.apache.log4j.Logger;

import redis.clients.jedis.Pipeline;

public class SendToRedisHandler implements SendToMQInterface {
	
	private static Logger logger = Logger.getLogger(SendToRedisHandler.class);  
	private static SendToRedisHandler instance = new SendToRedisHandler();
	
	public static SendToRedisHandler getInstance(){
		return instance;
	}
	
	private SendToRedisHandler(){
		logger.info("SenderToMQ start succ");
	}

	@Override
	public boolean send(String json) {
		try {
			// Overloads without a topic read the list name from the topic config key on every
			// call.
			String topic = SystemMessage.getString("topic");
			long len = JedisUtil.lpush(0, topic, json);
			logger.info("len:"+len+",topic:"+topic+","+json);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			logger.error(json+"_"+e.getMessage(),e);
			return false;
		}
	}

	@Override
	public boolean send(String json, String topic,String tag) {
		try {
			long len = JedisUtil.lpush(0, topic, json);
			logger.info("len:"+len+",topic:"+topic+","+json);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			logger.error(json+"_"+e.getMessage(),e);
			return false;
		}
	}

	@Override
	public boolean send(String json, String topic, String tag,Pipeline pipeline) {
		try {
			// This only queues the LPUSH on the caller's pipeline, so nothing reaches Redis until
			// the caller syncs it; true here means only that the command was queued.
			pipeline.lpush(topic, json);
			logger.info("pipeline,topic:"+topic+","+json);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			logger.error(json+"_"+e.getMessage(),e);
			return false;
		}
	}

	@Override
	public boolean send(String json,String tag) {
		try {
			String topic = SystemMessage.getString("topic");
			long len = JedisUtil.lpush(0, topic, json);
			logger.info("len:"+len+",topic:"+topic+","+json);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			logger.error(json+"_"+e.getMessage(),e);
			return false;
		}
	}

	@Override
	public boolean send(String json, String topic,String tag,String key) {
			try {
				long len = JedisUtil.lpush(0, topic, json);
				logger.info("len:"+len+",topic:"+topic+","+json);
				return true;
			}catch(Exception e){
				e.printStackTrace();
				logger.error(json+"_"+e.getMessage(),e);
				return false;
			}
	}

}
