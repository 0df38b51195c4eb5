package org.jeecg.modules.online.config.model;

/** A field of an online report's query, as its conditions are added to the SQL. */
public class OnlineFieldConfig {
}
