/*
 * Samples this host's CPU, memory and disk usage by running top, free and df through bash. Each
 * sample goes into platform_machine_monitor or platform_disk_monitor, tagged with an agent id
 * built from the internal IP. run() starts four single-thread schedulers: CPU and memory every 5
 * seconds, each mount in WORK_DISK every 30 seconds, an hourly purge of rows older than one day
 * from both tables, and a five-minute refresh of the agentId hash through JedisUtil. That hash
 * maps agentId_ip to the last time the host reported, and entries older than a day are dropped on
 * each refresh. Every JDBC helper opens its own connection and releases it through
 * closeJdbcConnection.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.GetInternalIP;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformMachineParser extends Thread {

    /**
     * Formats both the create_time values written and the purge cutoff, so the two compare in the
     * same "yyyy-MM-dd HH:mm:ss" form.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Logger logger = LoggerFactory.getLogger(PlatformMachineParser.class);

    /**
     * Comma-separated mount points to sample; the default is "/data,/".
     */
    private static final String WORK_DISK = SystemMessage.getString("work_disk", "/data,/");

    @Override
    public void run() {

        // Computed once and shared by all four scheduled tasks.
        String agentId = "server" + GetInternalIP.getGInternalID();

        // cpu
        Executors.newScheduledThreadPool(1).scheduleAtFixedRate(() -> {
            try {
                // cpu
                ProcessBuilder cpuShellProcessBuilder = new ProcessBuilder("bash", "-c",  "top -bn1 | grep %Cpu|awk -F '[: ]+' '{print $2}'");
                // With stderr merged into stdout, only one stream has to be read.
                cpuShellProcessBuilder.redirectErrorStream(true);
                Process cpuShellProcess = cpuShellProcessBuilder.start();
                // Stays "0" when the command prints nothing or reading fails.
                String cpuLoadRateStr = "0";
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(cpuShellProcess.getInputStream()))) {
                    String result = reader.readLine();
                    if (StringUtils.isNotBlank(result)) {
                        cpuLoadRateStr = result.trim();
                    }
                } catch (Exception e) {
                    logger.error("获取CPU使用率失败:" + e.getMessage(), e);
                }

                // mem
                ProcessBuilder memoryShellBuilder = new ProcessBuilder("bash", "-c",  "free -m |  grep Mem | awk '{print $3,$2}'");
                memoryShellBuilder.redirectErrorStream(true);
                Process memoryShellProcess = memoryShellBuilder.start();
                long totalPhysicalMemorySize = 0L;
                long usedPhysicalMemorySize = 0L;
                String useMemoryRate = "0";
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(memoryShellProcess.getInputStream()))) {
                    String line = reader.readLine();
                    if (StringUtils.isNotBlank(line)) {
                        String[] arr = line.split(" ", 2);
                        if (arr.length == 2) {
                            usedPhysicalMemorySize = Long.parseLong(arr[0]);
                            totalPhysicalMemorySize = Long.parseLong(arr[1]);
                            // Example: used 3000 and total 8000 give 0.3750, then 37.5000, which
                            // is stored as "37.50".
                            useMemoryRate = new BigDecimal(usedPhysicalMemorySize)
                                    .divide(new BigDecimal(totalPhysicalMemorySize), 4, RoundingMode.HALF_UP)
                                    .multiply(new BigDecimal(100))
                                    .setScale(2, RoundingMode.HALF_UP)
                                    .toPlainString();
                        }
                    }
                } catch (Exception e) {
                    logger.error("获取内存使用率失败:" + e.getMessage(), e);
                }

                // Runs even when sampling failed, storing the zero defaults for that interval.
                insertCpuMemoryMonitorData(cpuLoadRateStr, totalPhysicalMemorySize, usedPhysicalMemorySize, useMemoryRate, agentId);

                // Also refreshes this host's heartbeat entry every 5 seconds, alongside the
                // separate five-minute task.
                clearHistoryData(agentId);
            } catch (Exception e) {
                logger.error("获取CPU和内存使用率失败:" + e.getMessage(), e);
            }
        }, 3, 5, TimeUnit.SECONDS);

        // 磁盘使用率
        Executors.newScheduledThreadPool(1).scheduleAtFixedRate(() -> {
            try {
                // Each configured mount is sampled and stored separately, and blank entries are
                // skipped.
                String[] split = WORK_DISK.split(",");
                for (String disk : split) {
                    if (StringUtils.isBlank(disk)) {
                        continue;
                    }
                    // The trailing "$" makes grep match only df lines that end with the mount
                    // text, so "/" picks the root line rather than every line containing a slash.
                    String grepDiskKey = disk + "$";
                    // Prints total, used and available megabytes; only the first matching line is
                    // read.
                    ProcessBuilder diskShellBuilder = new ProcessBuilder("bash", "-c", "df -m|grep " + grepDiskKey + " |awk '{print $2,$3,$4}'");
                    diskShellBuilder.redirectErrorStream(true);
                    Process diskShellProcess = diskShellBuilder.start();
                    long totalSpace = 0L;
                    long freeSpace = 0L;
                    long usedSpace = 0L;
                    String useDiskRate = "0";
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(diskShellProcess.getInputStream()))) {
                        String line = reader.readLine();
                        if (StringUtils.isNotBlank(line)) {
                            String[] arr = line.split(" ", 3);
                            if (arr.length == 3) {
                                totalSpace = Long.parseLong(arr[0]);
                                usedSpace = Long.parseLong(arr[1]);
                                freeSpace = Long.parseLong(arr[2]);
                                // Example: total 100000 and used 25000 give 0.2500, which is
                                // stored as "25.00".
                                useDiskRate = new BigDecimal(usedSpace)
                                        .divide(new BigDecimal(totalSpace), 4, RoundingMode.HALF_UP)
                                        .multiply(new BigDecimal(100))
                                        .setScale(2, RoundingMode.HALF_UP)
                                        .toPlainString();
                            }
                        }
                    }
                    // Runs even when no df line matched, storing zeros for that mount.
                    insertDiskMonitorData(totalSpace, freeSpace, usedSpace, useDiskRate, disk, agentId);
                }
            } catch (Exception e) {
                logger.error("获取磁盘使用率失败:" + e.getMessage(), e);
            }
        }, 3, 30, TimeUnit.SECONDS);

        // 清除历史数据
        Executors.newScheduledThreadPool(1).scheduleAtFixedRate(() -> {
            // 保留1天的历史数据
            LocalDateTime yesterday = LocalDateTime.now().minusDays(1);
            // The cutoff is exactly one day before now, in the same format as the stored
            // create_time.
            String lastTime = DATE_TIME_FORMATTER.format(yesterday);
            logger.info("start clear old data: {}", lastTime);

            // Each purge catches and logs its own errors, so a failure in one does not stop the
            // other.
            removeCpuAndMemoryExpiredData(lastTime);
            removeDiskExpiredData(lastTime);

        }, 3, 1, TimeUnit.HOURS);

        // Keeps the heartbeat entry fresh on its own schedule, independent of the CPU task.
        Executors.newScheduledThreadPool(1).scheduleAtFixedRate(() -> {
            clearHistoryData(agentId);
        }, 1, 5, TimeUnit.MINUTES);

    }

    /**
     * Stores one CPU and memory row stamped with the local clock; the percentages are kept as
     * strings.
     */
    private void insertCpuMemoryMonitorData(String cpuLoadRateStr, long totalPhysicalMemorySize, long usedPhysicalMemorySize, String useMemoryRate, String agentId) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("获取数据库连接失败");
                return;
            }

            String now = DATE_TIME_FORMATTER.format(LocalDateTime.now());
            String sql = "insert into platform_machine_monitor (max_memory, use_memory, memory_payload, create_time, cpu_payload,agent_id) values (?, ?, ?, ?, ? , ?)";
            ps = conn.prepareStatement(sql);
            ps.setLong(1, totalPhysicalMemorySize);
            ps.setLong(2, usedPhysicalMemorySize);
            ps.setString(3, useMemoryRate);
            ps.setString(4, now);
            // Some locales make top print a decimal comma, so "1,5" is stored as "1.5".
            ps.setString(5, cpuLoadRateStr.replaceAll(",", "."));
            ps.setString(6, agentId);
            int rows = ps.executeUpdate();
            if (rows < 0) {
                logger.error("插入CPU和内存使用率失败");
            }
        } catch (Exception e) {
            logger.error("插入CPU和内存使用率失败:" + e.getMessage(), e);
        } finally {
            closeJdbcConnection(conn, ps);
        }
    }

    /**
     * The disk column holds the mount text exactly as configured in WORK_DISK.
     */
    private void insertDiskMonitorData(long totalSpace, long freeSpace, long usedSpace, String useDiskRate, String disk, String agentId) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("获取数据库连接失败");
                return;
            }

            String now = DATE_TIME_FORMATTER.format(LocalDateTime.now());
            String sql = "insert into platform_disk_monitor (total_space, use_space, free_space, create_time, disk_payload,agent_id,disk) values (?, ?, ?, ?, ?,?,?)";
            ps = conn.prepareStatement(sql);
            ps.setLong(1, totalSpace);
            ps.setLong(2, usedSpace);
            ps.setLong(3, freeSpace);
            ps.setString(4, now);
            ps.setString(5, useDiskRate);
            ps.setString(6, agentId);
            ps.setString(7, disk);
            int rows = ps.executeUpdate();
            if (rows < 0) {
                logger.error("插入磁盘使用率失败");
            }
        } catch (Exception e) {
            logger.error("插入磁盘使用率失败:" + e.getMessage(), e);
        } finally {
            closeJdbcConnection(conn, ps);
        }
    }

    /**
     * Deletes disk rows older than the cutoff and logs how many rows were removed.
     */
    private void removeDiskExpiredData(String lastTime) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("获取数据库连接失败");
                return;
            }

            // 使用SQL的STR_TO_DATE函数确保时间格式一致
            String sql = "delete from platform_disk_monitor where create_time < STR_TO_DATE(?, '%Y-%m-%d %H:%i:%s')";
            ps = conn.prepareStatement(sql);
            ps.setString(1, lastTime);
            int rows = ps.executeUpdate();
            logger.info("移除磁盘使用率历史{}条", rows);
        } catch (Exception e) {
            logger.error("移除磁盘使用率历史失败:" + e.getMessage(), e);
        } finally {
            closeJdbcConnection(conn, ps);
        }
    }

    /**
     * Same purge as removeDiskExpiredData, applied to the CPU and memory table.
     */
    private void removeCpuAndMemoryExpiredData(String lastTime) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("获取数据库连接失败");
                return;
            }

            // 使用SQL的STR_TO_DATE函数确保时间格式一致
            String sql = "delete from platform_machine_monitor where create_time < STR_TO_DATE(?, '%Y-%m-%d %H:%i:%s')";
            ps = conn.prepareStatement(sql);
            ps.setString(1, lastTime);
            int rows = ps.executeUpdate();
            logger.info("移除CPU和内存使用率历史{}条", rows);
        } catch (Exception e) {
            logger.error("移除CPU和内存使用率历史失败:" + e.getMessage(), e);
        } finally {
            closeJdbcConnection(conn, ps);
        }
    }

    /**
     * Either argument may be null; any close error is only logged.
     */
    private void closeJdbcConnection(Connection conn, PreparedStatement ps) {
        try {
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            logger.error("关闭JDBC连接失败:" + e.getMessage(), e);
        }
    }

    /**
     * Walks the whole agentId hash and deletes entries whose stored time is at least 86,400
     * seconds old, then writes this host's entry with the current time. LocalDateTime.toString
     * output is what LocalDateTime.parse reads back. Example: an entry stored 25 hours ago gives
     * 90,000 seconds and is removed.
     */
    public void clearHistoryData(String agentId) {
        if (StringUtils.isNotBlank(agentId)) {
            String key = "agentId";
            Map<String, String> map = JedisUtil.hgetAll(key);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String time = entry.getValue();
                LocalDateTime localDateTime = LocalDateTime.parse(time);
                LocalDateTime now = LocalDateTime.now();
                Duration duration = Duration.between(localDateTime, now);
                long seconds = duration.getSeconds();
                if (seconds >= 24 * 60 * 60) {
                    JedisUtil.hdel(key, entry.getKey());
                }
            }
            String ip = GetInternalIP.getLocalHostLANAddress();
            // The hash field is the agent id joined to the LAN address with an underscore.
            String host = agentId + "_" + ip;
            JedisUtil.hset(key, host, LocalDateTime.now().toString());
        } else {
            logger.warn("agentId is null, please check config");
        }
    }

}
