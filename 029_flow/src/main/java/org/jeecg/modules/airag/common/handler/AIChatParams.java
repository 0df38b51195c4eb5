package org.jeecg.modules.airag.common.handler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;

/**
 * The settings of one call of a model.
 */
@Data
public class AIChatParams {

    /** The size of generated images, "width*height", e.g. "1024*768". */
    private String imageSize;

    private Integer imageCount;

    /** Further settings sent to the model as they are (e.g. watermark). */
    private Map<String, Object> extraParams;

    /** The request the call is made for. */
    private HttpServletRequest currentHttpRequest;
}
