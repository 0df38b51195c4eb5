/*
 * Resolves message text for the current request locale through a Spring message source. That
 * source reads an external config/i18n/messages bundle first and the classpath i18n/messages
 * bundle second. The constructor builds the source and stores it in a static field that both
 * static lookups share, so until one instance has been created, get and getAndReplace return the
 * key unchanged. A missing key is logged as a warning and also falls back to the key itself.
 */
package org.jeecg.modules.jmreport.common.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

public class JimuI18nUtils {
	private static final Log logger = LogFactory.getLog(JimuI18nUtils.class);
	private static MessageSource messageSource = null;

	public JimuI18nUtils(){
		// This assigns the shared static field, so each new instance replaces the source used by
		// every caller.
		messageSource = this.messageSource();
	}

	public ReloadableResourceBundleMessageSource messageSource() {
		// ReloadableResourceBundleMessageSource 方式加载国际化资源
		ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
		// Basenames are searched in order, so an entry in the external file overrides a classpath
		// entry with the same key.
		messageSource.setBasenames("file:" + getLocalExternalConfigPath(), "classpath:i18n/messages");
		messageSource.setDefaultEncoding("UTF-8");
		// Cached bundle contents are rechecked only after 3600 seconds, so edits to the external
		// file can take up to an hour to appear.
		messageSource.setCacheSeconds(3600); // resource bundle 缓存过期时间, 默认为-1(即永不过期)
		messageSource.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
		return messageSource;
	}

	private String getLocalExternalConfigPath() {
		// The URL of this class's package starts with "jar:" when the class is loaded from a
		// packaged jar.
		String classPath = getClass().getResource("").toString();
		Path basePath;

		if (classPath.startsWith("jar:")) {
			// For example, a user.dir of /app gives /app/config/i18n/messages.
			basePath = Paths.get(System.getProperty("user.dir"),"config/i18n/messages");
		} else {
			basePath = Paths.get("config/i18n/messages").toAbsolutePath();
		}
        // Backslashes become forward slashes so that a Windows path forms a usable file: location,
        // e.g. C:\app\config becomes C:/app/config.
        return basePath.toString().replace("\\", "/");
	}

    public static String get(String msgKey) {
		Locale locale = LocaleContextHolder.getLocale();
		String message;
		try {
			if (null == messageSource) {
				message = msgKey;
			} else {
				message = messageSource.getMessage(msgKey,  null, locale);
			}
		} catch (NoSuchMessageException e) {
			logger.warn(e.getMessage());
			message = msgKey;
		}
		return message;
    }

	public static String getAndReplace(String msgKey, Object... args) {
		Locale locale = LocaleContextHolder.getLocale();
		String message;
		try {
			if (null == messageSource) {
				message = msgKey;
			} else {
				// The args fill placeholders such as {0} in the resolved pattern.
				message = messageSource.getMessage(msgKey, args, locale);
			}
		} catch (NoSuchMessageException e) {
			logger.warn(e.getMessage());
			message = msgKey;
		}
		return message;
	}
}
