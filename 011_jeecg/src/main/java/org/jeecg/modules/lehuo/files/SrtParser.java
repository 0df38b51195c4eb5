/*
 * Reads a SubRip subtitle file into a list of Subtitle blocks using a line-by-line state machine
 * keyed on currentSubtitle. With no open block, a line is the block's index. The next line is its
 * time range, and any later lines are its text until a blank line closes the block.
 */
package org.jeecg.modules.lehuo.files;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SrtParser {

    public List<Subtitle> parse(String filePath) throws IOException {
        List<Subtitle> subtitles = new ArrayList<>();

        // Decodes as UTF-8 explicitly instead of the platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"))) {
            String line;
            Subtitle currentSubtitle = null;

            while ((line = reader.readLine()) != null) {
                // 空行表示一个字幕结束
                if (line.trim().isEmpty()) {
                    // Repeated blank lines add nothing because the block is already null.
                    if (currentSubtitle != null) {
                        subtitles.add(currentSubtitle);
                        currentSubtitle = null;
                    }
                    continue;
                }

                // 解析字幕序号
                if (currentSubtitle == null) {
                    currentSubtitle = new Subtitle();
                    // Strips a leading byte-order mark, which can precede the first index. A
                    // non-numeric line throws NumberFormatException, not IOException.
                    currentSubtitle.setIndex(Integer.parseInt(line.replaceFirst("^\uFEFF", "").trim()));
                }
                // 解析时间轴
                else if (currentSubtitle.getStartTime() == null) {
                    // Example: "00:00:01,000 --> 00:00:04,500" gives start "00:00:01,000" and end
                    // "00:00:04,500", kept as strings. A line without the arrow leaves one
                    // element, and times[1] throws.
                    String[] times = line.split(" --> ");
                    currentSubtitle.setStartTime(times[0].trim());
                    currentSubtitle.setEndTime(times[1].trim());
                }
                // 解析字幕文本
                else {
                    // Lines are appended untrimmed, each with a trailing newline, so "Hi" then
                    // "there" give "Hi\nthere\n".
                    String previousText = currentSubtitle.getText() == null ? "" : currentSubtitle.getText();
                    currentSubtitle.setText(previousText + line + "\n");
                }
            }

            // 添加最后一个字幕
            if (currentSubtitle != null) {
                subtitles.add(currentSubtitle);
            }
        }

        return subtitles;
    }

    /**
     * text stays null when a block has no text lines.
     */
    public static class Subtitle {
        private Integer index;
        private String startTime;
        private String endTime;
        private String text;

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Integer getIndex() {
            return index;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return "Subtitle{" +
                    "index=" + index +
                    ", startTime='" + startTime + '\'' +
                    ", endTime='" + endTime + '\'' +
                    ", text='" + text + '\'' +
                    '}';
        }
    }
}
