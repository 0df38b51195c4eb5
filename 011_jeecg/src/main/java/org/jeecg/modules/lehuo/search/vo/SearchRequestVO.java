package org.jeecg.modules.lehuo.search.vo;

import java.util.Date;
import lombok.Data;

@Data
public class SearchRequestVO {
    private String directory;

    private Date endTime;

    private String fileType;

    private String keyword;

    private Integer loveFlag;

    private String maxSize;

    private String minSize;

    private Integer pageNo = 1;

    private Integer pageSize = 10;

    private Integer recentFlag;

    private String sortField;

    private Integer sortOrder;

    private Date startTime;

    private String tagStr;
}
