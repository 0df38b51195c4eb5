package org.jeecg.common.modules.redis.listener;

import org.jeecg.common.base.BaseMap;

/**
 * A bean that receives the messages JeecgRedisClient sends under the bean's name.
 */
public interface JeecgRedisListener {

    void onMessage(BaseMap message);
}
