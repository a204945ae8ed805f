package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.stubs.MongoStandIn;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import redis.clients.jedis.Jedis;

/**
 * Shared steps of the tests: input files that look finished, and waiting on Redis and folders.
 */
public class It {

	private static boolean mongo;

	/** starts the MongoDB stand-in of stubs/ once in this JVM */
	public static synchronized void mongo() {
		if (!mongo) {
			MongoStandIn.start();
			mongo = true;
		}
	}

	/** runs one statement with its parameters */
	public static void sql(String sql, Object... params) throws Exception {
		try (Connection conn = DbUtil.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}

	/** the rows of a query, each as its columns joined by commas */
	public static List<String> rows(String sql, Object... params) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DbUtil.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getString(i));
				}
				// A SQL NULL column shows up as the text "null" in the joined row.
				rows.add(String.join(",", row));
			}
		}
		return rows;
	}

	/** writes the lines into dir/name and sets its modification time back by ageSeconds */
	public static File file(String dir, String name, long ageSeconds, String... lines) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		// No lines give an empty file rather than a lone newline; otherwise every line, the last
		// one too, ends with "\n".
		Files.write(file.toPath(), lines.length == 0 ? new byte[0]
				: (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		// Setting the modification time back makes the file look finished to parsers that skip
		// recently written files.
		file.setLastModified(System.currentTimeMillis() - ageSeconds * 1000);
		return file;
	}

	public static File file(String dir, String name, String... lines) throws Exception {
		// Defaults to five minutes old (300 seconds).
		return file(dir, name, 300, lines);
	}

	/** the progress file of an input file of which an earlier run handled the first lines */
	public static void progress(String name, int lines) throws Exception {
		File pro = new File(SystemMessage.getString("processFile_path"), name + ".pro");
		pro.getParentFile().mkdirs();
		// One '1' per handled line, so lines = 3 writes "111" and a parser resumes at the fourth
		// line.
		Files.write(pro.toPath(), new String(new char[lines]).replace('\0', '1').getBytes(StandardCharsets.UTF_8));
	}

	public static void del(int db, String... keys) {
		JedisUtil.del(db, keys);
	}

	/** the whole list, oldest first */
	public static List<String> list(int db, String key) {
		try (Jedis jedis = JedisUtil.getJedis(db)) {
			List<String> values = jedis.lrange(key, 0, -1);
			// LPUSH puts the newest value at the head, so reversing gives the order the values
			// were pushed.
			Collections.reverse(values);
			return values;
		}
	}

	/** waits until the list holds at least count values, then returns it oldest first */
	public static List<String> waitList(int db, String key, int count) throws Exception {
		waitFor(() -> list(db, key).size() >= count);
		return list(db, key);
	}

	/** runs start while Redis holds back writes, then closes the connection whose LPUSH it held back: those lines never reach Redis */
	public static void dropHeldBackPush(Runnable start) throws Exception {
		// WRITE pauses hold back write commands for up to 20 seconds while reads still run. The
		// unpause in finally keeps a failed test from leaving Redis paused.
		redis("CLIENT PAUSE 20000 WRITE");
		try {
			start.run();
			String[] held = new String[1];
			waitFor(() -> {
				try (Jedis jedis = JedisUtil.getJedis(0)) {
					for (String client : jedis.clientList().split("\n")) {
						// "flags=b" marks a blocked client, and "cmd=lpush" picks the one whose
						// push is being held back.
						if (client.contains(" flags=b ") && client.contains(" cmd=lpush ")) {
							// Keeps only the addr field of that client line. An array is used
							// because the lambda cannot assign a local.
							held[0] = client.replaceAll(".* addr=(\\S+) .*", "$1");
						}
					}
				}
				return held[0] != null;
			});
			try (Jedis jedis = JedisUtil.getJedis(0)) {
				// Killing the connection discards the held LPUSH before the pause ends.
				jedis.clientKill(held[0]);
			}
		} finally {
			redis("CLIENT UNPAUSE");
		}
	}

	private static void redis(String command) throws Exception {
		try (Socket socket = new Socket(SystemMessage.getString("redis_host"), SystemMessage.getInteger("redis_port", 6379))) {
			socket.getOutputStream().write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
			// Reading the first byte of the reply makes sure Redis has answered before the socket
			// closes.
			socket.getInputStream().read();
		}
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// The condition is checked at least once. After 30 seconds this returns quietly, so
		// callers assert on their own afterwards.
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}

	public static List<String> lines(File file) throws Exception {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	public static List<String> of(String... values) {
		return Arrays.asList(values);
	}
}
