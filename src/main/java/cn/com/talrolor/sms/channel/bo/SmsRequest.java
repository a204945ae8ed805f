/*
 * Carries one SMS send request through the platform as a mutable, serializable bean. External
 * callers fill the base fields: credentials, content, comma-separated mobiles, client IP and
 * sub-port. The platform fills the internal fields such as smsId, the price map and the blacklist
 * flag later in processing. Accessors store and return values without checks, and toString renders
 * a one-line log view with the password masked.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;
import java.util.Map;

/**
 * 处理短信的请求实体
 */
public class SmsRequest implements Serializable {

    /**
     * A fixed serialVersionUID keeps previously serialized requests readable after fields are
     * added; changing it makes those older serialized forms fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 8376227320927426646L;
    //---------------以下是基础参数---------------
    /**平台ID*/
    private String spId;

    /**登陆用户*/
    private String loginName;

    /**登陆密码*/
    private String password;

    /**web端发送内容*/
    private String content;

    /**手机号，多号码英文逗号分隔*/
    private String mobiles;

    /**客户端IP*/
    private String ip;

    /**子端口*/
    private String subPort;

    // -----------------以下是平台内部就绪后才会有的参数，对外接口是没有该产生参数的。
    
    /**平台内入队列的索引id可用于关联同一条短信的返回状态更新*/
    private String smsId;

    /**保留字段：可用于填写当次发送 的 流水唯一标识*/
    private String reserve;

    /**自定义参数：区分到底是短信还是彩信,值为0（彩信）或者1（短信）*/
    private String sn;

    /**自定义参数：消息类型值为：0（长信息）或者1（短信）*/
    private String msgFmt;

    /**唯一标识值*/
    private String token;

    /**用于标识多发单发*/
    private String d;

    /**用于标识群发单发*/
    private String d1;

    /**标识是长信息还是短信，值为0（长信息）或者1（短信）*/
    private String leftover;

    /**标识收费及非收费，值为0（收费）或者1（非收费）*/
    private String feeFlag;

    /**开发者自定义参数*/
    private String inter;

    /**开始时间*/
    private long beginTme;

    /**结束时间*/
    private long endTime;

    /**日期区间标识：0 日间、1 晚间、2 全天*/
    private int sendTimeFlag;

    /**标注此次请求是同步还是异步调用，异步则为0 */
    private String isHttp;

    /**价格表〈协议与id对应的价格〉，如价格表存在，则消息共享价格表 */
    private Map<String, String> price_map;

    /**黑名单标记字段，经黑名单校验后，黑名单则为1*/
    private String isBlack;

    /**主题类型，如果是订阅模式，则存值，发布模式不存值 */
    private String topicType;

    /**请求域名信息 */
    private String domain;

    /**是否携带“icsmobile#”参数：若-1-未知;1-携带;0-不携带*/
    private Integer isAimMsg;

    /**模板信息：0-虽增加templateId;1-无*/
    private String templateId;

    /**0-标识如果通道不支持的,就原样发出，1-标识如果通道不支直接，就过滤没*/
    private String unSupport;

    /**存放变量参数*/
    private String vars;

    /**URL类型：0-走下发指定URL，1-走通道配置URL*/
    private String urlType;

    /**ApI类型：0-国内，1-国际*/
    private String apiType;

    /**
     * The accessors below read and assign fields directly, with no validation or defaulting, so a
     * String flag such as apiType can hold any text, not only 0 or 1.
     */
    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    public String getUrlType() {
        return urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public String getVars() {
        return vars;
    }

    public void setVars(String vars) {
        this.vars = vars;
    }

    public String getUnSupport() {
        return unSupport;
    }

    public void setUnSupport(String unSupport) {
        this.unSupport = unSupport;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Returns the boxed value, which is null until set; code that unboxes it to int, for example
     * to compare with -1 for unknown, throws NullPointerException on a fresh request.
     */
    public Integer getIsAimMsg() {
        return isAimMsg;
    }

    public void setIsAimMsg(Integer isAimMsg) {
        this.isAimMsg = isAimMsg;
    }

    public String getIsBlack() {
        return isBlack;
    }

    /**
     * Holds null until something sets it, so callers checking for a blacklist hit should compare
     * with "1" rather than test for null.
     */
    public void setIsBlack(String isBlack) {
        this.isBlack = isBlack;
    }

    /**
     * beginTme and endTime are primitive longs, so an unset range reads as 0 and cannot be told
     * apart from an explicit zero.
     */
    public long getBeginTme() {
        return beginTme;
    }

    public void setBeginTme(long beginTme) {
        this.beginTme = beginTme;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Kept in plain form here; only toString hides it.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the raw list as one string, for example two numbers joined by an English comma,
     * because no splitting or trimming happens in this class.
     */
    public String getMobiles() {
        return mobiles;
    }

    public void setMobiles(String mobiles) {
        this.mobiles = mobiles;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSubPort() {
        return subPort;
    }

    public void setSubPort(String subPort) {
        this.subPort = subPort;
    }

    /**
     * Set only inside the platform, so it is null on a request built straight from the external
     * interface.
     */
    public String getSmsId() {
        return smsId;
    }

    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getMsgFmt() {
        return msgFmt;
    }

    public void setMsgFmt(String msgFmt) {
        this.msgFmt = msgFmt;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLeftover() {
        return leftover;
    }

    public void setLeftover(String leftover) {
        this.leftover = leftover;
    }

    public String getFeeFlag() {
        return feeFlag;
    }

    public void setFeeFlag(String feeFlag) {
        this.feeFlag = feeFlag;
    }

    public String getInter() {
        return inter;
    }

    public void setInter(String inter) {
        this.inter = inter;
    }

    /**
     * As a primitive int it defaults to 0, so a request that never sets it reads as the daytime
     * value.
     */
    public int getSendTimeFlag() {
        return sendTimeFlag;
    }

    public void setSendTimeFlag(int sendTimeFlag) {
        this.sendTimeFlag = sendTimeFlag;
    }

    /**
     * Compared as text, so the asynchronous case is the string "0", not a number.
     */
    public String getIsHttp() {
        return isHttp;
    }

    public void setIsHttp(String isHttp) {
        this.isHttp = isHttp;
    }

    /**
     * Returns the stored map itself rather than a copy, so changes made through it are seen by
     * every holder of this request.
     */
    public Map<String, String> getPrice_map() {
        return price_map;
    }

    /**
     * Keeps the caller's reference; for Java serialization of this request to succeed, the
     * concrete map class and its entries must also be serializable.
     */
    public void setPrice_map(Map<String, String> price_map) {
        this.price_map = price_map;
    }

    public String getTopicType() {
        return topicType;
    }

    public void setTopicType(String topicType) {
        this.topicType = topicType;
    }

    @Override
    public String toString() {
        // Builds a single-line log form in the fixed order below; only the appended fields appear,
        // so topicType, domain, vars, apiType and the like are absent unless added here.
        StringBuilder sb = new StringBuilder();
        sb.append("SmsRequest{");
        // String values are wrapped in single quotes, and a null prints as the text null inside
        // them, for example spId='null'.
        sb.append("spId='").append(spId).append('\'');
        sb.append(", loginName='").append(loginName).append('\'');
        // A set password always prints as six asterisks whatever its length; an unset one appends
        // the text null, giving password='null', so logs show only whether one was present.
        sb.append(", password='").append(password == null ? null : "******").append('\'');
        sb.append(", content='").append(content).append('\'');
        sb.append(", mobiles='").append(mobiles).append('\'');
        sb.append(", ip='").append(ip).append('\'');
        sb.append(", subPort='").append(subPort).append('\'');
        sb.append(", smsId='").append(smsId).append('\'');
        sb.append(", reserve='").append(reserve).append('\'');
        // Numeric fields are appended without quotes, so unset ones show as 0.
        sb.append(", sendTimeFlag=").append(sendTimeFlag);
        sb.append(", beginTme=").append(beginTme);
        sb.append(", endTime=").append(endTime);
        sb.append(", sn='").append(sn).append('\'');
        sb.append(", msgFmt='").append(msgFmt).append('\'');
        sb.append(", token='").append(token).append('\'');
        // d and d1 are private with no accessor, so these lines are the only reads of them.
        sb.append(", d='").append(d).append('\'');
        sb.append(", d1='").append(d1).append('\'');
        sb.append(", leftover='").append(leftover).append('\'');
        sb.append(", feeFlag='").append(feeFlag).append('\'');
        sb.append(", inter='").append(inter).append('\'');
        sb.append(", isHttp='").append(isHttp).append('\'');
        // Uses the map's own toString, for example {k=v}, or prints null when no price table is
        // set.
        sb.append(", price_map=").append(price_map);
        sb.append(", isBlack='").append(isBlack).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
