/*
 * Looks up localized text for the current thread's locale through a shared Spring message source.
 * Building an instance creates a reloadable source and stores it in a static field that the static
 * get and getAndReplace read. Until some instance is built, both methods return the key unchanged.
 * Lookups search an external config/i18n/messages bundle before the classpath one, and a missing
 * key is logged and echoed back.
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

/**
* 积木报表 国际化工具
* 支持自定义国际化文件位置
* 路径：config/i18n/messages
*/
public class JimuI18nUtils {
    private static final Log logger = LogFactory.getLog(JimuI18nUtils.class);

    /**
     * Static, so every new instance replaces the source that all callers of get and getAndReplace
     * use.
     */
    private static MessageSource messageSource = null;

    public JimuI18nUtils() {
        messageSource = messageSource();
    }

    /**
     * 创建国际化消息源
     *
     * @return messageSource
     */
    public ReloadableResourceBundleMessageSource messageSource() {
        // With the one-hour cache set below, edits to the bundle files are picked up only after
        // the cache period, not on every lookup.
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        // 请勿调换顺序,因为优先级是先获取本地配置文件目录,找不到再加载默认的
        // 配置文件名需与默认i18n文件名一致
        messageSource.setBasenames("file:" + getLocalExternalConfigPath(), "classpath:i18n/messages");
        //编码格式
        messageSource.setDefaultEncoding("UTF-8");
        //设置配置文件缓存时长
        messageSource.setCacheSeconds(3600);
        //默认语言设置
        messageSource.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
        return messageSource;
    }

    /**
     * 获取外部i18n配置路径
     *
     * @return path
     */
    private String getLocalExternalConfigPath() {
        String rootDirPath = null;
        Path externalConfigPath = null;
        // A "jar:" URL for this class's own package means the code runs from a packaged jar,
        // otherwise from a directory of compiled classes.
        String resourcePath = this.getClass().getResource("").toString();
        if (resourcePath.startsWith("jar:")) {
            // jar包启动时，读取运行目录下的config/i18n/messages
            rootDirPath = Paths.get(System.getProperty("user.dir")).toString();
            // For example, a user.dir of /opt/app yields /opt/app/config/i18n/messages.
            externalConfigPath = Paths.get(rootDirPath, "config/i18n/messages");
        } else {
            // 本地调试 读取项目的根目录文件夹下
            externalConfigPath = Paths.get("config/i18n/messages").toAbsolutePath();
        }
        // Backslashes become forward slashes so a Windows path such as C:\app\config\i18n\messages
        // forms a usable "file:" location.
        return externalConfigPath.toString().replace("\\", "/");
    }

    /**
     * 获取国际化文字，找不到时返回key
     *
     * @param msgKey 文字key值
     * @return string
     */
    public static String get(String msgKey) {
        Locale locale = LocaleContextHolder.getLocale();
        try {
            if (null == messageSource) {
                return msgKey;
            } else {
                // Null arguments mean no placeholder substitution is applied.
                return messageSource.getMessage(msgKey, null, locale);
            }
        } catch (NoSuchMessageException ex) {
            logger.warn(ex.getMessage());
            // The key is returned instead of rethrowing, so a missing translation shows the raw
            // key.
            return msgKey;
        }
    }

    /**
     * 获取国际化文字并替换参数，找不到时返回key
     *
     * @param msgKey key
     * @param args   参数
     * @return msg
     */
    public static String getAndReplace(String msgKey, Object... args) {
        Locale locale = LocaleContextHolder.getLocale();
        try {
            if (null == messageSource) {
                return msgKey;
            } else {
                // The arguments fill {0}, {1} and further placeholders in the resolved message.
                return messageSource.getMessage(msgKey, args, locale);
            }
        } catch (NoSuchMessageException ex) {
            logger.warn(ex.getMessage());
            return msgKey;
        }
    }
}
