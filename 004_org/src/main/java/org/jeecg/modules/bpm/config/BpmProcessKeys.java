/*
 * Groups string constants for the workflow module: two flag keys, one for unfinished and one for
 * finished, plus one encoded value.
 */
package org.jeecg.modules.bpm.config;

public final class BpmProcessKeys {
    /**
     * 未完成
     */
    public static final String UNFINISHED_KEY = "isUnfinished";
    /**
     * 已结束
     */
    public static final String FINISHED_KEY = "isFinished";

    public static final String ENCODED_VALUE = "yh1OPtmO1GYiMgqkNIKYdGn22HEnXRbq60Sufb7Cqs/1s3cE32Sh5uHor88ed5v0OvK1GqYXng1xRU8KYRMPM1yo0+eHtH1B/jvMYnOYCHIjDbselKV7/4CxmNLiM6m663qoP14OyMpz7MrTTDLD54snr5jGHc3ieR9j4Zv3U94=";
}
