// Stand-in for MongoDB, which can't be had here: the served package mongo-java-server (in-memory backend),
// started on the mongodb_host and mongodb_port of system.properties.
package cn.com.talrolor.stubs;

import cn.com.talrolor.util.SystemMessage;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	public static MongoServer start() {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(SystemMessage.getString("mongodb_host"), SystemMessage.getInteger("mongodb_port", 27017));
		return server;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("MongoDB stand-in on " + SystemMessage.getString("mongodb_host") + ":" + SystemMessage.getString("mongodb_port"));
		Thread.currentThread().join();
	}
}
