/*
 * Translates strings in report data rows and dictionary items into the current request language
 * with an optional AI assistant, and only when the aiTranslate property is TRUE. Translations
 * already stored in the i18n table are reused, and the remaining texts go to a two-thread pool in
 * batches of 30. Each batch's AI reply is saved as new i18n rows, then the table is read again.
 * Callers wait 5 seconds for page views and 10 minutes for exports or non-request threads. A batch
 * that runs past that wait is added to a thread-local collector between startCollect and
 * finishCollect, registered under a task id that isTaskDone polls. inflightFutures keeps
 * concurrent requests from sending the same language and text pair twice.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.locale.JimuI18nProperties;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportI18nDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportI18n;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportAiTranslateService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportI18nService;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("jimuReportAiTranslateServiceImpl")
public class JimuReportAiTranslateServiceImpl implements IJimuReportAiTranslateService, DisposableBean {

    /**
     * Number of texts per AI call; for example, 65 owned texts become calls of 30, 30 and 5.
     */
    private static final int BATCH_SIZE = 30;
    /**
     * Strings longer than 500 characters are never collected, for data rows and dictionary items
     * alike.
     */
    private static final int MAX_TEXT_LENGTH = 500;
    /**
     * Any Han ideograph marks a text as Chinese unless kana or hangul is also present.
     */
    private static final Pattern HAN_PATTERN = Pattern.compile("\\p{IsHan}");
    /**
     * Kana or hangul marks a text as Japanese or Korean, so it is still translated for a
     * simplified Chinese target even when it contains Han characters.
     */
    private static final Pattern KANA_HANGUL_PATTERN = Pattern.compile("[\\p{IsHiragana}\\p{IsKatakana}\\p{IsHangul}]");

    @Autowired
    private JimuI18nProperties i18nProperties;
    @Autowired
    private JimuReportI18nDao jimuReportI18nDao;
    @Autowired
    private IJimuReportI18nService jimuReportI18nService;
    /**
     * The assistant bean is optional; when getIfAvailable returns null or the assistant is not
     * configured, both translate methods return without translating.
     */
    @Autowired
    private ObjectProvider<IJimuAiAssistantService> aiServiceProvider;

    /** Translations currently running, keyed by "lang|text", so the same text is not sent twice. */
    private final Map<String, CompletableFuture<Void>> inflightFutures = new ConcurrentHashMap<>();

    /**
     * Every AI call runs on these two threads, so at most two submitted tasks translate at once;
     * the threads are daemons so they do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "jimu-ai-translate");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void destroy() {
        // Interrupts running translation tasks and drops queued ones when the Spring context
        // closes.
        executor.shutdownNow();
    }

    @Override
    public void startCollect() {
        // Starts a collection on the calling thread; only while it is set are batches that outlive
        // the wait in translateTexts recorded for a task id.
        pendingCollects.set(new ArrayList<>());
    }

    @Override
    public String finishCollect() {
        // The thread-local is read and removed at once so a pooled request thread does not carry
        // this collection into a later request.
        List<CompletableFuture<Void>> batchFutures = pendingCollects.get();
        pendingCollects.remove();
        // No task id when startCollect was not called on this thread or every batch finished
        // within the wait.
        if (batchFutures == null || batchFutures.isEmpty()) {
            return null;
        }
        String taskId = UUID.randomUUID().toString().replace("-", "");
        // All late batches are combined into one future, which is done only when every batch is.
        taskFutures.put(taskId, CompletableFuture.allOf(batchFutures.toArray(new CompletableFuture[0])));
        return taskId;
    }


    /**
     * Maps a task id to its combined future; finishCollect adds entries and isTaskDone removes
     * them, possibly on different threads.
     */
    private final Map<String, CompletableFuture<Void>> taskFutures = new ConcurrentHashMap<>();
    private final ThreadLocal<List<CompletableFuture<Void>>> pendingCollects = new ThreadLocal<>();

    @Override
    public boolean isTaskDone(String taskId) {
        // A null, unknown or already removed id counts as done, so polls keep returning true after
        // the first one that saw completion.
        CompletableFuture<Void> future = taskId == null ? null : taskFutures.get(taskId);
        if (future == null) return true;
        if (future.isDone()) {
            // The entry is dropped on the first poll that finds it done.
            taskFutures.remove(taskId);
            return true;
        }
        return false;
    }

    @Override
    public void translateData(JimuReport report, List<Map<String, Object>> dataList, Collection<String> fields) {
        // A null property counts as off, as does an empty or null data list.
        if (!Boolean.TRUE.equals(i18nProperties.getAiTranslate()) || dataList == null || dataList.isEmpty()) {
            return;
        }
        String lang = JimuI18nUtils.getCurrentLang();
        IJimuAiAssistantService aiService = aiServiceProvider.getIfAvailable();
        if (aiService == null || !aiService.isConfigured()) {
            return;
        }

        // Distinct candidate texts from the selected fields, in first-seen order.
        Set<String> texts = collectTexts(dataList, lang, fields);
        if (texts.isEmpty()) {
            return;
        }

        // The mapping holds only texts that have a saved translation, either stored earlier or
        // saved within the wait; all other values stay as the source.
        Map<String, String> textMapping = translateTexts(aiService, texts, lang);

        // Replaces values in the caller's row maps in place, only in selected fields; for example,
        // with fields [name], a row {name:"苹果", code:"苹果"} changes only name.
        for (Map<String, Object> row : dataList) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (e.getValue() instanceof String && textMapping.containsKey(e.getValue()) && isFieldSelected(e.getKey(), fields)) {
                    e.setValue(textMapping.get(e.getValue()));
                }
            }
        }
    }

    @Override
    public List<JmDictModel> translateDict(List<JmDictModel> list) {
        if (!Boolean.TRUE.equals(i18nProperties.getAiTranslate()) || list == null || list.isEmpty()) {
            return list;
        }
        IJimuAiAssistantService aiService = aiServiceProvider.getIfAvailable();
        if (aiService == null || !aiService.isConfigured()) {
            return list;
        }
        String lang = JimuI18nUtils.getCurrentLang();
        Set<String> texts = new LinkedHashSet<>();
        for (JmDictModel item : list) {
            // Items that already carry textI18n are left alone, as are items with null text, text
            // over 500 characters, or text needing no translation.
            if (item == null || !OkConvertUtils.isEmpty(item.getTextI18n())
                    || item.getText() == null || item.getText().length() > MAX_TEXT_LENGTH
                    || !needsTranslation(item.getText(), lang)) {
                continue;
            }
            texts.add(item.getText());
        }
        if (texts.isEmpty()) {
            return list;
        }
        Map<String, String> merged = translateTexts(aiService, texts, lang);
        if (merged.isEmpty()) {
            return list;
        }
        List<JmDictModel> result = new ArrayList<>(list.size());
        for (JmDictModel item : list) {
            // Null items, items with textI18n and texts without a translation are added unchanged.
            String localized = item == null || OkConvertUtils.isNotEmpty(item.getTextI18n()) ? null : merged.get(item.getText());
            if (localized == null) {
                result.add(item);
                continue;
            }
            // A new item is built with the translated text, value and dict code, so the input
            // items are not modified.
            result.add(new JmDictModel(item.getValue(), localized).setDictCode(item.getDictCode()));
        }
        return result;
    }

    /**
     * Reads saved translations first, sends only the missing texts to the AI, and after a finished
     * wait reads the table again, because the background task saves results to the database rather
     * than to this map.
     */
    private Map<String, String> translateTexts(IJimuAiAssistantService aiService, Set<String> texts, String lang) {
        Map<String, String> textMapping = loadSavedTranslations(texts, lang);
        List<String> pending = new ArrayList<>();
        texts.stream().filter(t -> !textMapping.containsKey(t)).forEach(pending::add);
        if (pending.isEmpty()) {
            log.debug("[报表多语言] AI 翻译 {}：共 {} 条，都已有译文", lang, texts.size());
        } else {
            log.info("[报表多语言] AI 翻译 {}：共 {} 条，已有译文 {} 条，需要 AI 翻译 {} 条", lang, texts.size(), textMapping.size(), pending.size());
            CompletableFuture<Void> batchFuture = submitBatch(aiService, pending, lang);
            if (awaitTranslation(batchFuture)) {
                // Texts the AI failed on or returned blank are still absent after this reload and
                // keep showing their source text.
                textMapping.putAll(loadSavedTranslations(new LinkedHashSet<>(pending), lang));
            } else {
                log.info("[报表多语言] AI 翻译 {}：{} 条没在等待时间内翻完，先显示原文，后台继续翻译", lang, pending.size());
                // A late batch is recorded only when startCollect is active on this thread;
                // otherwise nothing tracks it, although it keeps running.
                List<CompletableFuture<Void>> collector = pendingCollects.get();
                if (collector != null) {
                    collector.add(batchFuture);
                }
            }
        }
        return textMapping;
    }

    /** Waits longer for exports (or calls outside a request) than for page views. */
    private boolean awaitTranslation(CompletableFuture<Void> waitFuture) {
        // No current request, as on a background thread, or a URI containing "export" in any case
        // selects the long wait; for example, "/jmreport/exportPdfStream" lowercases to a match.
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        boolean exporting = request == null
                || request.getRequestURI().toLowerCase().contains("export");
        try {
            if (exporting) {
                waitFuture.get(10, TimeUnit.MINUTES);
            } else {
                waitFuture.get(5, TimeUnit.SECONDS);
            }
            return true;
        } catch (TimeoutException e) {
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag swallowed by get so callers up the stack can still see
            // it.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            log.warn("业务数据 AI 翻译失败，按原文显示：{}", e.getMessage());
            return true;
        }
    }

    private Set<String> collectTexts(List<Map<String, Object>> dataList, String lang, Collection<String> fields) {
        // LinkedHashSet removes duplicates across rows and keeps first-seen order, which is also
        // the order texts reach the AI.
        Set<String> texts = new LinkedHashSet<>();
        for (Map<String, Object> row : dataList) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                Object value = e.getValue();
                if (isFieldSelected(e.getKey(), fields) && value instanceof String && ((String) value).length() <= MAX_TEXT_LENGTH
                        && needsTranslation((String) value, lang)) {
                    texts.add((String) value);
                }
            }
        }
        return texts;
    }

    private boolean isFieldSelected(String fieldName, Collection<String> selectedFields) {
        // A null or empty selection means every field; names match ignoring case.
        return selectedFields == null || selectedFields.isEmpty()
                || selectedFields.stream().anyMatch(field -> field.equalsIgnoreCase(fieldName));
    }

    /**
     * Skips blank texts, texts without letters, Chinese texts when the target is
     * simplified Chinese, and pure ASCII texts when the target is English.
     */
    private boolean needsTranslation(String text, String lang) {
        // Texts with no letter at all, such as "12.5%" or "0001", are never sent.
        if (text.trim().isEmpty() || text.codePoints().noneMatch(Character::isLetter)) {
            return false;
        }
        // Normalises the code, for example "zh_CN" becomes "zh-cn"; other Chinese targets such as
        // zh-tw still get Chinese text translated.
        String target = lang.toLowerCase().replace('_', '-');
        boolean targetSameAsCjk = target.equals("zh") || target.equals("zh-cn")
                || target.equals("zh-sg") || target.equals("zh-hans");
        boolean chinese = HAN_PATTERN.matcher(text).find();
        boolean japaneseOrKorean = KANA_HANGUL_PATTERN.matcher(text).find();
        // For example, with target zh_CN "销售额" is skipped, but "東京タワー" is sent because it contains
        // katakana.
        if (targetSameAsCjk && chinese && !japaneseOrKorean) {
            return false;
        }
        // For English-family targets such as "en" or "en-us", pure ASCII text is skipped; "Total"
        // is kept, but "Café" is sent because é is above 127. Other targets translate every text
        // that passed the checks above.
        return !target.startsWith("en") || !text.chars().allMatch(c -> c < 128);
    }

    /**
     * Keeps rows whose source text is in the set, whose language matches by isSameLang and whose
     * target text is not empty; if several match, the last one read wins.
     */
    private Map<String, String> loadSavedTranslations(Set<String> texts, String lang) {
        Map<String, String> map = new HashMap<>(texts.size());
        List<JimuReportI18n> existList = jimuReportI18nDao.queryDataBySources(new ArrayList<>(texts),
                null);
        for (JimuReportI18n exist : existList) {
            String source = exist.getSourceText();
            if (!texts.contains(source)) {
                continue;
            }
            if (JimuI18nUtils.isSameLang(lang, exist.getLang())) {
                if (OkConvertUtils.isNotEmpty(exist.getTargetText())) {
                    map.put(source, exist.getTargetText());
                }
            }
        }
        return map;
    }

    /**
     * Claims each text under the key "lang|text" with putIfAbsent. Texts another request already
     * owns are waited on, and owned texts go to one executor task. The returned future completes
     * when this task and every waited-on future are done.
     */
    private CompletableFuture<Void> submitBatch(IJimuAiAssistantService aiService, List<String> pending, String lang) {
        List<CompletableFuture<Void>> waits = new ArrayList<>();
        List<String> owned = new ArrayList<>();
        CompletableFuture<Void> ownFuture = new CompletableFuture<>();
        for (String text : pending) {
            CompletableFuture<Void> existing = inflightFutures.putIfAbsent(lang + "|" + text, ownFuture);
            if (existing != null) {
                waits.add(existing);
            } else {
                owned.add(text);
            }
        }
        if (owned.isEmpty()) {
            // With nothing owned, ownFuture completes at once so the result depends only on other
            // requests' futures.
            ownFuture.complete(null);
        } else {
            executor.execute(() -> {
                try {
                    for (int i = 0; i < owned.size(); i += BATCH_SIZE) {
                        // Batches run one after another inside one task, so one request's texts
                        // occupy a single pool thread.
                        List<String> batch = owned.subList(i, Math.min(i + BATCH_SIZE, owned.size()));
                        long start = System.currentTimeMillis();
                        saveTranslations(aiService, batch, lang);
                        log.info("[报表多语言] AI 翻译 {}：完成 {} 条，耗时 {} ms", lang, batch.size(), System.currentTimeMillis() - start);
                    }
                } catch (Exception e) {
                    log.warn("[报表多语言] AI 翻译 {} 失败：{}", lang, e.getMessage());
                } finally {
                    // Claims are released before ownFuture completes, even after a failure, so a
                    // request retrying after completion can claim the texts again.
                    owned.forEach(text -> inflightFutures.remove(lang + "|" + text));
                    ownFuture.complete(null);
                }
            });
        }
        waits.add(ownFuture);
        return CompletableFuture.allOf(waits.toArray(new CompletableFuture[0]));
    }

    /**
     * Pairs each reply with its source by index. A null reply list, returned on a count mismatch,
     * saves nothing.
     */
    private void saveTranslations(IJimuAiAssistantService aiService, List<String> pending, String lang) {
        List<String> translations = requestTranslations(aiService, pending, lang);
        if (translations == null) {
            return;
        }
        Date now = new Date();
        for (int i = 0; i < pending.size(); i++) {
            String target = translations.get(i);
            if (OkConvertUtils.isEmpty(target) || target.trim().isEmpty()) {
                continue;
            }
            String source = pending.get(i);
            List<JimuReportI18n> existList = jimuReportI18nService.listDataBySource(source);
            // Skips a source that already has a row in this language, for example one another
            // thread inserted meanwhile.
            if (existList.stream().anyMatch(e -> JimuI18nUtils.isSameLang(lang, e.getLang()))) {
                continue;
            }
            // Reuses the i18n key of a row in another language so all translations of one source
            // share a key; otherwise a new key is made.
            String i18nKey = existList.isEmpty() ? JimuI18nUtils.newDataKey() : existList.get(0).getI18nKey();
            jimuReportI18nDao.insert(new JimuReportI18n()
                    .setId(String.valueOf(SnowflakeIdWorker.generateId()))
                    .setI18nKey(i18nKey).setLang(lang)
                    .setSourceText(source).setTargetText(target.trim())
                    .setTransType("1")
                    .setBizType("data")
                    .setRemark("AI 翻译").setCreateBy("AI").setCreateTime(now));
        }
    }

    private List<String> requestTranslations(IJimuAiAssistantService aiService, List<String> pending, String lang) {
        // The prompt asks for an array of the same length and order because replies are matched to
        // inputs by position.
        String systemPrompt = "You are a professional translator for business reports. "
                + "The input is a JSON array of texts; detect the language of each text yourself "
                + "and translate it into " + languageLabel(lang) + " (" + lang + "). "
                + "If a text is already in the target language, or is a code/ID/number that should "
                + "not be translated, return it unchanged. "
                + "Keep numbers, codes and punctuation; keep person names and proper nouns natural "
                + "for the target language. "
                + "Return ONLY a JSON array of strings, same length and same order as the input, "
                + "no explanation.";
        String reply = aiService.callAi(systemPrompt, JSON.toJSONString(pending));
        JSONArray array = parseJsonArray(reply);
        // A count mismatch discards the whole batch; for example, 30 sent and 29 returned saves
        // none, and those texts stay untranslated until a later request sends them again.
        if (array == null || array.size() != pending.size()) {
            log.warn("[报表多语言] AI 翻译返回的条数不对，本批不保存：{}", reply);
            return null;
        }
        List<String> translations = new ArrayList<>(pending.size());
        for (int i = 0; i < pending.size(); i++) {
            String t = array.getString(i);
            // Blank entries become null so saveTranslations skips them.
            translations.add(OkConvertUtils.isEmpty(t) || t.trim().isEmpty() ? null : t.trim());
        }
        return translations;
    }

    /** Extracts the outermost JSON array from the AI reply, ignoring surrounding text. */
    private JSONArray parseJsonArray(String reply) {
        // Takes the text from the first '[' to the last ']'; for example, "Result: [\"a\",\"b\"]
        // ok" parses as ["a","b"]. No brackets or a parse error gives null.
        if (reply == null) {
            return null;
        }
        int start = reply.indexOf('[');
        int end = reply.lastIndexOf(']');
        if (start < 0 || end <= start) {
            return null;
        }
        try {
            return JSON.parseArray(reply.substring(start, end + 1));
        } catch (Exception e) {
            return null;
        }
    }

    private String languageLabel(String lang) {
        // Uses the label of the first configured language matching by isSameLang, else that
        // language's value, else the raw code.
        return JimuI18nUtils.getLangs().stream()
                .filter(item -> JimuI18nUtils.isSameLang(lang, item.getValue()))
                .map(item -> OkConvertUtils.isNotEmpty(item.getLabel()) ? item.getLabel() : item.getValue())
                .findFirst().orElse(lang);
    }

}
