/*
 * Writes a tag's value as plain text into its run, formatting dates with a fixed pattern and other
 * values with toString.
 */
package org.jeecg.modules.online.desform.render;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.policy.RenderPolicy;
import com.deepoove.poi.template.ElementTemplate;
import com.deepoove.poi.template.run.RunTemplate;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * 简单实现时间类型数据渲染
 */
public class DateRenderPolicy implements RenderPolicy {
    /**
     * Shared instance using year-month-day with a 24-hour time down to seconds.
     */
    public static final DateRenderPolicy DEFAULT_INSTANCE = new DateRenderPolicy("yyyy-MM-dd HH:mm:ss");

    private final String pattern;

    public DateRenderPolicy(String dateFormat) {
        pattern = dateFormat;
    }

    @Override
    public void render(ElementTemplate eleTemplate, Object data, XWPFTemplate template) {
        // Null clears the placeholder instead of printing the word null.
        if (data == null) {
            writeText(eleTemplate, "");
        } else if (data instanceof Date date) {
            // A new SimpleDateFormat per call avoids sharing that non-thread-safe formatter
            // between renders.
            String formattedDate = new SimpleDateFormat(pattern).format(date);
            writeText(eleTemplate, formattedDate);
        } else {
            writeText(eleTemplate, data.toString());
        }
    }

    private void writeText(ElementTemplate eleTemplate, String text) {
        RunTemplate runTemplate = (RunTemplate) eleTemplate;
        XWPFRun run = runTemplate.getRun();
        // Overwrites the run's first text segment, which held the placeholder.
        run.setText(text, 0);
    }
}
