package org.jeecg.modules.chat2bi.mongo;

/**
 * NoSQL 数据源访问异常，带错误类别；只有 SQL 本身被拒绝或不支持时改写 SQL 可重试。
 */
public class NosqlException extends RuntimeException {

    public enum ErrorCode {
        /** 数据源配置有误 */
        CONFIG,
        /** 连接失败 */
        CONNECT,
        /** 超时或繁忙 */
        TIMEOUT,
        /** SQL 被安全规则拒绝 */
        REJECTED,
        /** SQL 写法不支持 */
        UNSUPPORTED,
        /** NoSQL 能力不可用 */
        UNAVAILABLE,
        /** 内部错误 */
        INTERNAL
    }

    private final ErrorCode errorCode;

    public NosqlException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public NosqlException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** 改写 SQL 后能否重试：仅被拒绝或不支持的写法 */
    public boolean isRetryable() {
        return errorCode == ErrorCode.REJECTED || errorCode == ErrorCode.UNSUPPORTED;
    }
}
