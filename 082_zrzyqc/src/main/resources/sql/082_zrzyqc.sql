-- 082_zrzyqc: enterprises, land-use reports (and their drafts), feedback. Columns follow the entity fields.

CREATE TABLE IF NOT EXISTS qc_qyxx (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  create_by VARCHAR(50), create_time DATETIME, update_by VARCHAR(50), update_time DATETIME,
  sys_org_code VARCHAR(64) COMMENT '所属部门',
  qymc VARCHAR(200) COMMENT '企业名称', qybm VARCHAR(64) COMMENT '企业编码', org_code VARCHAR(64) COMMENT '机构编码',
  tyshxybm VARCHAR(64) COMMENT '统一社会信用编码', sjdw VARCHAR(200) COMMENT '上级单位', sjdwdm VARCHAR(64) COMMENT '上级单位代码',
  jglx VARCHAR(32) COMMENT '机构类型', sfsb INT DEFAULT 0 COMMENT '是否上报', shzt VARCHAR(16) COMMENT '审核状态',
  shren VARCHAR(50) COMMENT '审核人', shrq DATETIME COMMENT '审核日期', shsj DATETIME COMMENT '审核时间'
) COMMENT '企业信息表';

CREATE TABLE IF NOT EXISTS qc_ssgqzysytdqk (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  create_by VARCHAR(50), create_time DATETIME, update_by VARCHAR(50), update_time DATETIME,
  sys_org_code VARCHAR(64) COMMENT '所属部门',
  dk VARCHAR(200) COMMENT '地块名称', dkbh VARCHAR(64) COMMENT '地块编号', wjbh VARCHAR(200) COMMENT '证书/合同/文件编号',
  tdsyqr VARCHAR(200) COMMENT '土地使用权人',
  sjzytdmj DOUBLE COMMENT '实际占用土地面积', qzpzsymj DOUBLE COMMENT '其中证载使用土地面积',
  sjsyjzmj DOUBLE COMMENT '实际使用建筑面积', qzpzsymj2 DOUBLE COMMENT '其中证载使用建筑面积',
  syqsyfs VARCHAR(32) COMMENT '取得方式', xzqh VARCHAR(64) COMMENT '行政区划', zlwz VARCHAR(255) COMMENT '坐落位置',
  sjyt VARCHAR(64) COMMENT '实际用途', qsqssj DATE COMMENT '权属起始时间', qsdqsj DATE COMMENT '权属到期时间',
  tdsyxz VARCHAR(32) COMMENT '土地使用现状', dbdycfqk VARCHAR(32) COMMENT '担保、抵押、查封情况', bz VARCHAR(500) COMMENT '备注',
  sfsb INT DEFAULT 0 COMMENT '是否上报', qsqx VARCHAR(32), shsj DATETIME COMMENT '审核时间', qyssqk VARCHAR(32),
  sjzytdmjdw VARCHAR(16), sjsyjzmjdw VARCHAR(16), pzyt VARCHAR(64), czcjqk VARCHAR(32), zslx VARCHAR(32), shyj VARCHAR(500),
  shzt VARCHAR(16) COMMENT '审核状态', shren VARCHAR(50) COMMENT '审核人', shrq DATETIME COMMENT '审核日期',
  zbwzxgzmcl VARCHAR(500) COMMENT '佐证文件相关证明材料', tyshxydm VARCHAR(64) COMMENT '统一社会信用代码',
  sjdw VARCHAR(200) COMMENT '上级单位', jglx VARCHAR(32) COMMENT '机构类型', wjlx VARCHAR(32) COMMENT '文件类型'
) COMMENT '省属国企占用使用土地情况调查';

CREATE TABLE IF NOT EXISTS qc_ssgqzysytdqkzc (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  create_by VARCHAR(50), create_time DATETIME, update_by VARCHAR(50), update_time DATETIME,
  sys_org_code VARCHAR(64) COMMENT '所属部门',
  dk VARCHAR(200) COMMENT '地块名称', dkbh VARCHAR(64) COMMENT '地块编号', wjbh VARCHAR(200) COMMENT '证书/合同/文件编号',
  tdsyqr VARCHAR(200) COMMENT '土地使用权人',
  sjzytdmj DOUBLE COMMENT '实际占用土地面积', qzpzsymj DOUBLE COMMENT '其中证载使用土地面积',
  sjsyjzmj DOUBLE COMMENT '实际使用建筑面积', qzpzsymj2 DOUBLE COMMENT '其中证载使用建筑面积',
  syqsyfs VARCHAR(32) COMMENT '取得方式', xzqh VARCHAR(64) COMMENT '行政区划', zlwz VARCHAR(255) COMMENT '坐落位置',
  sjyt VARCHAR(64) COMMENT '实际用途', qsqssj DATE COMMENT '权属起始时间', qsdqsj DATE COMMENT '权属到期时间',
  tdsyxz VARCHAR(32) COMMENT '土地使用现状', dbdycfqk VARCHAR(32) COMMENT '担保、抵押、查封情况', bz VARCHAR(500) COMMENT '备注',
  sfsb INT DEFAULT 0 COMMENT '是否上报', qsqx VARCHAR(32), shsj DATETIME COMMENT '审核时间', qyssqk VARCHAR(32),
  sjzytdmjdw VARCHAR(16), sjsyjzmjdw VARCHAR(16), pzyt VARCHAR(64), czcjqk VARCHAR(32), zslx VARCHAR(32), shyj VARCHAR(500)
) COMMENT '地块暂存';

CREATE TABLE IF NOT EXISTS qc_qywtfk (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  create_by VARCHAR(50), create_time DATETIME,
  sys_org_code VARCHAR(64) COMMENT '所属部门',
  wtlx VARCHAR(32) COMMENT '问题类型', wtnr VARCHAR(1000) COMMENT '问题内容',
  wtzt INT DEFAULT 0 COMMENT '问题状态', sftgsh VARCHAR(16) COMMENT '是否通过审核'
) COMMENT '企业问题反馈';
