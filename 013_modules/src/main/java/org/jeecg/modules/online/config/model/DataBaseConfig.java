package org.jeecg.modules.online.config.model;

/** The database an online form's table is made in. */
public class DataBaseConfig {
}
