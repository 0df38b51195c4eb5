/*
 * Constants for API handling: retry counts, HTTP-style status codes, 1/0/2 flags, request header
 * names, field names, sort keywords, mode names, and the strings one, zero and seven.
 */
package org.jeecg.modules.drag.constant;

public interface ApiConstants {

    
    int defaultRetryCount = 2;
    
    int maxRetryCount = 2;
    

    /**
     * These are Integer objects, so compare them with equals rather than ==; == on boxed values
     * outside -128 to 127, such as 200 or 500, may be false.
     */
    Integer serverErrorCode = 500;

    Integer notFoundCode = 404;

    Integer okCode = 200;

    Integer notExtendedCode = 510;

    Integer enabledFlag = 1;

    Integer disabledFlag = 0;
    
    Integer pendingFlag = 2;
    
    
    String accessTokenHeader = "X-Access-Token";

    String signHeader = "X-Sign";

    String timestampHeader = "X-TIMESTAMP";

    String tenantIdHeader = "X-Tenant-Id";
    
    
    String createdField = "created";
    
    String tenantField = "tenant";
    
    
    String sysUserCodeVariable = "SYSTEM_VARIABLE__SYS_USER_CODE";
    
    
    String dictTextSuffix = "_dictText";
    

    String ascOrder = "ASC";

    String descOrder = "DESC";


    String forwardedSchemeHeader = "X-Forwarded-Scheme";

    String backupMode = "backup";

    String coverMode = "cover";

    String errorMsgKey = "errorMsg";

    String sevenValue = "7";

    String oneValue = "1";

    String zeroValue = "0";

    String enabledFlagAlt = "1";

    String enabledFlagSecond = "1";

    String enabledFlagThird = "1";

    String handlerNameKey = "handlerName";


    String dragRedisTopic = "drag_redis_topic";

}
