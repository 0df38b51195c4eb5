/*
 * Returns the numeric id from MyBatis-Plus IdWorker.getId as a decimal string, for callers that
 * keep ids as text.
 */
package org.jeecg.modules.online.low.util;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

/**
 * @Description: low应用id生成器
 */
public class IdGenerator {

    /**
     * @Description: 雪花算法生成id
     */
    public static String generateId(){
       org.jeecg.modules.common.base.check.RuntimeChecker.check();
        long id = IdWorker.getId();
        return String.valueOf(id);
    }
}
