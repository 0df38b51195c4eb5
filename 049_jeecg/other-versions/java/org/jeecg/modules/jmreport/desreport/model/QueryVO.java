/*
 * Holds one report query parameter: its name, title, data source code and text, dictionary
 * options, format and order. Lists of these sort ascending by sort, with a missing sort treated as
 * 999. The six-argument constructor uses the name as the title when the title is null or empty,
 * and turns paramSearch off. setRealType also copies a "time" real type into type.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;

@Data
public class QueryVO implements Serializable, Comparable<QueryVO> {
   private static final long serialVersionUID = 1595756015382100119L;
   private String title;
   private String name;
   private String dbCode;
   private String dbText;
   private Boolean duplicate;
   private String type;
   private String realType;
   private Integer mode;
   private String defaultValue;
   private Boolean paramSearch;
   private List<JmDictModel> dictList;
   private Integer sort;
   private String format;
   private String dictCode;
   private String loadTree;
   private String loadTreeByValue;
   private Boolean required = false;

   @Override
   public int compareTo(QueryVO queryVO) {
      // The constructors leave sort unset; an unset sort counts as 999, like setSort(null).
      int a = this.sort == null ? 999 : this.sort;
      int b = queryVO.getSort() == null ? 999 : queryVO.getSort();
      // Ascending order: a sort of 1 against an unset sort gives 1 - 999 = -998, so the one with a
      // set sort comes first.
      return a - b;
   }

   public void setSort(Integer sort) {
      if (null == sort) {
         // A null sort is stored as 999, which puts parameters without an explicit order after
         // those with one.
         this.sort = 999;
      } else {
         this.sort = sort;
      }
   }

   public void setRealType(String realType) {
      this.realType = realType;
      // Only "time" overwrites type; any other real type leaves type as it was.
      if ("time".equals(realType)) {
         this.type = realType;
      }
   }

   public QueryVO() {
   }

   public QueryVO(String name, String title, String type, Integer mode, String dbCode, String dbText) {
      this.name = name;
      if (null != title && !"".equals(title)) {
         this.title = title;
      } else {
         this.title = name;
      }
      this.type = type;
      this.mode = mode;
      this.dbCode = dbCode;
      this.dbText = dbText;
      this.paramSearch = false;
   }
}
