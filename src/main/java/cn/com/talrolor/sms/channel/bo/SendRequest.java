/*
 * Holds one SMS send request: sender and receiver numbers, the text (as a String or as raw bytes),
 * routing, billing and retry fields. It is a plain Serializable holder with no checks. The two
 * full constructors differ only in how the content is stored, and every other value is read and
 * written through getters and setters.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;

public class SendRequest implements Serializable{

	
	/**
	 * A fixed version id keeps serialized instances readable after compatible field changes;
	 * changing it makes objects serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 2282851745621062057L;
	private String spId = "";                  //web端登录名
	private String taskId = "";                //任务ID
	private String callMdn = "";               //主叫号码(即发送方手机号或子账号:上网卡账号或某端口)发送单聊时主叫号码:主叫（长途或短号）群发时主叫号码:主叫（或群组号长途或短号）
	private String mdn = "";                   //被叫号码(当前最大长度支持200个)单聊模式下被叫号码：被叫（直接长途号码）群发模式下被叫号码：内部群组号单聊模式携带多组号码格式：connectId|mobile,connectId|mobile;
	private String content = "";             //发送内容(原内容)
	/**
	 * Stays null when the String constructor is used, while the byte[] constructor leaves content
	 * at its empty-string default, so only one of the two holds the text.
	 */
	private byte[] contentByte=null;
	/**
	 * Defaults to 1 when the no-arg constructor is used.
	 */
	private int size = 1;                     //短信条数
	/**
	 * Has no initializer, so it is 0 until a constructor or setNum sets it.
	 */
	private int num; //短信条数每次浮动的条数
	private long sendTime = 0;              //发送时间
	/**
	 * Starts at 0; nothing in this class increments it, so callers change it only through
	 * setReNum.
	 */
	private int reNum = 0;                   //请求次数
	private String channelId = "";             //渠道id
    private String sequenceId = "";          //平台序列号（报文标识唯一性）    
    private String source = "";              //消息来源(含：sdk/transit/ftp/db)
	private String sign  = "";             //签名或者备注信息
	/**
	 * These fields have no initializer, so unlike the fields above they are null until set; the
	 * full constructors assign all of them except result and msgId.
	 */
	private String sn;
	private String msgFmt;
	private String result;
	private String msgId; 
	private String again_send;
	private String userId;
	private String price; 
	private String gid;
	private String fcid;
	private String extend;
	
	

	/**
	 * Leaves every field at its initializer: empty strings for the first group, size 1, 0 for num,
	 * sendTime and reNum, and null for the rest.
	 */
	public SendRequest() {

	}
	
	/**
	 * Stores the text content and leaves contentByte null; sendTime, reNum, sequenceId, result and
	 * msgId keep their defaults. Arguments are stored unchecked, so passing null replaces an
	 * empty-string default with null.
	 */
	public SendRequest(String spId, String mdn, String content,String taskId,String callMdn,String channelId, String source,int size,int num,String sn,String msgFmt,String again_send,String sign,String userId,String price,String gid,String fcid,String extend) {
		this.spId = spId;
		this.mdn = mdn;
		this.content = content;
		this.taskId = taskId;
		this.callMdn = callMdn;
		this.channelId = channelId;
		this.source = source;
		this.size = size;
		this.num = num;
		this.sn = sn;
		this.msgFmt = msgFmt;
		this.again_send = again_send;
		this.sign = sign;
		this.userId = userId;
		this.price = price;
		this.gid = gid;
		this.fcid = fcid;
		this.extend = extend;
	}
	
	/**
	 * Same as the String constructor but keeps the content as a private copy of the bytes.
	 */
	public SendRequest(String spId, String mdn, byte[] content,String taskId,String callMdn,String channelId, String source,int size,int num,String sn,String msgFmt,String again_send,String sign,String userId,String price,String gid,String fcid,String extend) {
		this.spId = spId;
		this.mdn = mdn;
		// The copy means later changes to the caller's buffer do not alter this request; a null
		// content throws NullPointerException at content.length.
		this.contentByte=new byte[content.length];
		System.arraycopy(content,0,this.contentByte,0, content.length); 
		this.taskId = taskId;
		this.callMdn = callMdn;
		this.channelId = channelId;
		this.source = source;
		this.size = size;
		this.num = num;
		this.sn = sn;
		this.msgFmt = msgFmt;
		this.again_send = again_send;
		this.sign = sign;
		this.userId = userId;
		this.price = price;
		this.gid = gid;
		this.fcid = fcid;
		this.extend = extend;
	}
	
	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public byte[] getContentByte() {
		return contentByte;
	}

	/**
	 * Unlike the constructor, this stores the given array itself, so the caller and this request
	 * share it; the getter likewise returns the internal array.
	 */
	public void setContentByte(byte[] contentByte) {
		this.contentByte = contentByte;
	}

	public String getCallMdn() {
		return callMdn;
	}

	public void setCallMdn(String callMdn) {
		this.callMdn = callMdn;
	}

	public String getMdn() {
		return mdn;
	}

	public void setMdn(String mdn) {
		this.mdn = mdn;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSpId() {
		return spId;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public String getSn() {
		return sn;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getMsgFmt() {
		return msgFmt;
	}

	public void setMsgFmt(String msgFmt) {
		this.msgFmt = msgFmt;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public int getReNum() {
		return reNum;
	}

	public void setReNum(int reNum) {
		this.reNum = reNum;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getAgain_send() {
		return again_send;
	}

	public void setAgain_send(String again_send) {
		this.again_send = again_send;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getFcid() {
		return fcid;
	}

	public void setFcid(String fcid) {
		this.fcid = fcid;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}
	

}
