/*
 * Maps one row of the host_ssl_replace_record table through MyBatis-Plus, holding a domain host
 * with its provider credentials, nameservers, certificate material, CNAME targets and server
 * lists. Most columns map by MyBatis-Plus's default camel-case to underscore naming, and explicit
 * @TableField names cover the columns that default would get wrong. The date fields carry Jackson
 * and Spring format annotations so JSON output and request binding use the yyyy-MM-dd HH:mm:ss
 * pattern. equals, hashCode and toString cover all nineteen fields through the getters, so two
 * instances compare by full content rather than by id alone.
 */
package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * The table name is fixed here rather than derived from the class name; the ApiModel text only
 * labels the type in generated API docs and has no effect on persistence.
 */
@TableName("host_ssl_replace_record")
@ApiModel(value = "域名管理表", description = "域名管理表")
public class HostSslReplaceRecord implements Serializable {

    /**
     * Fixed serialization version; changing it breaks deserialization of instances written under
     * the old value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * IdType.AUTO leaves id null on insert and lets the database's auto-increment column assign
     * it; MyBatis-Plus writes the generated key back into this field after the insert.
     */
    @TableId(type = IdType.AUTO)
    @ApiModelProperty("主键")
    private Long id;

    /**
     * On output Jackson formats the date in GMT+8 with this pattern; DateTimeFormat applies the
     * same pattern when Spring binds a form or query parameter, and it names no zone.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty("创建时间")
    private Date createTime;

    /**
     * Formatted the same way as createTime; nothing in this class sets either timestamp, so they
     * hold whatever the caller or database fills in.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty("更新时间")
    private Date updateTime;

    /**
     * Kept as a free-form string; no format or uniqueness check happens in this class.
     */
    @ApiModelProperty("域名")
    private String host;

    /**
     * The credential fields are plain strings with no validation; they take part in equals and
     * hashCode like every other field.
     */
    @ApiModelProperty("Cloudflare API密钥")
    private String cfApiKey;
    @ApiModelProperty("Cloudflare Token")
    private String cfToken;
    @ApiModelProperty("Cloudflare账户ID")
    private String cfAccountId;
    @ApiModelProperty("ZeroSSL API密钥")
    private String zerosslApi;

    /**
     * Explicit column names are needed because the default camel-case conversion only inserts
     * underscores before capital letters, so nameserver1 would otherwise map to a column
     * nameserver1 instead of nameserver_1.
     */
    @ApiModelProperty("域名服务器1")
    @TableField("nameserver_1")
    private String nameserver1;
    @ApiModelProperty("域名服务器2")
    @TableField("nameserver_2")
    private String nameserver2;
    /**
     * Default conversion would already give nameserver_check; the 0, 1, 2 states in the annotation
     * are not enforced here, so any Integer or null can be stored.
     */
    @ApiModelProperty("校验状态 0：未填写，1:已填写未校验，2：已校验")
    @TableField("nameserver_check")
    private Integer nameserverCheck;
    /**
     * Certificate, chain and full chain are separate strings; this class does not check that the
     * full chain matches the certificate plus chain.
     */
    @ApiModelProperty("SSL证书")
    private String sslCert;
    @ApiModelProperty("SSL证书链")
    private String sslChain;
    @ApiModelProperty("SSL完整证书链")
    private String sslFullchain;
    /**
     * cnameRecord and checkedCnameRecord pair a wanted value with a confirmed one, but the class
     * keeps no rule linking them; any comparison happens in calling code.
     */
    @ApiModelProperty("需要cname到的地址")
    private String cnameRecord;
    @ApiModelProperty("已校验的cname记录")
    private String checkedCnameRecord;
    /**
     * Both server lists are single strings, so whatever separator callers use must be the same on
     * write and on read.
     */
    @ApiModelProperty("需推送的服务器列表")
    private String pushServers;
    @ApiModelProperty("已推送的服务器列表")
    private String checkedPushServers;
    @ApiModelProperty("私钥")
    private String privateKey;

    /**
     * Getters hand back the stored objects without copying; a Date returned by getCreateTime is
     * the same instance, so changing it changes the record.
     */
    public Long getId() {
        return id;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public String getHost() {
        return host;
    }

    public String getCfApiKey() {
        return cfApiKey;
    }

    public String getCfToken() {
        return cfToken;
    }

    public String getCfAccountId() {
        return cfAccountId;
    }

    public String getZerosslApi() {
        return zerosslApi;
    }

    public String getNameserver1() {
        return nameserver1;
    }

    public String getNameserver2() {
        return nameserver2;
    }

    public Integer getNameserverCheck() {
        return nameserverCheck;
    }

    public String getSslCert() {
        return sslCert;
    }

    public String getSslChain() {
        return sslChain;
    }

    public String getSslFullchain() {
        return sslFullchain;
    }

    public String getCnameRecord() {
        return cnameRecord;
    }

    public String getCheckedCnameRecord() {
        return checkedCnameRecord;
    }

    public String getPushServers() {
        return pushServers;
    }

    public String getCheckedPushServers() {
        return checkedPushServers;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    /**
     * Setters return void, unlike the chaining setters of DailyDataEntity, so calls on this type
     * cannot be chained.
     */
    public void setId(final Long id) {
        this.id = id;
    }

    /**
     * The setter carries the same format as the field, so JSON deserialization through it reads
     * the pattern in GMT+8.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    public void setUpdateTime(final Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setCfApiKey(final String cfApiKey) {
        this.cfApiKey = cfApiKey;
    }

    public void setCfToken(final String cfToken) {
        this.cfToken = cfToken;
    }

    public void setCfAccountId(final String cfAccountId) {
        this.cfAccountId = cfAccountId;
    }

    public void setZerosslApi(final String zerosslApi) {
        this.zerosslApi = zerosslApi;
    }

    public void setNameserver1(final String nameserver1) {
        this.nameserver1 = nameserver1;
    }

    public void setNameserver2(final String nameserver2) {
        this.nameserver2 = nameserver2;
    }

    public void setNameserverCheck(final Integer nameserverCheck) {
        this.nameserverCheck = nameserverCheck;
    }

    public void setSslCert(final String sslCert) {
        this.sslCert = sslCert;
    }

    public void setSslChain(final String sslChain) {
        this.sslChain = sslChain;
    }

    public void setSslFullchain(final String sslFullchain) {
        this.sslFullchain = sslFullchain;
    }

    public void setCnameRecord(final String cnameRecord) {
        this.cnameRecord = cnameRecord;
    }

    public void setCheckedCnameRecord(final String checkedCnameRecord) {
        this.checkedCnameRecord = checkedCnameRecord;
    }

    public void setPushServers(final String pushServers) {
        this.pushServers = pushServers;
    }

    public void setCheckedPushServers(final String checkedPushServers) {
        this.checkedPushServers = checkedPushServers;
    }

    public void setPrivateKey(final String privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Compares all nineteen fields, so two objects loaded for the same row differ if any column
     * differs; the comparison order only affects how early a mismatch returns.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof HostSslReplaceRecord)) return false;
        final HostSslReplaceRecord other = (HostSslReplaceRecord) o;
        // Asking other whether it accepts this keeps equals symmetric if a subclass overrides
        // canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Long.equals compares values, so two ids of 5L are equal even when they are distinct
        // boxed objects.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$nameserverCheck = this.getNameserverCheck();
        final Object other$nameserverCheck = other.getNameserverCheck();
        if (this$nameserverCheck == null ? other$nameserverCheck != null : !this$nameserverCheck.equals(other$nameserverCheck))
            return false;
        final Object this$createTime = this.getCreateTime();
        final Object other$createTime = other.getCreateTime();
        // Date.equals compares millisecond timestamps, so two dates that print the same to the
        // second can still differ by milliseconds.
        if (this$createTime == null ? other$createTime != null : !this$createTime.equals(other$createTime))
            return false;
        final Object this$updateTime = this.getUpdateTime();
        final Object other$updateTime = other.getUpdateTime();
        if (this$updateTime == null ? other$updateTime != null : !this$updateTime.equals(other$updateTime))
            return false;
        final Object this$host = this.getHost();
        final Object other$host = other.getHost();
        if (this$host == null ? other$host != null : !this$host.equals(other$host)) return false;
        final Object this$cfApiKey = this.getCfApiKey();
        final Object other$cfApiKey = other.getCfApiKey();
        if (this$cfApiKey == null ? other$cfApiKey != null : !this$cfApiKey.equals(other$cfApiKey)) return false;
        final Object this$cfToken = this.getCfToken();
        final Object other$cfToken = other.getCfToken();
        if (this$cfToken == null ? other$cfToken != null : !this$cfToken.equals(other$cfToken)) return false;
        final Object this$cfAccountId = this.getCfAccountId();
        final Object other$cfAccountId = other.getCfAccountId();
        if (this$cfAccountId == null ? other$cfAccountId != null : !this$cfAccountId.equals(other$cfAccountId))
            return false;
        final Object this$zerosslApi = this.getZerosslApi();
        final Object other$zerosslApi = other.getZerosslApi();
        if (this$zerosslApi == null ? other$zerosslApi != null : !this$zerosslApi.equals(other$zerosslApi))
            return false;
        final Object this$nameserver1 = this.getNameserver1();
        final Object other$nameserver1 = other.getNameserver1();
        if (this$nameserver1 == null ? other$nameserver1 != null : !this$nameserver1.equals(other$nameserver1))
            return false;
        final Object this$nameserver2 = this.getNameserver2();
        final Object other$nameserver2 = other.getNameserver2();
        if (this$nameserver2 == null ? other$nameserver2 != null : !this$nameserver2.equals(other$nameserver2))
            return false;
        final Object this$sslCert = this.getSslCert();
        final Object other$sslCert = other.getSslCert();
        if (this$sslCert == null ? other$sslCert != null : !this$sslCert.equals(other$sslCert)) return false;
        final Object this$sslChain = this.getSslChain();
        final Object other$sslChain = other.getSslChain();
        if (this$sslChain == null ? other$sslChain != null : !this$sslChain.equals(other$sslChain)) return false;
        final Object this$sslFullchain = this.getSslFullchain();
        final Object other$sslFullchain = other.getSslFullchain();
        if (this$sslFullchain == null ? other$sslFullchain != null : !this$sslFullchain.equals(other$sslFullchain))
            return false;
        final Object this$cnameRecord = this.getCnameRecord();
        final Object other$cnameRecord = other.getCnameRecord();
        if (this$cnameRecord == null ? other$cnameRecord != null : !this$cnameRecord.equals(other$cnameRecord))
            return false;
        final Object this$checkedCnameRecord = this.getCheckedCnameRecord();
        final Object other$checkedCnameRecord = other.getCheckedCnameRecord();
        if (this$checkedCnameRecord == null ? other$checkedCnameRecord != null : !this$checkedCnameRecord.equals(other$checkedCnameRecord))
            return false;
        final Object this$pushServers = this.getPushServers();
        final Object other$pushServers = other.getPushServers();
        if (this$pushServers == null ? other$pushServers != null : !this$pushServers.equals(other$pushServers))
            return false;
        final Object this$checkedPushServers = this.getCheckedPushServers();
        final Object other$checkedPushServers = other.getCheckedPushServers();
        if (this$checkedPushServers == null ? other$checkedPushServers != null : !this$checkedPushServers.equals(other$checkedPushServers))
            return false;
        final Object this$privateKey = this.getPrivateKey();
        final Object other$privateKey = other.getPrivateKey();
        if (this$privateKey == null ? other$privateKey != null : !this$privateKey.equals(other$privateKey))
            return false;
        return true;
    }

    /**
     * Hook used by equals; a subclass adding fields should override it to accept only its own
     * type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof HostSslReplaceRecord;
    }

    /**
     * Mirrors the field order of equals so equal records always hash alike; changing any field
     * after the record is stored as a hash key leaves it under the old hash.
     */
    @Override
    public int hashCode() {
        // Each field is folded as result*59 plus its hash, with 43 for null. A record with only id
        // 7 set starts at 1*59+7 = 66, then the null nameserverCheck gives 66*59+43 = 3937; int
        // overflow just wraps.
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $nameserverCheck = this.getNameserverCheck();
        result = result * PRIME + ($nameserverCheck == null ? 43 : $nameserverCheck.hashCode());
        final Object $createTime = this.getCreateTime();
        result = result * PRIME + ($createTime == null ? 43 : $createTime.hashCode());
        final Object $updateTime = this.getUpdateTime();
        result = result * PRIME + ($updateTime == null ? 43 : $updateTime.hashCode());
        final Object $host = this.getHost();
        result = result * PRIME + ($host == null ? 43 : $host.hashCode());
        final Object $cfApiKey = this.getCfApiKey();
        result = result * PRIME + ($cfApiKey == null ? 43 : $cfApiKey.hashCode());
        final Object $cfToken = this.getCfToken();
        result = result * PRIME + ($cfToken == null ? 43 : $cfToken.hashCode());
        final Object $cfAccountId = this.getCfAccountId();
        result = result * PRIME + ($cfAccountId == null ? 43 : $cfAccountId.hashCode());
        final Object $zerosslApi = this.getZerosslApi();
        result = result * PRIME + ($zerosslApi == null ? 43 : $zerosslApi.hashCode());
        final Object $nameserver1 = this.getNameserver1();
        result = result * PRIME + ($nameserver1 == null ? 43 : $nameserver1.hashCode());
        final Object $nameserver2 = this.getNameserver2();
        result = result * PRIME + ($nameserver2 == null ? 43 : $nameserver2.hashCode());
        final Object $sslCert = this.getSslCert();
        result = result * PRIME + ($sslCert == null ? 43 : $sslCert.hashCode());
        final Object $sslChain = this.getSslChain();
        result = result * PRIME + ($sslChain == null ? 43 : $sslChain.hashCode());
        final Object $sslFullchain = this.getSslFullchain();
        result = result * PRIME + ($sslFullchain == null ? 43 : $sslFullchain.hashCode());
        final Object $cnameRecord = this.getCnameRecord();
        result = result * PRIME + ($cnameRecord == null ? 43 : $cnameRecord.hashCode());
        final Object $checkedCnameRecord = this.getCheckedCnameRecord();
        result = result * PRIME + ($checkedCnameRecord == null ? 43 : $checkedCnameRecord.hashCode());
        final Object $pushServers = this.getPushServers();
        result = result * PRIME + ($pushServers == null ? 43 : $pushServers.hashCode());
        final Object $checkedPushServers = this.getCheckedPushServers();
        result = result * PRIME + ($checkedPushServers == null ? 43 : $checkedPushServers.hashCode());
        final Object $privateKey = this.getPrivateKey();
        result = result * PRIME + ($privateKey == null ? 43 : $privateKey.hashCode());
        return result;
    }

    /**
     * Concatenates every field through its getter; Date fields print via Date.toString rather than
     * the annotated pattern, and null fields print as null.
     */
    @Override
    public String toString() {
        return "HostSslReplaceRecord(id=" + this.getId() + ", createTime=" + this.getCreateTime() + ", updateTime=" + this.getUpdateTime() + ", host=" + this.getHost() + ", cfApiKey=" + this.getCfApiKey() + ", cfToken=" + this.getCfToken() + ", cfAccountId=" + this.getCfAccountId() + ", zerosslApi=" + this.getZerosslApi() + ", nameserver1=" + this.getNameserver1() + ", nameserver2=" + this.getNameserver2() + ", nameserverCheck=" + this.getNameserverCheck() + ", sslCert=" + this.getSslCert() + ", sslChain=" + this.getSslChain() + ", sslFullchain=" + this.getSslFullchain() + ", cnameRecord=" + this.getCnameRecord() + ", checkedCnameRecord=" + this.getCheckedCnameRecord() + ", pushServers=" + this.getPushServers() + ", checkedPushServers=" + this.getCheckedPushServers() + ", privateKey=" + this.getPrivateKey() + ")";
    }
}
