/*
 * Holds what preparing DDL produces: the combined DDL text, metadata rows still to insert, and
 * rows already stored.
 */
package org.jeecg.modules.jmreport.ai.tablemeta.entity;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.modules.chat2bi.meta.entity.Chat2biTableMeta;

public class PreparedDdl {

    /** 合并后的 DDL 文本 */
    public final StringBuilder combinedDdl = new StringBuilder();

    /** 待 INSERT 的表元数据 */
    public final List<Chat2biTableMeta> pendingInserts = new ArrayList<>();

    /** 已存在、命中缓存的表元数据 */
    public final List<Chat2biTableMeta> cacheHits = new ArrayList<>();
}
