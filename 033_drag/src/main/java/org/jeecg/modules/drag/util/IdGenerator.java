package org.jeecg.modules.drag.util;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

/**
 * New ids of the dashboards' components.
 */
public class IdGenerator {

    public static String nextId() {
        return IdWorker.getIdStr();
    }
}
