/*
 * Installs a software license once per JVM and then answers static queries against it.
 * Constructing an instance runs install, which picks a DigestHandler source, builds the shared
 * static LicenseManager and sets installSuccess; any failure there prints a message and halts the
 * process. verify, getInformation and getConsumerAmount each require a successful install and call
 * getValidContent on the shared manager, so they return false or null before the first constructor
 * call. verify with a system name checks the license's permission list and halts the process when
 * that name is not permitted.
 */
package org.jeecg.common.util.codec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.NoLicenseInstalledException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.util.codec.manager.LicenseManager;
import org.jeecg.common.util.codec.exceptions.LicContentLoadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数字证书验证处理
 */
public final class Digest {

	/** 日志 */
	private static final Logger log = LoggerFactory.getLogger(Digest.class);
	/** 拥有权限系统标识 */
	private static final String KEY_PERMISSION_SYSTEMS = new String(Base64.decodeBase64("cGVybWlzc2lvblN5c3RlbXM=".getBytes()), StandardCharsets.UTF_8);

	/**
	 * 消息
	 */
	private static final String[] MSG = {
			new String(Base64.decodeBase64("LS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLSBDZXJ0aWZpY2F0ZSBoYXMgYmVlbiBpbnN0YWxsZWQgLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLQ==".getBytes()), StandardCharsets.UTF_8),
			new String(Base64.decodeBase64("LS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLSBDZXJ0aWZpY2F0ZSBpbnN0YWxsZWQgc3VjY2Vzc2Z1bGx5IC0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0=".getBytes()), StandardCharsets.UTF_8),
			new String(Base64.decodeBase64("LS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLSBDZXJ0aWZpY2F0ZSBmaWxlIGRvZXMgbm90IGV4aXN0IC0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0=".getBytes()), StandardCharsets.UTF_8),
			new String(Base64.decodeBase64("LS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLSBDZXJ0aWZpY2F0ZSBpbnN0YWxsYXRpb24gZmFpbGVkIC0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0=".getBytes()), StandardCharsets.UTF_8),
			new String(Base64.decodeBase64("LS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLSAlcyAtLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0t".getBytes()), StandardCharsets.UTF_8)};

	/** 系统证书管理器 */
	private static LicenseManager licenseManager;
	/** 证书是否成功安装 */
	private static boolean installSuccess;

	/**
	 * 创建实例时安装证书，优先读取系统安装目录（config）下的证书，读取失败后再读取给定路径的证书文件
	 * 
	 * @param licPath 证书路径
	 */
	public Digest(String licPath) {
		install(licPath);
	}

	/**
	 * 安装证书
	 */
	private void install(String licPath) {
		try {
			// The manager is static, so only the first instance installs; later instances return
			// here and their licPath is ignored.
			if(null != licenseManager) {
				return;
			}
			// 首次读取系统安装证书
			DigestHandler digestHandler = null;
			// Looks for a config directory under the process working directory.
			String lpath = System.getProperty("user.dir") + File.separator + "config" + File.separator;
			File file = new File(lpath);
			try {
				// The PROP handler is tried first, with an empty path when config is missing; a
				// LicContentLoadException leaves digestHandler null and sends control to the FILE
				// fallbacks below.
				digestHandler = file.exists() ? new DigestHandler(lpath, DigestHandler.LicType.PROP) : new DigestHandler("", DigestHandler.LicType.PROP);
			} catch (LicContentLoadException e) {}
			if(null == digestHandler) {
				// 读不到再读证书文件
				if(file.exists()) {
					try {
						// Any failure here leaves the handler null, so the caller-supplied licPath
						// is tried next, but only when it is not blank.
						digestHandler = new DigestHandler(lpath, DigestHandler.LicType.FILE);
					} catch (Exception e) {}
					if(digestHandler == null && StringUtils.isNotBlank(licPath)) {
						digestHandler = new DigestHandler(licPath, DigestHandler.LicType.FILE);
					}
				}else{
					// Without a config directory, licPath is the only source, and exceptions from
					// here reach the outer catches.
					digestHandler = new DigestHandler(licPath, DigestHandler.LicType.FILE);
				}
			}
			licenseManager = new LicenseManager(digestHandler);
			licenseManager.reset();
			LicenseContent content = licenseManager.getLicenseContent();
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Set only after the license content has loaded; every static query method checks this
			// flag.
			installSuccess = true;
			System.out.println(MSG[1]);System.out.println(MessageFormat.format(new String(Base64.decodeBase64("VGhlIHZhbGlkaXR5IHBlcmlvZCBvZiB0aGUgY2VydGlmaWNhdGUgaXPvvJp7MH0gLSB7MX0="), StandardCharsets.UTF_8), dateFormat.format(content.getNotBefore()), dateFormat.format(content.getNotAfter())));
		} catch (final IOException e) {
			// IOException and other exceptions print different MSG entries, but both end in
			// halt(0), which stops the JVM at once without running shutdown hooks.
			installSuccess = false;System.out.println(MSG[2]);Runtime.getRuntime().halt(0);
		} catch (final Exception e) {
			// Only license exceptions add a detail line, formatting their message into MSG[4].
			installSuccess = false;System.out.println(MSG[3]);if(e instanceof LicenseContentException || e instanceof NoLicenseInstalledException){System.out.println(String.format(MSG[4], e.getMessage()));}Runtime.getRuntime().halt(0);
		}
	}

	/**
	 * 卸载证书
	 */
	public void unInstall() {
		// Skipped when install failed, and reset errors are swallowed. Neither static field is
		// changed, so a later constructor call still returns early.
		if (installSuccess) {
			try {
				licenseManager.reset();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 校验证书
	 * 
	 * @see #verify(String)
	 */
	public static boolean verify() {
		return verify(null);
	}

	/**
	 * 校验证书
	 * 
	 * @param systemName 项目系统标识，可空；有值时校验失败将停止程序<br />
	 * <b>注：</b>存在异常时，未停止程序，仅验证失败，请使用结果值来判断验证情况
	 */
	public static boolean verify(String systemName) {
		try {
			if (null == licenseManager || !installSuccess) {
				return false;
			}
			// getValidContent throws on an invalid license; the catch below then returns false
			// without halting.
			final LicenseContent licenseContent = licenseManager.getValidContent();
			// Without a system name, a valid license is enough.
			if(null == systemName || systemName.isEmpty()) {
				return true;
			}
			if (verifySystem(systemName, licenseContent)) {
				return true;
			}
			// A system not permitted by the license stops the process here; the return after it
			// only satisfies the compiler.
			Runtime.getRuntime().halt(0);
			return false;
		} catch (final Exception e) {
			if(e instanceof LicenseContentException || e instanceof NoLicenseInstalledException){System.out.println(String.format(MSG[4], e.getMessage()));}
		}
		return false;
	}

	/**
	 * 以下用来验证权限系统标识
	 */
	private static boolean verifySystem(String systemName, LicenseContent licenseContent) {
		String err = new String(Base64.decodeBase64("Q3VycmVudCBTeXN0ZW0gTm8gUGVybWlzc2lvbg==".getBytes()), StandardCharsets.UTF_8);
		String information = licenseContent.getInfo();
		// 无授权信息且为特定系统标识时，仅按证书签发时间判断
		if ((information == null || information.isEmpty()) && "SmltdVJlcG9ydA==".equals(systemName)) {
			// 证书签发时间
			Date issued = licenseContent.getIssued();
			// 2024-11-28 00:00:00 (UTC+8) 及之后签发的证书不通过
			if (issued.getTime() >= 1732723200000L) {
				System.out.printf(MSG[4] + "%n", err);
				return false;
			}
		} else {
			// Reached for any other system name, or whenever info is present. Example: if the
			// info's permission array is ["A","B"], systemName "B" returns true, while "C" prints
			// the error and returns false; info lacking that key also fails.
			final JSONObject jsonObject = JSONObject.parseObject(information);
			if (null != jsonObject && jsonObject.containsKey(KEY_PERMISSION_SYSTEMS)) {
				JSONArray jsonArray = jsonObject.getJSONArray(KEY_PERMISSION_SYSTEMS);
				if(null != jsonArray) {
					if (jsonArray.contains(systemName)) {
						return true;
					}
				}
			}
			System.out.printf(MSG[4] + "%n", err);
			return false;
		}
		// Reached only for the special system name with empty info and an issue time earlier than
		// the cutoff.
		return true;
	}
	
	/**
	 * 获取证书内info内容
	 * 
	 * @return 为空时返回null
	 */
	public static String getInformation(){
		try {
			if (null == licenseManager || !installSuccess) {
				return null;
			}
			// Like verify, an invalid license yields null here rather than halting the process.
			final LicenseContent licenseContent = licenseManager.getValidContent();
			String information = licenseContent.getInfo();
			if(information == null || information.isEmpty()) {
				return null;
			}
			JSONObject jsonObject = JSONObject.parseObject(information);
			// 有值时删除权限系统标识字段
			if (null == jsonObject) {
				jsonObject = new JSONObject();
			} else {
				// The permission list is stripped before the info is handed out.
				jsonObject.remove(KEY_PERMISSION_SYSTEMS);
			}
			// Adds the issue date and not-after date under Base64-encoded keys, replacing any
			// entries of the same name from the info.
			jsonObject.put(new String(Base64.decodeBase64("aXNzdWVk".getBytes()), StandardCharsets.UTF_8), licenseContent.getIssued());
			jsonObject.put(new String(Base64.decodeBase64("ZXhwaXJ5VGltZQ==".getBytes()), StandardCharsets.UTF_8), licenseContent.getNotAfter());
			return jsonObject.toJSONString();
		} catch (final Exception e) {
			if(e instanceof LicenseContentException || e instanceof NoLicenseInstalledException){System.out.println(String.format(MSG[4], e.getMessage()));}
		}
		return null;
	}
	
	/**
	 * 获取证书内consumerAmount内容，处理了证书内配置的数值加5
	 * 
	 * @return 证书未安装或校验失败时返回null
	 */
	public static Integer getConsumerAmount(){
		try {
			if (null == licenseManager || !installSuccess) {
				return null;
			}
			final LicenseContent licenseContent = licenseManager.getValidContent();
			// Example: a consumer amount of 10 in the license is returned as 15.
			return licenseContent.getConsumerAmount() + 5;
		} catch (final Exception e) {
			if(e instanceof LicenseContentException || e instanceof NoLicenseInstalledException){System.out.println(String.format(MSG[4], e.getMessage()));}
		}
		return null;
	}

}
