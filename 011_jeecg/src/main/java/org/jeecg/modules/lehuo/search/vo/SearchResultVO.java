package org.jeecg.modules.lehuo.search.vo;

import java.util.Date;
import lombok.Data;

@Data
public class SearchResultVO {
    private String contentPreview;

    private Long size;

    private String snippet;

    private String sizeText;

    private String id;

    private String name;

    private String path;

    private String type;

    private String ext;

    private String cover;

    private Date modifyTime;
}
