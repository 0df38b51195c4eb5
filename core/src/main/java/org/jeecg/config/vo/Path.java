package org.jeecg.config.vo;

import lombok.Data;

/**
 * The local folders: uploads and the web app.
 */
@Data
public class Path {

    private String upload;

    private String webapp;
}
