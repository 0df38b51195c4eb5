// Stand-in for the outside library org.jeecgframework.minidao, written from this project's callers only.
package org.jeecgframework.minidao.pagehelper.dialect;

/** Paging dialect chosen from a JDBC URL; its callers only create it (see MiniDaoUtil.createPageSql). */
public class PageAutoDialect {
}
