/*
 * Writes each incoming line to one of three named log4j loggers, chosen by a type key looked up in
 * a shared static map filled once at class load.
 */
package cn.com.talrolor.channel.fail.parser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class FlumeLogParser {

	protected static final Logger submitLogger = Logger.getLogger("submitLogger");
	protected static final Logger arriveLogger = Logger.getLogger("arriveLogger");
	protected static final Logger replyLogger = Logger.getLogger("replyLogger");
	
	protected static Map<String,Logger> map = new ConcurrentHashMap<>();
	  
	static{
		  map.put("submit", submitLogger);
		  map.put("arrive", arriveLogger);
		  map.put("reply", replyLogger);
		  
		  // Timeout records go to the same logger as arrivals.
		  map.put("arrive_timeout", arriveLogger);
	  }
	
	public static void processLine(String line,String type) {
		try{ 
			// An unknown or null type makes this lookup or the next call throw, which the catch
			// below only prints.
			Logger logger = map.get(type);
			logger.info(line);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
