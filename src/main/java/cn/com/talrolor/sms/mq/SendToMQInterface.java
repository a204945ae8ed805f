/*
 * Contract for pushing a JSON message to a queue, with overloads adding topic, tag, key or a Redis
 * pipeline.
 */
package cn.com.talrolor.sms.mq;

import redis.clients.jedis.Pipeline;

public interface SendToMQInterface {
	

	public boolean send(String json);
	
	public boolean send(String json,String topic,String tag);
	
	public boolean send(String json,String topic,String tag,String key);

	public boolean send(String json, String tag);

    public boolean send(String json, String topic, String tag, Pipeline pipeline);
}
