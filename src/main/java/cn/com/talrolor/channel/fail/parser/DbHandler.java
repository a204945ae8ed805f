/*
 * Inserts one record map per call into a database table through a prepared statement whose SQL and
 * column bindings a subclass supplies in init(). process() opens a fresh connection and prepares
 * the insert. It binds each BindDefine, in array order, to parameter i+1 by converting the
 * record's string value by its declared type, then executes and closes everything again. The
 * connection, statement and current record are instance fields shared by these calls, so
 * concurrent process() calls on one handler would overwrite each other's state. Results are 0 for
 * inserted, 1 for a duplicate-key violation and 2 for other caught failures.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DbHandler {
    protected static Log logger = LogFactory.getLog(DbHandler.class);
    /**
     * Opened anew by each open() and closed by close(), so it lives only for the span of one
     * process() call.
     */
    private Connection conn;

    /**
     * Must be set by the subclass's init(), because open() prepares it right after init() returns.
     */
    protected String insertSql;

    private PreparedStatement insertStatement;

    /**
     * Country code passed to StringUtil.toRawNumber for every phone-number binding.
     */
    private static String countryCode = "CN";

    /**
     * Set by process() before binding so bindIpAddress can read other fields of the same record.
     */
    private Map currentRecord;

    protected String dbName;

    /**
     * Column bindings in parameter order: element i binds placeholder i+1, so the array has to
     * match the placeholders in insertSql.
     */
    protected BindDefine[] defines;

    public DbHandler() {
    }

    public void close() {
        try {
            if (this.insertStatement != null) {
                this.insertStatement.close();
            }

            if (this.conn != null) {
                this.conn.close();
            }

        } catch (Exception e) {
            logger.warn("Failed to close the insert statement.", e);
        }
    }

    /**
     * init() runs first because it provides insertSql; preparing before it would use whatever
     * insertSql held before.
     */
    public void open() throws SQLException {
        this.conn = DbUtil.getConnection();
        init();
        this.insertStatement = this.conn.prepareStatement(insertSql);
    }

    /**
     * Returns 0 when the insert ran, including after a successful retry; 1 for an integrity
     * violation whose message contains "Duplicate"; 2 for any other caught failure, including a
     * bad value from bind. If the retry inside a catch block throws, that exception leaves
     * process() after the finally block has closed the resources.
     */
    public int process(Map record) throws Exception {
        PreparedStatement ps = null;
        int ret = 0;
        try {
            open();
            this.currentRecord = record;
            bind(record);
            this.insertStatement.execute();
        } catch (MySQLIntegrityConstraintViolationException me) {
            logger.warn(me.getMessage() + ",Failed to process the record. record = " + record, me);
            if ((me.getMessage() != null) && (me.getMessage().contains("Duplicate"))) {
                return 1;
            } else {
                return 2;
            }
        } catch (SQLException e) {
            logger.warn(e.getMessage() + ",Failed to process the record. record = " + record, e);

            // On SQL state HY000 or an "Incorrect string value" message, the session charset is
            // switched to utf8mb4 on the same connection. The statement, still holding its bound
            // parameters, is then executed once more.
            if (("HY000".equalsIgnoreCase(e.getSQLState())) || (e.getMessage().contains("Incorrect string value"))) {
                logger.info("HY000:" + "####set names utf8mb4...");
                ps = this.conn.prepareStatement("set names utf8mb4");
                ps.execute();
                this.insertStatement.execute();
                ret = 0;
            } else {
                ret = 2;
            }
        } catch (Exception e) {
            logger.warn(e.getMessage() + ",Failed to process the record. record = " + record, e);
            if (e.getMessage().contains("Incorrect string value")) {
                logger.info("HY000:" + "####set names utf8mb4...");
                ps = this.conn.prepareStatement("set names utf8mb4");
                ps.execute();
                this.insertStatement.execute();
                ret = 0;
            } else {
                ret = 2;
            }
        } finally {
            // Runs whichever branch returned, so the next process() call starts again from open().
            close();
            if (ps != null) {
                ps.close();
                ps = null;
            }
        }
        return ret;
    }

    /**
     * Unknown type codes fall back to string binding.
     */
    private void bind(int paramIndex, String value, BindDefine define)
        throws SQLException, IllegalArgumentException {
        switch (define.getType()) {
            case BindDefine.TYPE_INTEGER:
                bindInteger(this.insertStatement, paramIndex, value, define);
                break;
            case BindDefine.TYPE_STRING:
                bindString(this.insertStatement, paramIndex, value, define);
                break;
            case BindDefine.TYPE_TIMESTAMP:
                bindTimeStamp(this.insertStatement, paramIndex, value, define);
                break;
            case BindDefine.TYPE_PHONE_NUMBER:
                bindPhoneNumber(this.insertStatement, paramIndex, value, define);
                break;
            case BindDefine.TYPE_IP_ADDRESS:
                bindIpAddress(this.insertStatement, paramIndex, value, define);
                break;
            default:
                bindString(this.insertStatement, paramIndex, value, define);
        }
    }

    /**
     * Stops at the first failing define, so the insert is not executed. The error is logged with
     * the zero-based index i, which is one less than the parameter number, and then rethrown.
     */
    private void bind(Map record)
        throws SQLException, IllegalArgumentException {
        int i = 0;
        while (i < this.defines.length) {
            BindDefine define = this.defines[i];
            String key = define.getKey();
            try {
                String value = (String) record.get(key);
                bind(i + 1, value, define);
                i++;
            } catch (IllegalArgumentException e) {
                logger.warn("Failed to process NO." + i + " paramter. key = " + key + ", value = " + record.get(key) +
                    ", define = " + define);
                throw e;
            } catch (SQLException e) {
                logger.warn("Failed to process NO." + i + " paramter. key = " + key + ", value = " + record.get(key) +
                    ", define = " + define);
                throw e;
            }
        }
    }

    /**
     * Null or the literal text "null" takes the define's default, and an empty result binds 0.
     * Values must be non-negative; when the define's length is positive they must also be below
     * INTEGER_LIMITS[length]. A length of 0 or less accepts any non-negative long.
     */
    private void bindInteger(PreparedStatement statement, int paramIndex, String value, BindDefine define)
        throws SQLException {
        long longValue = 0L;

        if ((null == value) || ("null".equals(value))) {
            value = define.getDefaultValue();
        }

        if ((null != value) && (0 != value.length())) {
            longValue = Long.parseLong(value);
        }

        int limit = BindDefine.INTEGER_LIMITS[define.getLength()];
        if ((longValue >= 0L) && ((define.getLength() <= 0) || (longValue < limit))) {
            statement.setLong(paramIndex, longValue);
        } else {
            throw new IllegalArgumentException("Illegal Parameter. paramIndex = " + paramIndex + ", value = " + value +
                ", define = " + define + ", limit = " + limit);
        }
    }

    /**
     * Only null or empty values take the default, so unlike bindInteger the text "null" is kept.
     * The result is then cut to the define's length in UTF-8 bytes rather than rejected.
     */
    private void bindString(PreparedStatement statement, int paramIndex, String value, BindDefine define)
        throws SQLException {
        String stringValue = "";

        if ((null == value) || ("".equals(value))) {
            value = define.getDefaultValue();
        }

        if ((null != value) && (0 != value.length())) {
            stringValue = value;
        }

        stringValue = checkStringLength(stringValue, paramIndex, define);

        statement.setString(paramIndex, stringValue);
    }

    /**
     * Accepts either yyyyMMddHHmmss or yyyy-MM-dd HH:mm:ss. An empty value, or one matching
     * neither pattern, binds timestamp 0 (the epoch) instead of failing the record.
     */
    private void bindTimeStamp(PreparedStatement statement, int paramIndex, String value, BindDefine define)
        throws SQLException {
        long timeValue = 0L;

        if (null == value) {
            value = define.getDefaultValue();
        }

        if ((null != value) && (0 != value.length())) {
            try {
                String[] parsePatterns = { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" };
                Date parsedDate = DateUtils.parseDate(value, parsePatterns);
                timeValue = parsedDate.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        statement.setTimestamp(paramIndex, new Timestamp(timeValue));
    }

    /**
     * The value is normalised through StringUtil.toRawNumber, and the original text is kept when
     * that returns null. Unlike strings, an over-long result throws IllegalArgumentException
     * rather than being trimmed.
     */
    private void bindPhoneNumber(PreparedStatement statement, int paramIndex, String value, BindDefine define)
        throws SQLException {
        String rawNumberValue = "";

        if (null == value) {
            value = define.getDefaultValue();
        }

        if ((null != value) && (0 != value.length())) {
            rawNumberValue = StringUtil.toRawNumber(countryCode, value);
            if (null == rawNumberValue) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Wrong PhoneNumber Format. phoneNumber = " + value + ", countryCode = " +
                        countryCode);
                }
                rawNumberValue = value;
            }
        }

        if (rawNumberValue.length() > define.getLength()) {
            throw new IllegalArgumentException("Illegal Parameter. paramIndex = " + paramIndex + ", value = " + value +
                ", define = " + define);
        }

        statement.setString(paramIndex, rawNumberValue);
    }

    private void bindIpAddress(PreparedStatement statement, int paramIndex, String value, BindDefine define)
        throws SQLException {
        String ipAddress = "";

        if (null == value) {
            value = define.getDefaultValue();
        }

        if ((null != value) && (0 != value.length())) {
            try {
                String incomingStatusCode = (String) this.currentRecord.get("Incoming_Status_Code");
                if (("502".equals(incomingStatusCode)) && ("Destination_Address".equals(define.getKey()))) {
                    ipAddress = "0.0.0.0";
                } else {
                    InetAddress addr = InetAddress.getByName(value);
                    ipAddress = addr.getHostAddress();
                }
            } catch (IOException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to prcess IpAddress.", e);
                }
                ipAddress = "0.0.0.0";
            }
        }

        if (ipAddress.length() > define.getLength()) {
            throw new IllegalArgumentException("Illegal Parameter. paramIndex = " + paramIndex + ", value = " + value +
                ", define = " + define);
        }

        statement.setString(paramIndex, ipAddress);
    }

    /**
     * Called by open() on every process() call, before the insert is prepared; it has to leave
     * insertSql set, and defines must be set before bind runs.
     */
    public abstract void init()
        throws SQLException;

    /**
     * Returns the value unchanged when its UTF-8 form fits in the define's length. Otherwise it
     * cuts at that byte offset. Example: "aé" is 61 C3 A9; with length 2, data[2] is A9, so len
     * drops to 1 and "a" is returned. Any exception returns the untrimmed value.
     */
    private static String checkStringLength(String stringValue, int paramIndex, BindDefine define) {
        try {
            byte[] data = stringValue.getBytes("UTF-8");
            if (data.length <= define.getLength()) {
                return stringValue;
            }
            int len = define.getLength();
            // step back over UTF-8 continuation bytes so no character is cut in half
            while (128 == (data[len] & 0xC0)) {
                len--;
            }
            String trimedValue = new String(data, 0, len, "UTF-8");
            if (logger.isDebugEnabled()) {
                logger.debug("Illegal Parameter. paramIndex = " + paramIndex + ", value = " + stringValue +
                    ", trimedValue = " + trimedValue + ", define = " + define);
            }
            return trimedValue;
        } catch (Exception e) {
            logger.warn("Failed to do utf8SubString.", e);
        }
        return stringValue;
    }
}
