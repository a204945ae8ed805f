/*
 * Holds one bound field's description: a key, a type code, a length and a default value. The type
 * code is both one of the TYPE_ constants and the index into TYPE_NAMES, which toString uses to
 * print the type's name.
 */
package cn.com.talrolor.channel.fail.parser;

public class BindDefine {

	public static final int TYPE_INTEGER = 0;
	public static final int TYPE_STRING = 1;
	public static final int TYPE_TIMESTAMP = 2;
	public static final int TYPE_PHONE_NUMBER = 3;
	public static final int TYPE_IP_ADDRESS = 4;
	public static final int TYPE_LONG = 5;
	/**
	 * Order must match the TYPE_ codes: TYPE_LONG is 5, so "Long" must stay at index 5.
	 */
	public static final String[] TYPE_NAMES = { "Integer", "String", "Timestamp", "PhoneNumber", "ipAddress" ,"Long"};

	/**
	 * Entry i holds 10^i cast to int. Java narrows a double above Integer.MAX_VALUE to
	 * Integer.MAX_VALUE, so every entry from index 10 on equals Integer.MAX_VALUE.
	 */
	public final static int[] INTEGER_LIMITS = new int[38];
	static {
		for (int i = 0; i < INTEGER_LIMITS.length; ++i) {
			INTEGER_LIMITS[i] = (int) Math.pow(10, i);
		}
	}
	private String key;
	private int type;
	private int length;
	private String defaultValue;

	public BindDefine() {
	}

	/**
	 * Leaves the default value as an empty string.
	 */
	public BindDefine(String key, int sqlType, int length) {
		this(key, sqlType, length, "");
	}

	public BindDefine(String key, int type, int length, String defaultValue) {
		this.key = key;
		this.type = type;
		this.length = length;
		this.defaultValue = defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("BindDefine { ");
		buf.append("key = ").append(key);
		// A type outside 0..5 throws ArrayIndexOutOfBoundsException here.
		buf.append(", type = ").append(TYPE_NAMES[type]);

		buf.append('(').append(length).append(')');
		buf.append(" }");
		return buf.toString();
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getKey() {
		return key;
	}

	public int getLength() {
		return length;
	}

	public int getType() {
		return type;
	}

}
