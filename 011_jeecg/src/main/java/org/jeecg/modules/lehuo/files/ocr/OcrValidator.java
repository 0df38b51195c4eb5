/*
 * Decides whether OCR output is real text or noise, and separately strips noise symbols from it.
 * isValidOcrResult counts Chinese characters, English runs of two or more letters, digit runs of
 * two or more, and single symbol characters, turns them into ratios over the trimmed length, and
 * applies ordered rules where the first match decides. The accepting rules for Chinese and English
 * run before any rejecting rule, so text with enough Chinese is accepted however many symbols it
 * holds. cleanOcrResult works on its own and does not call the validator.
 */
package org.jeecg.modules.lehuo.files.ocr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * OCR 结果验证器
 * 用于判断 OCR 提取的文本是否为有效内容
 */
@Component
public class OcrValidator {

    private static final Logger log = LoggerFactory.getLogger(OcrValidator.class);

    /**
     * 中文字符正则表达式
     */
    private static final Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]");

    /**
     * 英文单词正则表达式
     */
    private static final Pattern ENGLISH_WORD_PATTERN = Pattern.compile("[a-zA-Z]{2,}");

    /**
     * 数字正则表达式
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d{2,}");

    /**
     * 乱码特征正则表达式
     * 包含：数学符号、特殊字符等
     */
    private static final Pattern GARBAGE_PATTERN = Pattern.compile(
        "[~`!@#$%^&*()_\\-+={\\[}\\]|\\\\:;\"'<>,.?/°¢£¥§©®±×÷≠≤≥∞∑∫∂√]"
    );

    /**
     * 连续特殊字符序列
     */
    private static final Pattern GARBAGE_SEQUENCE = Pattern.compile(
        "[^a-zA-Z0-9\\u4e00-\\u9fa5\\s]{3,}"
    );

    /**
     * 判断 OCR 识别的文本是否为有效内容
     *
     * @param ocrText OCR 识别出的原始文本
     * @return true = 有效内容，false = 无效内容（乱码、噪音等）
     */
    public boolean isValidOcrResult(String ocrText) {
        // Null, empty and whitespace-only input are rejected before any counting.
        if (ocrText == null || ocrText.trim().isEmpty()) {
            return false;
        }

        String text = ocrText.trim();

        // 规则1：文本过短（少于3个字符），判定为噪音
        if (text.length() < 3) {
            log.debug("OCR文本过短({})，判定为无效", text.length());
            return false;
        }

        // 统计各类字符数量
        int chineseCount = countMatches(CHINESE_PATTERN, text);
        int englishWordCount = countMatches(ENGLISH_WORD_PATTERN, text);
        int numberCount = countMatches(NUMBER_PATTERN, text);
        int garbageCount = countMatches(GARBAGE_PATTERN, text);
        // Every ratio below divides by this trimmed length, which is at least 3 here, so none
        // divides by zero.
        int totalChars = text.length();

        // 计算有效字符比例
        double validCharRatio = (double)(chineseCount + englishWordCount * 2 + numberCount) / totalChars;
        // validCharRatio above weights each English word as 2 and each Chinese character or digit
        // run as 1; for "OK go 12" (8 chars) it is (0 + 2*2 + 1) / 8 = 0.625.
        double garbageRatio = (double)garbageCount / totalChars;

        // 检查是否有连续乱码字符（连续3个以上特殊符号）
        boolean hasGarbageSequence = GARBAGE_SEQUENCE.matcher(text).find();

        // 规则2：包含有效中文，且比例合理，判定为有效
        if (chineseCount > 0 && (chineseCount / (double)totalChars) > 0.05) {
            // Needs Chinese above 5% of the length: one character in a 19-character string (about
            // 5.3%) passes, in a 20-character string (exactly 5%) it does not.
            log.debug("OCR包含中文({}字)，判定为有效", chineseCount);
            return true;
        }

        // 规则3：包含多个英文单词，判定为有效
        if (englishWordCount >= 2 && validCharRatio > 0.3) {
            log.debug("OCR包含{}个英文单词，判定为有效", englishWordCount);
            return true;
        }

        // 规则4：乱码比例高，判定为无效
        if (garbageRatio > 0.5) {
            // Runs only after the accepting rules, so text that met rule 2 or 3 is never rejected
            // here.
            log.debug("OCR乱码比例过高({})，判定为无效", String.format("%.2f", garbageRatio));
            return false;
        }

        // 规则5：包含连续乱码序列且无有效内容，判定为无效
        if (hasGarbageSequence && englishWordCount < 1 && chineseCount == 0) {
            // Here chineseCount may be nonzero but under the 5% share; this rule still requires it
            // to be 0.
            log.debug("OCR存在连续乱码序列，且无有效文字，判定为无效");
            return false;
        }

        // 规则6：有效字符比例过低，判定为无效
        if (validCharRatio < 0.2) {
            // For "a.b.c.d" (7 chars) no word or digit run matches, garbage is 3/7 and there is no
            // 3-symbol sequence, so this ratio of 0 is what rejects it.
            log.debug("OCR有效字符比例过低({})，判定为无效", String.format("%.2f", validCharRatio));
            return false;
        }

        // 规则7：检查常见噪音模式
        if (isCommonOcrNoise(text)) {
            log.debug("OCR匹配常见噪音模式，判定为无效");
            return false;
        }

        // 默认认为有效
        return true;
    }

    /**
     * 检查是否为常见 OCR 噪音模式
     */
    private boolean isCommonOcrNoise(String text) {
        // 模式1：大量空格分隔的单个非字母数字字符
        String[] parts = text.split("\\s+");
        // Counts tokens that are one non-letter, non-digit character; "a - - - b -" has 6 tokens
        // with 4 such, and 4 > 3 marks it as noise.
        int singleCharCount = 0;
        for (String part : parts) {
            if (part.length() == 1 && !Character.isLetterOrDigit(part.charAt(0))) {
                singleCharCount++;
            }
        }
        if (parts.length > 5 && singleCharCount > parts.length * 0.5) {
            return true;
        }

        // 模式2：大量数学符号序列
        int mathSymbolCount = 0;
        for (char c : text.toCharArray()) {
            // This set leaves out ordinary punctuation such as . , ! ?, so those never count as
            // math symbols.
            if ("%&=+*/\\~`|°¢£¥§©®±×÷≠≤≥∞∑∫∂√".indexOf(c) >= 0) {
                mathSymbolCount++;
            }
        }
        // Noise when math symbols exceed 30% of the length, e.g. 4 in a 10-character text.
        if (mathSymbolCount > text.length() * 0.3) {
            return true;
        }

        // 模式3：开头是特殊符号且数学符号较多
        if (text.length() > 0) {
            char first = text.charAt(0);
            char last = text.charAt(text.length() - 1);
            // A text starting with a symbol is noise once it has more than three math symbols,
            // whatever its length.
            if (!Character.isLetterOrDigit(first) && !isChinese(first)) {
                if (mathSymbolCount > 3) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断是否为中文
     */
    private boolean isChinese(char c) {
        // Same range as CHINESE_PATTERN.
        return c >= 0x4e00 && c <= 0x9fa5;
    }

    /**
     * 统计正则匹配数量
     */
    private int countMatches(Pattern pattern, String text) {
        int count = 0;
        Matcher matcher = pattern.matcher(text);
        // find() resumes after the previous match, so matches never overlap and "abcd" counts as
        // one English word.
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * 清理 OCR 噪音，返回清理后的文本
     *
     * @param ocrText OCR 识别的原始文本
     * @return 清理后的文本
     */
    public String cleanOcrResult(String ocrText) {
        if (ocrText == null) return "";

        // The first replacement turns each run of three or more listed symbols into one space, so
        // "abc...def" becomes "abc def"; its list omits ≠≤≥∞∑∫∂√, so runs of those stay.
        String cleaned = ocrText;

        // 移除连续3个以上特殊符号
        cleaned = cleaned.replaceAll("[~`!@#$%^&*()_\\-+={\\[}\\]|\\\\:;\"'<>,.?/°¢£¥§©®±×÷]{3,}", " ");

        // 移除空格分隔的单个特殊字符
        cleaned = cleaned.replaceAll("\\s+[^a-zA-Z0-9\\u4e00-\\u9fa5]\\s+", " ");

        // 合并多个空格
        cleaned = cleaned.replaceAll("\\s+", " ").trim();

        // Removing single spaced symbols consumes the surrounding whitespace, so "a - b - c"
        // becomes "a b c" but "a - - b" keeps one dash ("a - b"); the final collapse then leaves
        // single spaces and no edge whitespace.
        return cleaned;
    }
}
