/*
 * Runs a paged file search that first tries a full-text query built from the keyword. It falls
 * back to a LIKE query on the raw keyword when the built query is empty or its count is zero.
 * search converts the keyword with buildFtsQuery, writes that query back into the caller's
 * request, and uses the request's filters and paging for the mapper calls. The LIKE path copies
 * those filters into a fresh request that keeps the original keyword. Each returned record then
 * gets a readable size from formatFileSize and a highlighted snippet from generateSnippet, which
 * splits the original keyword into tokens with the jieba segmenter.
 */
package org.jeecg.modules.lehuo.search.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.huaban.analysis.jieba.JiebaSegmenter;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jeecg.modules.lehuo.search.mapper.SearchMapper;
import org.jeecg.modules.lehuo.search.vo.SearchRequestVO;
import org.jeecg.modules.lehuo.search.vo.SearchResultVO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

/**
 * 文件搜索服务实现
 */
@Service
public class SearchServiceImpl implements ISearchService {

    private static final Logger log = LoggerFactory.getLogger(SearchServiceImpl.class);

    @Autowired
    private SearchMapper searchMapper;

    /** jieba 中文分词器 - 用于搜索高亮 */
    private final JiebaSegmenter segmenter = new JiebaSegmenter();

    @Override
    public Page<SearchResultVO> search(SearchRequestVO request) {
        // The raw keyword is captured before the request is overwritten, because both the LIKE
        // fallback and snippet highlighting need it.
        String originalKeyword = request.getKeyword();
        log.info("【搜索】原始关键词: {}, 文件类型: {}, 页码: {}",
            originalKeyword, request.getFileType(), request.getPageNo());

        // 构建 FTS 查询语句
        String ftsQuery = buildFtsQuery(originalKeyword);
        log.info("【搜索】FTS查询语句: {}", ftsQuery);

        // LIKE搜索关键词（原始关键词）
        String likeKeyword = originalKeyword;

        // FTS搜索关键词
        request.setKeyword(ftsQuery);

        // 判断是否只使用FTS搜索
        // 如果ftsQuery为空，直接使用LIKE搜索；否则先用FTS搜索，若无结果再用LIKE
        boolean useFtsOnly = true;

        if (ftsQuery == null || ftsQuery.isEmpty()) {
            // ftsQuery为空，直接使用LIKE搜索
            useFtsOnly = false;
            log.info("【搜索】FTS查询为空，直接使用LIKE查询");
        }

        // 分页参数处理
        int offset = (request.getPageNo() - 1) * request.getPageSize();

        // 统计总数
        long total = 0;
        List<SearchResultVO> records = null;

        if (useFtsOnly) {
            // 正常使用FTS搜索
            total = searchMapper.countSearchResults(request);
            log.info("【搜索】FTS搜索结果数量: {}", total);

            // The page query runs only for a positive count, so an empty full-text result costs a
            // single count query before the fallback.
            if (total > 0) {
                records = searchMapper.searchResults(request, offset, request.getPageSize());
            } else {
                // FTS无结果，启用LIKE查询
                log.info("【搜索】FTS无结果，降级到LIKE查询");
                // Clearing the flag here lets the next block run the LIKE search within the same
                // call.
                useFtsOnly = false;
            }
        }

        if (!useFtsOnly) {
            // LIKE搜索
            // 为LIKE搜索创建新的request对象
            SearchRequestVO likeRequest = new SearchRequestVO();
            // The LIKE request must get the untouched keyword, because request now holds the
            // prefix form, for example "report*".
            likeRequest.setKeyword(likeKeyword);
            likeRequest.setFileType(request.getFileType());
            likeRequest.setTagStr(request.getTagStr());
            likeRequest.setDirectory(request.getDirectory());
            likeRequest.setLoveFlag(request.getLoveFlag());
            likeRequest.setRecentFlag(request.getRecentFlag());
            likeRequest.setStartTime(request.getStartTime());
            likeRequest.setEndTime(request.getEndTime());
            likeRequest.setMinSize(request.getMinSize());
            likeRequest.setMaxSize(request.getMaxSize());
            likeRequest.setPageNo(request.getPageNo());
            likeRequest.setPageSize(request.getPageSize());
            likeRequest.setSortField(request.getSortField());
            likeRequest.setSortOrder(request.getSortOrder());

            // Both total and records come from the LIKE queries here, so the returned page never
            // mixes full-text and LIKE results.
            total = searchMapper.countSearchResultsByLike(likeRequest);
            records = searchMapper.searchResultsByLike(likeRequest, offset, request.getPageSize());
            log.info("【搜索】LIKE搜索结果数量: {}", total);
        }

        // 后处理：格式化文件大小并生成 snippet
        if (records != null) {
            for (SearchResultVO record : records) {
                // 格式化文件大小
                record.setSizeText(formatFileSize(record.getSize()));
                // 生成 snippet（使用原始关键词进行 jieba 分词）
                record.setSnippet(generateSnippet(record.getContentPreview(), originalKeyword));
            }
        } else {
            // An empty list keeps the page's records non-null if no mapper list was assigned.
            records = List.of();
        }

        // 构建分页结果
        Page<SearchResultVO> page = new Page<>(request.getPageNo(), request.getPageSize());
        page.setTotal(total);
        page.setRecords(records);

        log.info("【搜索】完成，共 {} 条结果", total);
        return page;
    }

    /**
     * 构建 FTS 查询语句
     * 将用户输入转换为前缀匹配的全文搜索查询
     *
     * 示例：
     * - "weather" -> "weather*" (前缀匹配)
     * - "量化" -> "量化*"
     * - "量化 分析" -> "量化* AND 分析*"
     */
    private String buildFtsQuery(String keyword) {
        // Blank input yields an empty string, which search takes as the signal to skip full-text
        // search and go straight to LIKE.
        if (keyword == null || keyword.trim().isEmpty()) {
            return "";
        }

        keyword = keyword.trim();

        // 如果是带引号的短语查询，直接返回
        if (keyword.startsWith("\"") && keyword.endsWith("\"")) {
            // A keyword wrapped in double quotes is returned as a phrase query, with no prefix
            // star added.
            return keyword;
        }

        // 如果包含空格，拆分为多个词
        if (keyword.contains(" ")) {
            // Splitting on runs of whitespace lets extra spaces collapse. For example, "a  b"
            // becomes "a* AND b*".
            String[] words = keyword.split("\\s+");
            return Arrays.stream(words)
                .filter(w -> !w.isEmpty())
                .map(w -> w + "*")
                .collect(Collectors.joining(" AND "));
        }

        // 单个词，使用前缀匹配
        return keyword + "*";
    }

    /**
     * 生成搜索结果摘要并高亮关键词
     *
     * 使用 jieba 对关键词进行分词，并在文本中高亮显示
     *
     * @param content 文件内容
     * @param keyword 搜索关键词（原始文本）
     * @return 高亮后的摘要
     */
    private String generateSnippet(String content, String keyword) {
        // A missing content preview or keyword gives an empty snippet rather than an unhighlighted
        // one.
        if (content == null || content.isEmpty() || keyword == null || keyword.isEmpty()) {
            return "";
        }

        // 使用 jieba 对关键词进行分词
        List<String> keywords = segmenter.sentenceProcess(keyword);

        // 简单高亮：将关键词用 <em> 标签包裹（忽略大小写匹配）
        String result = HtmlUtils.htmlEscape(content, "UTF-8");

        // Pattern.quote makes regex characters in a token literal, and $0 keeps the matched text's
        // original case. The lookbehind skips matches inside an escape such as &amp; or &#39;.
        for (String kw : keywords) {
            // Each token is HTML-escaped the same way as the content, so a keyword containing & or
            // < still matches its escaped form in the text.
            if (kw != null && !kw.isEmpty()) {
                // 替换所有匹配的关键词（忽略大小写）
                result = result.replaceAll("(?i)(?<!&[#a-z0-9]{0,5})" + java.util.regex.Pattern.quote(HtmlUtils.htmlEscape(kw, "UTF-8")),
                    "<em>$0</em>");
            }
        }

        // 限制摘要长度
        if (result.length() > 200) {
            // 尝试在 180~200 之间的空格或标点处截断
            int endIndex = 200;
            // This scans backwards from index 200 down to 181 for a space or punctuation mark and
            // cuts there; if none is found, the cut stays at 200. For example, a comma at index
            // 190 yields the first 190 characters plus "...".
            for (int i = 200; i > 180 && i < result.length(); i--) {
                char c = result.charAt(i);
                if (c == ' ' || c == '。' || c == '，' || c == '.' || c == ',') {
                    endIndex = i;
                    break;
                }
            }
            // The end index is exclusive, so the punctuation character found is dropped before the
            // ellipsis.
            result = result.substring(0, endIndex) + "...";
        }

        return result;
    }

    /**
     * 格式化文件大小
     */
    private String formatFileSize(Long size) {
        // A null size is shown as "0 B" rather than failing.
        if (size == null) {
            return "0 B";
        }

        // The thresholds are powers of 1024. For example, 1536 gives "1.50 KB" and 5242880 gives
        // "5.00 MB".
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", size / (1024.0 * 1024));
        } else {
            // Sizes from 1073741824 bytes upward are shown in GB with two decimals.
            return String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
        }
    }
}
