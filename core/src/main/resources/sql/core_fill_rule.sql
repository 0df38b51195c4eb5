-- Fill rules: a rule code names the IFillRuleHandler class that FillRuleUtil runs.

CREATE TABLE IF NOT EXISTS sys_fill_rule (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  rule_name VARCHAR(100), -- 规则名称
  rule_code VARCHAR(100) NOT NULL UNIQUE, -- 规则编码
  rule_class VARCHAR(255) NOT NULL, -- 规则实现类
  rule_params VARCHAR(500) -- 规则参数（JSON）
); -- 填值规则

-- 082_zrzyqc: the enterprise number from the logged-in user's department
INSERT INTO sys_fill_rule (id, rule_name, rule_code, rule_class) SELECT 'qybh', '企业编号', 'qybh', 'org.jeecg.modules.zrzyqc.qyxx.service.qybhRule' WHERE NOT EXISTS (SELECT 1 FROM sys_fill_rule WHERE id = 'qybh');
-- 081_system: the org code and org type of a new department (WeixinUserImpl's department import)
INSERT INTO sys_fill_rule (id, rule_name, rule_code, rule_class) SELECT 'org_num_role', '部门编码', 'org_num_role', 'org.jeecg.modules.system.rule.OrgCodeRule' WHERE NOT EXISTS (SELECT 1 FROM sys_fill_rule WHERE id = 'org_num_role');