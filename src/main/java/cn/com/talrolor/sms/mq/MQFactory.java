/*
 * Picks and caches the queue sender: the RocketMQ handler when config mq_type is "rocket",
 * otherwise Redis; once set, that instance is returned.
 */
package cn.com.talrolor.sms.mq;

import cn.com.talrolor.util.SystemMessage;

public class MQFactory {
	
	private static SendToMQInterface mq = null;
	
	public static SendToMQInterface getInstance(){
		try{
			if(mq!=null){
				return mq;
			}
			String mq_type = SystemMessage.getString("mq_type");
			if(!mq_type.isEmpty()&&"rocket".equals(mq_type)){
				mq = SendToRocketMQHandler.getInstance();
			}else{
				mq = SendToRedisHandler.getInstance();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return mq;
	}
	

}
