package org.jeecg.modules.jmreport.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.locale.JimuI18nProperties;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * Internationalization utilities
 *
 */
public class JimuI18nUtils {

    private static final Log logger = LogFactory.getLog(JimuI18nUtils.class);

    /**
     * Message resource acquisition tool
     */
    private static MessageSource messageSource = null;

    /**
     * Available language list
     */
    private static List<JimuI18nProperties.Lang> langs = new ArrayList<>();

    /**
     * Explicitly configured default language
     */
    private static String defaultLang = null;

    /**
     * This is an instance constructor, but it writes static state. Every new instance replaces
     * messageSource, langs and defaultLang for all callers.
     */
    public JimuI18nUtils(String defaultLang, List<JimuI18nProperties.Lang> langs) {
        JimuI18nUtils.messageSource = messageSource();
        JimuI18nUtils.langs = new ArrayList<>();
        if (OkConvertUtils.isNotEmpty(langs)) {
            for (JimuI18nProperties.Lang lang : langs) {
                if (lang != null && OkConvertUtils.isNotEmpty(lang.getValue())) {
                    JimuI18nUtils.langs.add(lang);
                }
            }
        }
        // If langs is empty, provide default values
        if (JimuI18nUtils.langs.isEmpty()) {
            JimuI18nUtils.langs.add(new JimuI18nProperties.Lang("zh-CN", "简体中文"));
            JimuI18nUtils.langs.add(new JimuI18nProperties.Lang("en-US", "English"));
            JimuI18nUtils.langs.add(new JimuI18nProperties.Lang("ja-JP", "日本語"));
        }
        // An empty defaultLang is stored as null, so getDefaultLang falls back to the first listed
        // language.
        JimuI18nUtils.defaultLang = OkConvertUtils.isEmpty(defaultLang) ? null : defaultLang.trim();
    }

    /**
     * Creates the message source reading the external config directory first, then classpath i18n/messages
     */
    public ReloadableResourceBundleMessageSource messageSource() {
        ReloadableResourceBundleMessageSource messageSource = new ClasspathMergingMessageSource();
        // Basenames are searched in order, so a key in the external config file overrides the same
        // key from the classpath.
        messageSource.setBasenames("file:" + getLocalExternalConfigPath(), "classpath:i18n/messages");
        messageSource.setDefaultEncoding("UTF-8");
        // Loaded files are re-read at most once per hour.
        messageSource.setCacheSeconds(3600);
        messageSource.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
        return messageSource;
    }


    /**
     * Get the absolute path of the external config/i18n/messages basename
     * (under the user directory when running from a jar)
     */
    private String getLocalExternalConfigPath() {
        // The package URL starts with "jar:" only when this class is loaded from a jar.
        String classPath = getClass().getResource("").toString();
        Path basePath;
        if (classPath.startsWith("jar:")) {
            basePath = Paths.get(System.getProperty("user.dir"), "config/i18n/messages");
        } else {
            basePath = Paths.get("config/i18n/messages").toAbsolutePath();
        }
        // Backslashes are turned into forward slashes so the "file:" basename also works with
        // Windows paths.
        return basePath.toString().replace("\\", "/");
    }

    /** The localized message for the key, or the key itself if it is missing. */
    public static String get(String msgKey) {
        return get(msgKey, msgKey);
    }

    /**
     * Get the localized message for the key, or defaultMsg if it is missing
     *
     * @param msgKey key
     */
    public static String get(String msgKey, String defaultMsg) {
        Locale locale = currentLocale();
        String message;
        try {
            if (null == messageSource) {
                message = defaultMsg;
            } else {
                message = messageSource.getMessage(msgKey, null, locale);
            }
        } catch (NoSuchMessageException e) {
            // A missing key yields defaultMsg, which may itself be null.
            message = defaultMsg;
        }
        return message;
    }

    /**
     * Get the localized message and replace the {0}, {1}, ... placeholders with the arguments
     *
     * @param msgKey key
     */
    public static String getAndReplace(String msgKey, String defaultMsg, Object... args) {
        String message = get(msgKey, defaultMsg);
        if (message != null && args != null) {
            for (int i = 0; i < args.length; i++) {
                // This is plain text replacement, not MessageFormat, so quotes get no special
                // handling. For example, "{0} of {1}" with args (3, 10) becomes "3 of 10".
                // Placeholders with no matching argument stay as they are, and a null argument
                // becomes "null".
                message = message.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return message;
    }

    /**
     * Whether the internationalization function is enabled
     */
    public static boolean isEnabled() {
        return messageSource != null;
    }

    /**
     * Get the configured language list
     */
    public static List<JimuI18nProperties.Lang> getLangs() {
        // This returns the live list, not a copy.
        return langs;
    }

    /**
     * Get the default language: the configured one, else the first listed language, else zh-CN
     */
    public static String getDefaultLang() {
        if (OkConvertUtils.isNotEmpty(defaultLang)) {
            return defaultLang;
        }
        // langs is empty only before the constructor has run.
        return langs.isEmpty() ? "zh-CN" : langs.get(0).getValue();
    }

    /**
     * Whether an explicit default language was set
     */
    public static boolean isDefaultLangConfigured() {
        return OkConvertUtils.isNotEmpty(defaultLang);
    }

    /**
     * Match the configured language for a language string (case insensitive, '_' or '-' separated)
     *
     * @param lang language code string
     * @return The matching configured language, or null if none matches
     */
    public static String matchLang(String lang) {
        if (OkConvertUtils.isEmpty(lang) || lang.trim().isEmpty()) {
            return null;
        }
        // Example with languages zh-CN, en-US, ja-JP: "en_gb" has no exact match, and its primary
        // code "en" matches en-US, so the result is "en-US". An exact match returns the configured
        // value as written.
        String tag = lang.trim().replace('_', '-');
        String sameLanguage = null;
        for (JimuI18nProperties.Lang item : langs) {
            String value = item.getValue();
            String supported = value.replace('_', '-');
            if (supported.equalsIgnoreCase(tag)) {
                return value;
            }
            // Otherwise fall back to the first language with the same primary language code
            if (sameLanguage == null && supported.split("-")[0].equalsIgnoreCase(tag.split("-")[0])) {
                sameLanguage = value;
            }
        }
        return sameLanguage;
    }

    /**
     * Get the current request language, or the default language if it matches none
     */
    public static String getCurrentLang() {
        if (!isEnabled()) {
            return getDefaultLang();
        }
        // toLanguageTag always uses '-', for example "en-US".
        String matched = matchLang(currentLocale().toLanguageTag());
        return matched != null ? matched : getDefaultLang();
    }

    /**
     * Get the current locale, or the default language when there is no locale context
     */
    private static Locale currentLocale() {
        if (LocaleContextHolder.getLocaleContext() == null) {
            // Locale.forLanguageTag only understands '-', so '_' is converted first.
            return Locale.forLanguageTag(getDefaultLang().replace('_', '-'));
        }
        return LocaleContextHolder.getLocale();
    }

    private static final AtomicLong LAST_DATA_KEY_TIME = new AtomicLong();

    /**
     * Generate a data key: 4 random lowercase letters followed by a strictly increasing millisecond time
     *
     * @return dataKey
     */
    public static String newDataKey() {
        // The update is atomic and keeps the time strictly increasing across threads. If last is
        // 1000 and the clock reads 1000 (or less), the time becomes 1001. Keys from this JVM
        // therefore never repeat their time part.
        long time = LAST_DATA_KEY_TIME.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        ThreadLocalRandom random = ThreadLocalRandom.current();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            key.append((char) ('a' + random.nextInt(26)));
        }
        return key.append(time).toString();
    }

    /**
     * Language tag comparison (case insensitive, '_' and '-' treated alike)
     *
     * @param lang  language
     * @param other other language
     * @return whether both are the same language
     */
    public static boolean isSameLang(String lang, String other) {
        return lang != null && other != null
                && lang.trim().replace('_', '-').equalsIgnoreCase(other.trim().replace('_', '-'));
    }

    /**
     * Translate the dictionary texts into the language of the current request
     *
     * @param list The dictionary list
     * @return The translated dictionary list
     */
    public static List<JmDictModel> translateDict(List<JmDictModel> list) {
        // With nothing to translate, the same list instance is returned. Otherwise a new list is
        // built and the input items are never modified.
        if (list == null || list.isEmpty() || list.stream().allMatch(item1 -> item1 == null || OkConvertUtils.isEmpty(item1.getTextI18n()))) {
            return list;
        }
        String lang = getCurrentLang().replace('_', '-');
        List<JmDictModel> result = new ArrayList<>(list.size());
        for (JmDictModel item : list) {
            // Keep the item unchanged when textI18n has no text for the language
            String text = item == null ? null : getLangText(item.getTextI18n(), lang);
            if (text == null) {
                result.add(item);
            } else {
                // Only value, text, dictCode and textI18n are carried over to the copy.
                JmDictModel copy = new JmDictModel(item.getValue(), text);
                copy.setDictCode(item.getDictCode());
                copy.setTextI18n(item.getTextI18n());
                result.add(copy);
            }
        }
        return result;
    }

    /**
     * Get the non-blank text for the language from the multi-language JSON, or null
     */
    private static String getLangText(String textI18n, String lang) {
        if (OkConvertUtils.isEmpty(textI18n)) {
            return null;
        }
        try {
            JSONObject json = JSON.parseObject(textI18n);
            // The first key matching the language that has non-blank text wins. Keys with blank
            // text are passed over.
            for (String key : json.keySet()) {
                String text = json.getString(key);
                boolean hasText = OkConvertUtils.isNotEmpty(text) && !text.trim().isEmpty();
                if (isSameLang(key, lang) && hasText) {
                    return text;
                }
            }
        } catch (Exception e) {// Invalid JSON: fall back to the untranslated text
            logger.warn("字典多语言 JSON 格式不对：" + textI18n);
        }
        return null;
    }

    /**
     * Get the merged messages of the locale whose keys start with one of the prefixes
     *
     * @param locale   Language to search
     * @param prefixes Key prefixes
     * @return key => value, sorted by key
     */
    public static Map<String, String> getMessages(Locale locale, String... prefixes) {
        Map<String, String> result = new TreeMap<>();
        // Only the merging source can expose its properties. Before the constructor runs, the
        // result is an empty map.
        if (!(messageSource instanceof ClasspathMergingMessageSource)) {
            return result;
        }
        Properties properties = ((ClasspathMergingMessageSource) messageSource).getLocaleProperties(locale);
        for (String key : properties.stringPropertyNames()) {
            for (String prefix : prefixes) {
                if (key.startsWith(prefix)) {
                    result.put(key, properties.getProperty(key));
                    // break adds each key once even when several prefixes match. With no prefixes
                    // the result is empty.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * For classpath basenames, fills in keys missing from the loaded file with entries from
     * all other same-named classpath resources, without overwriting loaded keys
     */
    private static class ClasspathMergingMessageSource extends ReloadableResourceBundleMessageSource {

        private final ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();

        @Override
        protected Properties loadProperties(Resource resource, String filename) throws IOException {
            Properties props = super.loadProperties(resource, filename);
            String resourceFilename = resource.getFilename();
            // Only classpath basenames are merged. The external "file:" basename is returned
            // exactly as loaded.
            if (!filename.startsWith("classpath:") || resourceFilename == null) {
                return props;
            }
            // The suffix is the loaded file's extension. For example, filename
            // "classpath:i18n/messages_en_US" with resource "messages_en_US.properties" gives
            // location "classpath*:i18n/messages_en_US.properties".
            String suffix = resourceFilename.substring(resourceFilename.lastIndexOf('.'));
            String location = "classpath*:" + filename.substring("classpath:".length()) + suffix;
            // Skip the resource that was already loaded
            String loadedUrl = resource.getURL().toString();
            for (Resource other : resourcePatternResolver.getResources(location)) {
                try {
                    if (!loadedUrl.equals(other.getURL().toString())) {
                        Properties otherProps = super.loadProperties(other, filename);
                        for (String key : otherProps.stringPropertyNames()) {
                            // putIfAbsent keeps every key from the loaded file. Among the other
                            // copies, the first one returned by the resolver wins.
                            props.putIfAbsent(key, otherProps.getProperty(key));
                        }
                    }
                } catch (IOException e) {
                    logger.warn("国际化文件读取失败：" + other, e);
                }
            }
            return props;
        }

        Properties getLocaleProperties(Locale locale) {
            Properties properties = getMergedProperties(locale).getProperties();
            // A null merged result is replaced by an empty Properties object so callers can
            // iterate without a null check.
            return properties != null ? properties : new Properties();
        }
    }
}
