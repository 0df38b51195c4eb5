/*
 * A serializable Lombok bean holding the request side (address, method, headers, body, time) and
 * the response side (code, body, time) of one call; every field starts null and is set through the
 * generated setters.
 */
package org.jeecg.common.api.dto;

import java.io.Serializable;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One call of an outside API, for the API log.
 */
@Data
@NoArgsConstructor
public class LogApiDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String apiCode;
    private String apiName;
    private String apiUrl;
    private String reqMethod;
    private String reqType;
    private String reqHeader;
    private String reqBody;
    private Date reqTime;
    private String resCode;
    private String resBody;
    private Date resTime;
}
