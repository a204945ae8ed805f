/*
 * Runs as a long-lived thread that repeats one pass and then sleeps 60 seconds. Each pass
 * reconciles log lines from two directories under fail_path. Keys of the form TASKID_MDN_NUM from
 * report_norpt files are first gathered into a ConcurrentHashMap. Batches of worker threads then
 * read the submit_norpt files: a worker removes each key it finds, and for a key it doesn't find
 * it enriches the line and hands it to SmsSubmitNoReportDAO. Keys still left go to
 * DeleteSubmitThread instances, which delete a matching SMS_SUBMIT_NOREPORT row or write the key
 * out through one of two FileIntervalWriter objects. Each source file has a .pro progress file, so
 * a file that fails partway resumes after the lines already handled.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.ListSubTUtil;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class SubmitNoReportLogParser extends Thread
{

	private static final Logger logger = Logger.getLogger(SubmitNoReportLogParser.class);
	/**
	 * Written on every WorkFileFilter.accept call and read only within that call, as the reference
	 * time for the age checks.
	 */
	private long startTime;
	// 文件被保护状态时长，如果文件被修改的时间距离现在的时间小于该时长，那么不会处理该文件
	private int activeSeconds = 60;
	/**
	 * Appended to the source file name to name its progress file under processFile_path, so
	 * norpt_submit_x.txt is tracked by norpt_submit_x.txt.pro.
	 */
	private static final String SUFFIX_PROCESS_FILE = ".pro";
	private static String processFile_path = SystemMessage.getString("processFile_path");
	/**
	 * Matches tab-separated key=value pairs: a key may contain neither '=' nor a tab, and a value
	 * may contain '=' but not a tab.
	 */
	private static String parsePattern = "([^=\t]+)=([^\t]*)";
	private static Pattern pattern = Pattern.compile(parsePattern);
	/**
	 * Root holding the report_norpt and submit_norpt subdirectories scanned on each pass.
	 */
	private static String fail_path = SystemMessage.getString("fail_path", "/data/flume/fail");
	/**
	 * Formats cutoff days as yyyyMMdd so they compare numerically with the dates built from a
	 * taskId prefix.
	 */
	private static FastDateFormat fst = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * With both defaults this equals fail_path/report_norpt, so records sent to writer land in the
	 * directory that step one reads on the next pass.
	 */
	private static String arrive_fail_path = SystemMessage.getString("arrive_fail_noreport_path", "/data/flume/fail/report_norpt");
	/**
	 * Non-static inner DeleteSubmitThread instances all use this one object; it receives keys
	 * still recent enough to retry.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(arrive_fail_path, "norpt_report_", ".txt", "yyyyMMddHHmm");
	// 手机号运营商省份分析
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	// 线程
	public static int thread_size = SystemMessage.getInteger("thread_size", 20);
	public static String arrive_noreport_path = SystemMessage.getString("arrive_noreport_path");
	/**
	 * Receives keys whose task date is not after the cutoff, taking them out of the retry cycle.
	 */
	private FileIntervalWriter history_writer = new FileIntervalWriter(arrive_noreport_path, "arrive_fail_noreport_", ".txt", "yyyyMMddHHmm");

	/**
	 * Accepts any directory. A file is accepted only if it was last modified more than
	 * activeSeconds ago but less than three days ago, and its name has one of the two prefixes.
	 * For example, a norpt_submit_ file modified 30 seconds ago waits for a later pass, while one
	 * modified 2 minutes ago is taken.
	 */
	class WorkFileFilter implements FileFilter
	{
		// 检查文件是否被占用
		// 判断依据：当日志文件一段时间之内不再发生变化时，认为其内容已经写完、不再被修改。
		@Override
		public boolean accept(File path)
		{
			if (path.isDirectory())
			{
				return true;
			}
			String filename = path.getName();
			startTime = System.currentTimeMillis();
			if ((startTime - path.lastModified()) <= activeSeconds * 1000)
			{
				return false;
			}
			// 只处理近3天的数据
			if (((startTime - path.lastModified()) / 1000) >= 3 * 24 * 60 * 60)
			{
				return false;
			}
			// 不是该类型的文件
			if (!(filename.startsWith("norpt_submit_") || filename.startsWith("norpt_report_")))
			{
				return false;
			}

			return true;
		}

	}

	/**
	 * Exceptions from a pass are logged, and an interrupt during the sleep is only printed, so
	 * neither one ends the loop.
	 */
	@Override
	public void run()
	{
		for (;;)
		{
			try
			{
				processFiles();
			} catch (Exception e)
			{
				logger.error(e.getMessage(), e);
			}

			try
			{
				Thread.sleep(60000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	// 处理所有文件
	private void processFiles()
	{
		// The order of the three steps matters. The map must hold every report key before any
		// submit worker looks one up. Leftover keys mean something only after every worker has
		// finished.
		logger.info("start to processFiles ");
		// 多个工作线程共享该集合
		Map<String, String> map = new ConcurrentHashMap<String, String>();
		String type = "report_norpt";
		File dir = new File(fail_path + "/" + type);
		// A missing directory is created so that the listing below sees an empty directory when
		// mkdir succeeds.
		if (!dir.exists())
		{
			logger.info("no report_norpt files");
			dir.mkdir();
		}

		// Reports are listed once per pass; files arriving later are left for the next pass.
		File[] report_files = dir.listFiles(new WorkFileFilter());

		// 第一步：先将已下行的相关no_report保存下来
		for (int i = 0; i < report_files.length; i++)
		{
			File file = report_files[i];
			if (file.isFile())
			{
				// Write mode only adds keys; the file and its progress file are deleted once fully
				// read.
				processFile(file, "write", map);
			}
		}

		// Number of distinct report keys; its drop after step two is the number of keys matched by
		// submit lines.
		int befor_size = map.size();

		logger.info("report_norpt befor size:" + befor_size);

		type = "submit_norpt";
		dir = new File(fail_path + "/" + type);
		if (!dir.exists())
		{
			logger.info("no submit_norpt files");
			dir.mkdir();
		}
		File[] submit_files = dir.listFiles(new WorkFileFilter());
		try
		{
			List<File> done = new ArrayList<File>();// 本轮已处理过的文件，处理失败的留到下一轮
			// Batches repeat until a fresh listing, minus files already tried this pass, comes
			// back empty. For example, 45 files with thread_size 20 run as batches of 20, 20 and
			// 5, and files that arrive meanwhile are picked up by the relisting.
			while (submit_files != null && submit_files.length > 0)
			{
				int worker_size = thread_size;
				if ((submit_files != null && submit_files.length < thread_size))
				{
					worker_size = submit_files.length;
				}
				// One count per worker; each worker counts down in finally, so await returns even
				// when a file fails.
				CountDownLatch cdl = new CountDownLatch(worker_size);
				// 第二步：没有noreport 下行的任务进行匹配，并记录下来结果类型均为no_report的处理
				for (int i = 0; i < worker_size; i++)
				{

					File file = submit_files[i];
					// Recorded before the worker starts so the relisting skips this file even if
					// its worker leaves it in place.
					done.add(file);
					FlexibleWorker work = new FlexibleWorker(map, file, cdl);
					work.start();
					logger.error("process submit_norpt file:" + file.getName());
				}
				// 主线程等待任务完成
				cdl.await();
				// 重新读取目录，看看是否还存在需要处理的文件
				submit_files = dir.listFiles(path -> !done.contains(path) && new WorkFileFilter().accept(path));
				logger.error("process submit_norpt files len:" + submit_files.length);
			}
		} catch (Exception e)
		{
			logger.error("PoolWorker arrive_timeout error:" + e.getMessage(), e);
		}

		int after_size = map.size();
		logger.info("report_norpt after size:" + after_size + ",match size:" + (befor_size - after_size));

		// Keys still in the map came from report lines that no submit line matched in this pass.
		if (map.size() > 0)
		{
			Iterator<String> it = map.keySet().iterator();
			List<String> mapTolist = new ArrayList<String>();
			while (it.hasNext())
			{
				String key = it.next();
				mapTolist.add(key);
			}

			// Each sublist is one batch with a thread per key, and the next batch starts only
			// after this batch's latch reaches zero.
			List<List<String>> allMapTolist = ListSubTUtil.subList(mapTolist, thread_size);
			for (int m = 0; m < allMapTolist.size(); m++)
			{
				List<String> sublist = allMapTolist.get(m);
				CountDownLatch cdl = new CountDownLatch(sublist.size());
				for (int j = 0; j < sublist.size(); j++)
				{
					String key = sublist.get(j);
					DeleteSubmitThread deleteSubmitThread = new DeleteSubmitThread(key, cdl);
					deleteSubmitThread.start();
				}
				try
				{
					cdl.await();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Deletes every report file still present, whether or not processFile finished reading it.
		for (int i = 0; i < report_files.length; i++)
		{
			File file = report_files[i];
			if (file.exists() && file.isFile())
			{
				FileUtils.deleteQuietly(file);
			}
		}

		// submit_files holds the last listing taken; when the batch loop ends because that listing
		// is empty, this loop does nothing.
		for (int i = 0; i < submit_files.length; i++)
		{
			File file = submit_files[i];
			if (file.exists() && file.isFile())
			{
				FileUtils.deleteQuietly(file);
			}
		}

		logger.info("stop to processFiles ");
	}

	/**
	 * In "write" mode each TASKID_MDN_NUM key is added to map. In "read" mode a found key is
	 * removed, and any other key has its record enriched and stored through the DAO. Lines lacking
	 * TASKID, MDN or NUM change nothing. After a full read, both the file and its progress file
	 * are deleted; on an exception the stack trace is printed and this method leaves both in
	 * place.
	 */
	private void processFile(File file, String mode, Map<String, String> map)
	{
		BufferedReader reader = null;
		// Shadows the FileIntervalWriter field; here it only appends to the progress file.
		BufferedWriter writer = null;
		try
		{
			// An empty file is deleted without creating a progress file.
			if (0L == file.length())
			{
				logger.info("skip empty file(" + file.getAbsolutePath() + ")");
				try
				{
					file.delete();
				} catch (Exception e)
				{
					logger.warn("Failed to delete " + file.getAbsolutePath(), e);
				}
				return;
			}
			logger.info("processing " + file.getAbsolutePath());

			File processFile_dir = new File(processFile_path);
			if (!processFile_dir.exists())
			{
				processFile_dir.mkdirs();
			}

			SmsSubmitNoReportDAO dao = new SmsSubmitNoReportDAO();

			String line = null;

			String processFileName = processFile_path + File.separator + file.getName() + SUFFIX_PROCESS_FILE;
			// The progress file's length equals the number of lines already handled, because one
			// character is appended per line.
			long beginPos = loadProcessFile(processFileName);
			int processedLines = 0;

			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			// Opened in append mode so marks from an interrupted run are kept and the count keeps
			// growing.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));

			while ((line = reader.readLine()) != null)
			{
				processedLines++;
				if (processedLines <= beginPos)
				{
					// 跳过已处理过的记录
					continue;
				}
				if (line != null && !"".equals(line))
				{
					// Keys from tab-separated lines are uppercased, but JSON lines keep their own
					// key case, so the lookups below find only uppercase JSON keys.
					Map record = parse(line);
					String taskid = (String) record.get("TASKID");
					String mdn = (String) record.get("MDN");
					String num = (String) record.get("NUM");
					String cmppCall = (String) record.get("CMPPCALL");
					// CMPPCALL may carry JSON with an OTYPE; the literal text null counts as
					// absent, and a parse failure is logged without dropping the record.
					if (StringUtils.isNotBlank(cmppCall) && !"null".equals(cmppCall))
					{
						try
						{
							JSONObject json = JSONObject.parseObject(cmppCall);
							String otype = json.getString("OTYPE");
							if (StringUtils.isNotBlank(otype))
							{
								record.put("OTYPE", otype);
							}
						} catch (Exception e)
						{
							logger.error("cmppCall json解析异常", e);
						}
					}
					if (taskid != null && mdn != null && num != null)
					{
						// Same key format that DeleteSubmitThread later splits on underscores.
						String key = taskid + "_" + mdn + "_" + num;
						if ("write".equals(mode))
						{
							map.put(key, "");
						} else if ("read".equals(mode))
						{
							// A found key is dropped without storing anything for this line.
							if (map.containsKey(key))
							{
								map.remove(key);
							} else
							{
								// 短信内容
								String content = (String) record.get("CONTENT");
								// 签名
								String sign = "【未知签名】";
								// SIGN is derived from CONTENT only when content is present and no
								// SIGN was supplied.
								if (content != null && !record.containsKey("SIGN"))
								{
									sign = ReplaceSignUtil.getContainsSign(content);
									record.put("SIGN", sign);
								}
								// 扩展出判断为 非法或低效的
								if (!record.containsKey("OTYPE"))
								{
									// Computed from the number only when neither the line nor
									// CMPPCALL supplied OTYPE.
									int otype = mdnRegexUtil.isValid(mdn);
									record.put("OTYPE", String.valueOf(otype));
								}
								// 扩展出判断为 省份名称
								if (!record.containsKey("PROVINCE"))
								{
									// The first seven characters of the number select the
									// province; numbers of seven characters or fewer get no
									// PROVINCE.
									if (mdn != null && mdn.length() > 7)
									{
										String province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
										record.put("PROVINCE", province);
									}
								}
								// RESULT defaults to 0 when it is missing or holds the literal
								// text null.
								if (!record.containsKey("RESULT"))
								{
									record.put("RESULT", "0");
								} else if (record.containsKey("RESULT") && "null".equals(record.get("RESULT")))
								{
									record.put("RESULT", "0");
								}
								// A MESSAGEID of literal null is replaced by SEQUENCENO, which is
								// null if absent.
								if (record.containsKey("MESSAGEID") && "null".equals(record.get("MESSAGEID")))
								{
									record.put("MESSAGEID", record.get("SEQUENCENO"));
								}
								// A failed insert is logged with its record, and the line is still
								// marked as processed, so it is not retried.
								try
								{
									dao.process(record);
									logger.info("insert mdn:" + mdn + ",taskid:" + taskid + ",num:" + num + ",sms_submit_noreport");
								} catch (Exception e)
								{
									logger.error(record);
									logger.error(e.getMessage(), e);
								}
							}
						}
					}
				}
				// Reached for every line past beginPos, blank ones included; flushing each time
				// keeps the count accurate if the process stops mid-file.
				writer.write(1);
				writer.flush();
			}

			if (writer != null)
			{
				writer.close();
			}

			// Reached only when the whole file was read without an exception.
			File processFile = new File(processFileName);
			FileUtils.deleteQuietly(processFile);
			FileUtils.deleteQuietly(file);

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (reader != null)
					reader.close();
				if (writer != null)
					writer.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	// 处理单个文件
	private class FlexibleWorker extends Thread
	{
		private File file = null;
		private CountDownLatch cdl;
		private Map<String, String> map;

		/**
		 * Each worker reads one submit file in read mode. The map is the only state it shares with
		 * other workers, since processFile creates its DAO and progress file per call.
		 */
		public FlexibleWorker(Map<String, String> map, File file, CountDownLatch cdl)
		{
			this.file = file;
			this.cdl = cdl;
			this.map = map;
		}

		// 任务
		@Override
		public void run()
		{
			try
			{
				processFile(file, "read", map);
			} catch (Exception e)
			{
				logger.info(e.getMessage(), e);
			} finally
			{
				// 任务完成计数减1
				cdl.countDown();
			}
		}
	}

	// 任务
	class DeleteSubmitThread extends Thread
	{
		private String key;
		private CountDownLatch cdl;

		public DeleteSubmitThread(String key, CountDownLatch cdl)
		{
			this.key = key;
			this.cdl = cdl;
		}

		/**
		 * Looks up a matching SMS_SUBMIT_NOREPORT row and deletes it. When no row exists, the key
		 * is written out as TASKID, MDN and NUM fields, either for retry or to history depending
		 * on the task date.
		 */
		@Override
		public void run()
		{
			try
			{
				if (key != null && key.contains("_"))
				{
					// Parts 0 to 2 of the split are used; a key with fewer parts throws here and
					// is only logged.
					String[] ss = key.split("_");
					String taskId = ss[0];
					String mdn = ss[1];
					String num = ss[2];
					if (taskId != null && mdn != null && num != null)
					{
						String sid = getNoReportSubmitFromMysql(taskId, mdn, num);
						if (sid == null)
						{
							logger.info("mdn:" + mdn + ",taskId:" + taskId + ",num:" + num + ",has no submit_noreport!");
							String id = getSubmitFromMysql(taskId, mdn, num);
							// Only taskIds longer than ten characters are written out; shorter
							// ones end with the log line above.
							if (taskId != null && taskId.length() > 10)
							{
								StringBuffer sb = new StringBuffer();
								// The first six taskId characters are read as yyMMdd and prefixed
								// with 20 to give yyyyMMdd.
								sb.append("20").append(taskId.substring(0, 6));
								// The cutoff is yesterday's date by default, or the date 30
								// minutes ago when an SMS_SUBMIT row exists. For example, with no
								// SMS_SUBMIT row a task dated today is after yesterday and is
								// retried, while one dated yesterday goes to history.
								String oldday = fst.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24));
								// 存在提交记录时，以半小时前的日期为界
								if (id != null && !"".equals(id))
								{
									oldday = fst.format(new Date(System.currentTimeMillis() - 1000 * 60 * 30));
								}
								StringBuffer buffer = new StringBuffer();
								buffer.append("TASKID=");
								buffer.append(taskId);
								buffer.append("\t");
								buffer.append("MDN=");
								buffer.append(mdn);
								buffer.append("\t");
								buffer.append("NUM=");
								buffer.append(num);
								String msg = buffer.toString();
								// Comparing yyyyMMdd values as integers orders dates correctly; a
								// non-numeric prefix throws and the key is only logged.
								if (Integer.valueOf(sb.toString()) > Integer.valueOf(oldday))
								{
									// 未过期的记录写回待处理目录
									writer.writeRecord(msg);
								} else
								{
									history_writer.writeRecord(msg);
								}
							}
						} else
						{
							// The logged count is the number of rows removed, or 0 on any error.
							int deleteCount = deleteSubmit(taskId, sid);
							logger.info("delete sid:" + sid + ",taskId:" + taskId + ",num:" + num + ",mdn:" + mdn + ",r:" + deleteCount);
						}
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				logger.warn("process line error: " + e.getMessage(), e);
			} finally
			{
				if (cdl != null)
				{
					cdl.countDown();
				}
			}
		}
	}

	/**
	 * Returns the sid of the first SMS_SUBMIT_NOREPORT row that matches all three values and was
	 * created on or after the task date. It returns null when taskid or mdn is null, when no row
	 * matches, or when the query fails; failures are logged. A taskid shorter than six characters
	 * fails at substring and also yields null.
	 */
	public String getNoReportSubmitFromMysql(String taskid, String mdn, String num)
	{
		Connection conn = null;
		PreparedStatement selectStatement = null;
		String result = null;
		try
		{
			if (taskid == null || mdn == null)
			{
				return null;
			}

			conn = DbUtil.getConnection();
			String selectSql = "select sid from SMS_SUBMIT_NOREPORT where taskid=? and mdn=? and num=? and create_time>=str_to_date(?,'%Y%m%d')";
			StringBuffer sb = new StringBuffer();
			sb.append("20").append(taskid.substring(0, 6));
			String oldday = sb.toString();
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, taskid);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, num);
			selectStatement.setString(4, oldday);
			ResultSet rs = selectStatement.executeQuery();
			if (!rs.next())
			{
				return null;
			}
			result = rs.getString("sid");
		} catch (Exception e)
		{
			logger.error(taskid + "," + mdn + "," + num + "_" + e.getMessage(), e);
		} finally
		{
			try
			{
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e1)
			{
				logger.error(e1.getMessage(), e1);
			}
		}

		return result;
	}

	/**
	 * Same lookup against SMS_SUBMIT, returning its id; here it is used only to choose the cutoff
	 * for unmatched keys.
	 */
	public String getSubmitFromMysql(String taskid, String mdn, String num)
	{
		Connection conn = null;
		PreparedStatement selectStatement = null;
		String result = null;
		try
		{
			if (taskid == null || mdn == null)
			{
				return null;
			}

			conn = DbUtil.getConnection();
			String selectSql = "select id from SMS_SUBMIT where taskid=? and mdn=? and num=? and create_time>=str_to_date(?,'%Y%m%d')";
			StringBuffer sb = new StringBuffer();
			sb.append("20").append(taskid.substring(0, 6));
			String oldday = sb.toString();
			selectStatement = conn.prepareStatement(selectSql);
			selectStatement.setString(1, taskid);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, num);
			selectStatement.setString(4, oldday);
			ResultSet rs = selectStatement.executeQuery();
			if (!rs.next())
			{
				return null;
			}
			result = rs.getString("id");
		} catch (Exception e)
		{
			logger.error(taskid + "," + mdn + "," + num + "_" + e.getMessage(), e);
		} finally
		{
			try
			{
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e1)
			{
				logger.error(e1.getMessage(), e1);
			}
		}

		return result;
	}

	// 删除记录
	public int deleteSubmit(String taskId, String sid)
	{
		// Deletes by sid, limited to rows created on or after the task date. Returns the update
		// count, or 0 when sid is not numeric or the statement fails.
		Connection conn = null;
		PreparedStatement deleteStatement = null;
		try
		{
			conn = DbUtil.getConnection();
			deleteStatement = conn.prepareStatement("delete from SMS_SUBMIT_NOREPORT where sid=? and create_time>=str_to_date(?,'%Y%m%d')");

			StringBuffer sb = new StringBuffer();
			sb.append("20").append(taskId.substring(0, 6));
			String oldday = sb.toString();
			deleteStatement.setLong(1, Long.valueOf(sid));
			deleteStatement.setString(2, oldday);

			return deleteStatement.executeUpdate();
		} catch (Exception e)
		{
			logger.error(taskId + "," + sid + "_" + e.getMessage(), e);
		} finally
		{

			try
			{
				if (deleteStatement != null)
					deleteStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e)
			{
				logger.error(e.getMessage(), e);
			}

		}
		return 0;
	}

	/**
	 * A line that is valid JSON is parsed as is; otherwise each key=value pair is collected with
	 * keys trimmed and uppercased, and a repeated key keeps its last value. Values are trimmed
	 * except CONTENT, so 'MDN= 1 \tCONTENT= hi ' gives MDN '1' and CONTENT ' hi '.
	 */
	public static JSONObject parse(String line)
	{
		JSONObject result = new JSONObject();
		if (JSON.isValid(line))
		{
			result = JSONObject.parseObject(line);
		} else
		{
			Matcher m = pattern.matcher(line);
			while (m.find())
			{
				String key = m.group(1).trim();
				String value = "";
				if ("CONTENT".equals(key.toUpperCase()))
				{
					value = m.group(2);
				} else
				{
					value = m.group(2).trim();
				}

				result.put(key.toUpperCase(), value);
			}
		}
		return result;
	}

	/**
	 * Returns how many lines were already handled, taken from the progress file's length; a
	 * missing file means starting from the first line.
	 */
	private long loadProcessFile(String processFileName)
	{
		long i = 0;
		File processFile = new File(processFileName);
		// 进度文件不存在时从头处理
		if (!processFile.exists())
		{
			return 0;
		} else
		{
			i = processFile.length();
		}
		return i;
	}

}
