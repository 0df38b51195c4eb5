/*
 * Builds a type-to-processor map once, after Spring injects every FileProcessor bean, and serves
 * lookups by type name.
 */
package org.jeecg.modules.lehuo.files.processor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileProcessorFactory {

    @Autowired
    private List<FileProcessor> processors;

    private final Map<String, FileProcessor> processorMap = new HashMap<>();

    @PostConstruct
    public void init() {
        for (FileProcessor processor : processors) {
            // Each type is stored upper- and lowercase; a later bean with the same type replaces
            // an earlier one.
            processorMap.put(processor.getSupportedType(), processor);
            // 兼容小写类型
            processorMap.put(processor.getSupportedType().toLowerCase(), processor);
        }
    }

    public FileProcessor getProcessor(String fileType) {
        if (fileType == null) {
            return null;
        }
        // The argument is uppercased, so "excel" and "Excel" both find EXCEL; an unknown type
        // returns null.
        return processorMap.get(fileType.toUpperCase());
    }

    public VideoFileProcessor getVideoProcessor() {
        // Returns null when no VIDEO processor is registered, and the cast throws if the
        // registered one is not a VideoFileProcessor.
        return (VideoFileProcessor) processorMap.get("VIDEO");
    }
}
