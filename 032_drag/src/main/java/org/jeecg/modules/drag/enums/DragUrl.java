/*
 * Pairs each dashboard editing request path with a display title, and getAllUrls gathers every
 * path into one list.
 */
package org.jeecg.modules.drag.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum DragUrl {

  ADD_DATASOURCE_URL("/drag/onlDragDataSource/add", "新建数据源"),
  ADD_DATASET_URL("/drag/onlDragDatasetHead/add", "新建数据集"),
  ADD_DRAG_URL("/drag/page/add", "新建仪表盘"),
  SAVE_DRAG_URL("/drag/page/edit", "保存仪表盘"),
  COPY_DRAG_URL("/drag/page/copyPage", "复制仪表盘"),
  
  ;
  
  private String url;
  private String title;
  
  public static DragUrl[] getAll() {
    return values().clone();
  }

  /**
   * Resolves by constant name such as "ADD_DRAG_URL", not by path; an unknown name throws
   * IllegalArgumentException.
   */
  public static DragUrl fromName(final String name) {
    return Enum.valueOf(DragUrl.class, name);
  }

  public String getUrl() {
    return this.url;
  }

  public void setUrl(final String url) {
    this.url = url;
  }

  public String getTitle() {
    return this.title;
  }

  public void setTitle(final String title) {
    this.title = title;
  }

  DragUrl(final String url, final String title) {
    this.url = url;
    this.title = title;
  }

  /**
   * 获取所有的url
   * @return 所有的url
   */
  public static List<String> getAllUrls() {
    // Builds a new list on each call in declaration order, starting with
    // "/drag/onlDragDataSource/add"; adding a constant adds its path here with no other change.
    return Arrays.stream(getAll()).map(DragUrl::getUrl).collect(Collectors.toList());
  }

}
