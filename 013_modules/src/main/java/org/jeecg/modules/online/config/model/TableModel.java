package org.jeecg.modules.online.config.model;

/** An online form's table definition, as its table is created or altered. */
public class TableModel {
}
