package org.jeecg.modules.extbpm.process.adapter.entity;

/**
 * The basic settings part of a designer model (FlowDesignerModel); no caller reads a member of it.
 */
public class BasicSetting {
}
