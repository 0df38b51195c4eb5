package org.jeecg.modules.lehuo.search.vo;

import lombok.Data;

@Data
public class SearchResultVO {
    private String contentPreview;

    private Long size;

    private String snippet;

    private String sizeText;
}
