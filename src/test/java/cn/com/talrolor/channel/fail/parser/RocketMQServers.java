package cn.com.talrolor.channel.fail.parser;

import java.io.File;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * A real RocketMQ name server and broker (rocketmq-namesrv and rocketmq-broker from Maven Central) in this JVM on
 * 127.0.0.1, with small store files in a temporary folder. The broker also takes the ports brokerPort-2 and +1.
 */
public class RocketMQServers {

	public static void start(int namesrvPort, int brokerPort) throws Exception {
		// as BrokerStartup does: without it the broker registers in the old format and its topics get no route
		System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
		NettyServerConfig namesrvNetty = new NettyServerConfig();
		namesrvNetty.setListenPort(namesrvPort);
		NamesrvController namesrv = new NamesrvController(new NamesrvConfig(), namesrvNetty);
		namesrv.initialize();
		namesrv.start();

		BrokerConfig broker = new BrokerConfig();
		broker.setBrokerName("broker-a");
		broker.setBrokerIP1("127.0.0.1");
		broker.setNamesrvAddr("127.0.0.1:" + namesrvPort);
		broker.setAutoCreateTopicEnable(true);
		NettyServerConfig brokerNetty = new NettyServerConfig();
		brokerNetty.setListenPort(brokerPort);
		MessageStoreConfig store = new MessageStoreConfig();
		File dir = Files.createTempDirectory("rocketmq").toFile();
		store.setStorePathRootDir(dir.getAbsolutePath());
		store.setStorePathCommitLog(new File(dir, "commitlog").getAbsolutePath());
		// Commit log files are 4 MiB each, so the temporary store stays small.
		store.setMappedFileSizeCommitLog(4 * 1024 * 1024);
		// This is 30000 consume queue entries of 20 bytes each, which is 600,000 bytes per file.
		store.setMappedFileSizeConsumeQueue(30000 * 20);
		store.setHaListenPort(brokerPort + 1);
		BrokerController controller = new BrokerController(broker, brokerNetty, new NettyClientConfig(), store);
		controller.initialize();
		controller.start();
	}

	/** name server on 9876, broker on 10911, for a run of Main or TaskMain with mq_type=rocket */
	public static void main(String[] args) throws Exception {
		start(9876, 10911);
		System.out.println("RocketMQ name server on 127.0.0.1:9876, broker on 127.0.0.1:10911");
		// Joining its own thread never returns, so the servers run until the process is killed.
		Thread.currentThread().join();
	}
}
