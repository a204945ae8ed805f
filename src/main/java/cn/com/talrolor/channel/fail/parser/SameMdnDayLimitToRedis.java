package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 读取 limit 目录下的 limit_ 文件，按 spid 和创建时间累加每个号码的次数到 redis
 * 
 */
public class SameMdnDayLimitToRedis extends Thread {

    private static final Logger logger = Logger.getLogger(SameMdnDayLimitToRedis.class);

    private String channel_fail_path = SystemMessage.getString("fail_path");
    
    public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    
    public static final int ARRIVE_REDIS_DATABASE = 6;

    /**
     * Directories are accepted here but are skipped by the isFile check in processFiles.
     */
    class WorkFileFilter implements FileFilter {

        public boolean accept(File path) {
            if (path.isDirectory()) {
                return true;
            }
            String filename = path.getName();
            if (!filename.startsWith("limit_")) {
                return false;
            }
            return true;
        }
    }

    public void run() {
        processFiles();
    }

    public void processFiles() {
        logger.info("start to processFiles ");
        File dir = new File(channel_fail_path + File.separator + "limit");
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles(new WorkFileFilter());
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                // processFile returns non-null only after the pipeline has synced. Lines that fail
                // to parse are only logged, so a file that holds bad lines is still deleted.
                if (processFile(file) != null) {// 写入redis失败时保留文件
                    FileUtils.deleteQuietly(file);
                }
            }
        }

        logger.info("stop to processFiles ");
    }

    /**
     * The returned map is never filled. Only null versus non-null matters: null means the file was
     * empty (and already deleted) or reading or Redis failed outside a single line.
     */
    private Map<String, String>  processFile(File file) {
        BufferedReader reader = null;
        Map<String, String> map = new HashMap<String, String>();
        Jedis jedis = null;
        Pipeline pipeline = null;
        try {
            // 如果空文件就删除
            if (0 == file.length()) {
                logger.info("skip empty file(" + file.getAbsolutePath() + ")");
                try {
                    file.delete();
                } catch (Exception e) {
                    logger.warn("Failed to delete " + file.getAbsolutePath(), e);
                }
                return null;
            }
            // The file is read as UTF-8 regardless of the platform default charset.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            String line = null;
            int i = 0;
            jedis = JedisUtil.getJedis();
            pipeline = jedis.pipelined();
            while ((line = reader.readLine()) != null) {
                try {
                    if (line != null && !"".equals(line)) {
                        i++;
                        logger.info(i + ",line:" + line);
                        // 如果是JSONObject格式
                        JSONObject json = JSONObject.parseObject(line);
                        //创建时间
                        String createtime = json.getString("createtime");
                        String spid = json.getString("spid");
                        String phone = json.getString("phone");
                        // A missing spid or createtime makes the text "null" part of the key, so
                        // such lines still count, under their own key.
                        String key = "ulimit_"+spid+"_"+createtime;
                        // One hash per spid and createtime. Each phone field counts how many lines
                        // name that number, so two lines with the same phone give 2.
                        pipeline.hincrBy(key, phone,1);
                        // 172800 seconds is 48 hours. The expiry is reset on every line, so a key
                        // lives two days after its last increment.
                        int max_cache_time = 172800;
                        pipeline.expire(key, max_cache_time);
                    }
                } catch (Exception e) {
                    logger.error(line + "_" + e.getMessage(), e);
                }
            }
            // Queued commands are only confirmed here. If sync throws, the catch returns null and
            // the file is kept for the next run.
            pipeline.sync();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (pipeline != null) {
                try {
                    pipeline.close();
                } catch (IOException e) {
                    logger.error("statTask pipeline close error: " + e.getMessage(), e);
                }
            }
            if (jedis != null)
                jedis.close();
        }
        return map;
    }
    
}
