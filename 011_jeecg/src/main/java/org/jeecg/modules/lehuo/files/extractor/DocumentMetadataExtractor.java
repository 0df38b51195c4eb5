/*
 * Turns the JSON metadata string from TikaExtractor.extractMetadataOnly into a map. It returns an
 * immutable empty map when extraction yields nothing or any step throws.
 */
package org.jeecg.modules.lehuo.files.extractor;

import com.google.gson.Gson;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DocumentMetadataExtractor {

    private static final Logger log = LoggerFactory.getLogger(DocumentMetadataExtractor.class);

    @Autowired
    private TikaExtractor tikaExtractor;

    private final Gson gson = new Gson();

    public Map<String, Object> extractMetadata(File file) {
        try {
            String metadataJson = tikaExtractor.extractMetadataOnly(file);
            // "{}" is what extractMetadataOnly returns on failure, so it is treated as no data
            // rather than parsed into an empty map.
            if (metadataJson != null && !metadataJson.isEmpty() && !"{}".equals(metadataJson)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> result = gson.fromJson(metadataJson, Map.class);
                return result;
            }
        } catch (Exception e) {
            log.warn("提取元数据失败: {}", file.getAbsolutePath(), e);
        }
        return Collections.emptyMap();
    }

    /**
     * The extension argument is not consulted; the result is the same as extractMetadata(file).
     */
    public Map<String, Object> extractMetadataByExtension(File file, String extension) {
        return extractMetadata(file);
    }
}
