/*
 * Counts how often words appear in caption titles and stores the counts for each filter
 * combination. The words come from subject titles, related terms and descendant subject titles.
 * execute builds the word list once through getAllWords, then calls analysis eight times per word,
 * crossing two author scopes, two flag filters and two comment filters. Each analysis call builds
 * a caption query, sums countOccurrences over the matching titles and passes both totals to
 * doSave. doSave updates or inserts one CbaAnalysisWords row keyed by author, word, flag and
 * comment choice.
 */
package org.jeecg.modules.lehuo.job;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.lehuo.entity.CbaAnalysisWords;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.entity.CbaFileCaption;
import org.jeecg.modules.lehuo.entity.CbaSubject;
import org.jeecg.modules.lehuo.files.scanner.FileScannerService;
import org.jeecg.modules.lehuo.search.CaptionMatch;
import org.jeecg.modules.lehuo.service.ICbaAnalysisWordsService;
import org.jeecg.modules.lehuo.service.ICbaFileCaptionService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.jeecg.modules.lehuo.service.ICbaSubjectService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * 分析词语出现次数
 */
public class AnalysisWordCountJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(AnalysisWordCountJob.class);

    @Autowired
    private FileScannerService fileScannerService;
    @Autowired
    private ICbaFileCaptionService cbaFileCaptionService;
    @Autowired
    private ICbaFileService cbaFileService;
    @Autowired
    private ICbaSubjectService cbaSubjectService;
    @Autowired
    private ICbaAnalysisWordsService cbaAnalysisWordsService;

    @Value("${jeecg.path.scanFiles}")
    private String fileStoragePath;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info(String.format(" 分析词语出现次数 AnalysisWordCountJob !  执行时间:" + String.valueOf(DateUtils.getTimestamp())));
        List<CbaSubject> subjects = cbaSubjectService.list();
        // 根据科目标题、关联词及子科目标题获取所有词语
        List<String> words = this.getAllWords(subjects);
        for (String word : words) {
            // Words longer than 100 characters, or with an apostrophe after their first character,
            // are skipped, so no row for them is inserted or refreshed in this run.
            if (word.length() > 100 || word.indexOf("'") > 0) { // 如果这个词的长度超过100, 不统计
                continue;
            }
            // 根据已有词语、统计各个标题【标题、评论】、分析词语出现的次数
            // 1-1. all
            this.analysis("all", word, 0, 1);
            this.analysis("all", word, 1, 1);
            // 1-2. all 不含[评论]
            this.analysis("all", word, 0, 0);
            this.analysis("all", word, 1, 0);
            // 2-1. 指定作者
            this.analysis("1889502106434932737", word, 0, 1);
            this.analysis("1889502106434932737", word, 1, 1);
            // 2-2. 指定作者 不含[评论]
            this.analysis("1889502106434932737", word, 0, 0);
            this.analysis("1889502106434932737", word, 1, 0);
        }
    }

    /**
     * Collects distinct words in first-seen order from each subject's title, its related list and
     * its descendants' titles, dropping empty values. A title such as "A - B" contributes only
     * "B". Duplicates are removed with List.contains, so the cost grows with the square of the
     * word count.
     */
    private List<String> getAllWords(List<CbaSubject> subjects) {
        List<String> words = new ArrayList<>();
        for (CbaSubject subject : subjects) {
            String title = subject.getTitle();
            if (StringUtils.isNotEmpty(title)) {
                if (title.indexOf(" - ") > 0) {
                    title = title.substring(title.indexOf(" - ") + 3);
                }
                if (!words.contains(title)) {
                    words.add(title);
                }
            }
            if (ObjectUtil.isNotEmpty(subject.getRelated())) {
                for (String s : subject.getRelated()) {
                    if (StringUtils.isNotEmpty(s) && !words.contains(s))
                        words.add(s);
                }
            }
            // Runs one child query per subject; a child title already gathered, for instance as
            // another subject's own title, is skipped by the contains check.
            List<CbaSubject> allChildren = cbaSubjectService.queryListAllChildren(subject.getId());
            if (ObjectUtil.isNotEmpty(allChildren)) {
                for (CbaSubject child : allChildren) {
                    String childTitle = child.getTitle();
                    if (childTitle != null && childTitle.indexOf(" - ") > 0) {
                        childTitle = child.getTitle().substring(child.getTitle().indexOf(" - ") + 3);
                        // Writes the trimmed title back onto the in-memory child object only;
                        // nothing in this method saves it.
                        child.setTitle(childTitle);
                    }
                    if (StringUtils.isEmpty(childTitle) || words.contains(childTitle))
                        continue;
                    words.add(childTitle);
                }
            }
        }
        return words;
    }

    /**
     * captionCount is the number of caption rows the query returns, and wordCount is the sum of
     * countOccurrences over their titles. For example, two matching titles holding the word twice
     * and once give 2 and 3. Zero results are still saved, so an existing row is reset to 0.
     */
    private void analysis(String authorId, String word, Integer flag, Integer containCommentFlag) {
        Integer captionCount = 0;
        Integer wordCount = 0;

        LambdaQueryWrapper<CbaFileCaption> wrapper = new LambdaQueryWrapper<>();
        if (CaptionMatch.fullText()) {
            wrapper.apply("MATCH(title) AGAINST({0} IN BOOLEAN MODE)", word);
        } else {
            CaptionMatch.anyWord(wrapper, "title", word);
        }
        if (!"all".equals(authorId)) {
            List<CbaFile> videos = cbaFileService.listByAuthor(authorId);
            if (ObjectUtil.isNotEmpty(videos) && videos.size() > 0) {
                List<String> videoIds = videos.stream().map(CbaFile::getId).collect(Collectors.toList());
                wrapper.in(CbaFileCaption::getVideoId, videoIds);
            } else {
                // An author with no files gets an always-false condition, so the query returns
                // nothing and zeros are stored instead of every caption being counted.
                wrapper.apply("1 = 0");
            }
        }
        // A flag of 0 adds no condition, so it covers captions of every flag value, not only flag
        // 0.
        if (flag == 1) {
            wrapper.eq(CbaFileCaption::getFlag, flag);
        }
        if (containCommentFlag == 0) {
            if (CaptionMatch.fullText()) {
                // Keeps only titles whose full-text match against '[评论]' scores zero.
                wrapper.apply("MATCH(title) AGAINST('[评论]' IN BOOLEAN MODE) = 0");
            } else {
                CaptionMatch.noWord(wrapper, "title", "评论");
            }
        }
        List<CbaFileCaption> captions = cbaFileCaptionService.list(wrapper);
        if (ObjectUtil.isNotEmpty(captions) && captions.size() > 0) {
            captionCount = captions.size();
            for (CbaFileCaption caption : captions) {
                wordCount += countOccurrences(caption.getTitle(), word);
            }
        }
        doSave(authorId, word, flag, containCommentFlag, captionCount, wordCount);
    }

    /**
     * Upsert keyed by author, word, flag and comment filter: the first matching row has both
     * counts overwritten, otherwise a new row is inserted. If several rows share the key, only the
     * first one returned is updated.
     */
    private void doSave(String authorId, String word, Integer flag, Integer containCommentFlag, Integer captionCount, Integer wordCount) {
        LambdaQueryWrapper<CbaAnalysisWords> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CbaAnalysisWords::getAuthorId, authorId);
        wrapper.eq(CbaAnalysisWords::getWords, word);
        wrapper.eq(CbaAnalysisWords::getFlag, flag);
        wrapper.eq(CbaAnalysisWords::getContainCommentFlag, containCommentFlag);
        List<CbaAnalysisWords> list = cbaAnalysisWordsService.list(wrapper);
        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
            CbaAnalysisWords info = list.get(0);
            info.setCount(wordCount);
            info.setCaptionCount(captionCount);
            cbaAnalysisWordsService.updateById(info);
        } else {
            CbaAnalysisWords info = new CbaAnalysisWords();
            info.setAuthorId(authorId);
            info.setWords(word);
            info.setFlag(flag);
            info.setContainCommentFlag(containCommentFlag);
            info.setCount(wordCount);
            info.setCaptionCount(captionCount);
            cbaAnalysisWordsService.save(info);
        }
    }

    /**
     * Returns each word mapped to its countOccurrences total summed over every entity title. Every
     * word is preset to 0, so the addition never reads a null.
     */
    public Map<String, Integer> countWordsOccurrences(List<CbaFileCaption> allEntities, List<String> words, Integer flag) {
        Map<String, Integer> result = new HashMap<>();
        words.forEach(word -> result.put(word, 0));
        for (CbaFileCaption entity : allEntities) {
            String text = entity.getTitle();
            for (String word : words) {
                int count = countOccurrences(text, word);
                result.put(word, result.get(word) + count);
            }
        }
        return result;
    }

    /**
     * Returns 0 for null or empty input, which also keeps the loop from spinning forever on an
     * empty word. Full-width parentheses are normalised and every "(word)" is removed before
     * non-overlapping hits are counted. Example: text "猫（猫）猫猫" with word "猫" becomes "猫(猫)猫猫",
     * then "猫猫猫", giving 3; text "aaa" with word "aa" gives 1.
     */
    private int countOccurrences(String text, String word) {
        if (text == null || word == null || text.isEmpty() || word.isEmpty()) {
            return 0;
        }
        // 全角括号转为半角后，去除 (词语) 形式的出现，不计入次数
        text = text.replace("（", "(");
        text = text.replace("）", ")");
        text = text.replace("(" + word + ")", "");
        int count = 0;
        int index = 0;
        while ((index = text.indexOf(word, index)) != -1) {
            count++;
            index += word.length();
        }
        return count;
    }
}
