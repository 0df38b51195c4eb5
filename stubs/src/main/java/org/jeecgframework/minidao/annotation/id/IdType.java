// Stand-in for the outside library org.jeecgframework.minidao, written from this project's callers only.
package org.jeecgframework.minidao.annotation.id;

/** How a {@link TableId} is filled. */
public enum IdType {
    /** an id of {@link org.jeecgframework.minidao.util.SnowflakeIdWorker} */
    ID_WORKER
}
