/*
 * Holds one report's share settings: preview link and lock, status, validity term and share token;
 * Lombok generates accessors, with setters returning this.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecgframework.minidao.annotation.Transient;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@Accessors(chain = true)
public class JimuReportShare {
    private String id;
    private String reportId;
    private String previewUrl;
    private String previewLock;
    private String status;
    @JsonFormat(timezone="GMT+8" ,pattern="yyyy-MM-dd HH:mm:ss" )
    @DateTimeFormat(pattern ="yyyy-MM-dd HH:mm:ss" )
    private Date lastUpdateTime;
    private String termOfValidity;
    private String previewLockStatus;
    private String shareToken;

    @Transient
    private String verifyShareToken;
}
