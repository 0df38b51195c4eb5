-- 082_zrzyqc: enterprises, land-use reports (and their drafts), feedback. Columns follow the entity fields.

-- 企业信息表
CREATE TABLE IF NOT EXISTS qc_qyxx (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  create_by VARCHAR(50), create_time DATETIME, update_by VARCHAR(50), update_time DATETIME,
  sys_org_code VARCHAR(64), -- 所属部门
  qymc VARCHAR(200), qybm VARCHAR(64), org_code VARCHAR(64), -- qymc: 企业名称; qybm: 企业编码; org_code: 机构编码
  tyshxybm VARCHAR(64), sjdw VARCHAR(200), sjdwdm VARCHAR(64), -- tyshxybm: 统一社会信用编码; sjdw: 上级单位; sjdwdm: 上级单位代码
  jglx VARCHAR(32), sfsb INT DEFAULT 0, shzt VARCHAR(16), -- jglx: 机构类型; sfsb: 是否上报; shzt: 审核状态
  shren VARCHAR(50), shrq DATETIME, shsj DATETIME -- shren: 审核人; shrq: 审核日期; shsj: 审核时间
);

-- 省属国企占用使用土地情况调查
CREATE TABLE IF NOT EXISTS qc_ssgqzysytdqk (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  create_by VARCHAR(50), create_time DATETIME, update_by VARCHAR(50), update_time DATETIME,
  sys_org_code VARCHAR(64), -- 所属部门
  dk VARCHAR(200), dkbh VARCHAR(64), wjbh VARCHAR(200), -- dk: 地块名称; dkbh: 地块编号; wjbh: 证书/合同/文件编号
  tdsyqr VARCHAR(200), -- 土地使用权人
  sjzytdmj DOUBLE, qzpzsymj DOUBLE, -- sjzytdmj: 实际占用土地面积; qzpzsymj: 其中证载使用土地面积
  sjsyjzmj DOUBLE, qzpzsymj2 DOUBLE, -- sjsyjzmj: 实际使用建筑面积; qzpzsymj2: 其中证载使用建筑面积
  syqsyfs VARCHAR(32), xzqh VARCHAR(64), zlwz VARCHAR(255), -- syqsyfs: 取得方式; xzqh: 行政区划; zlwz: 坐落位置
  sjyt VARCHAR(64), qsqssj DATE, qsdqsj DATE, -- sjyt: 实际用途; qsqssj: 权属起始时间; qsdqsj: 权属到期时间
  tdsyxz VARCHAR(32), dbdycfqk VARCHAR(32), bz VARCHAR(500), -- tdsyxz: 土地使用现状; dbdycfqk: 担保、抵押、查封情况; bz: 备注
  sfsb INT DEFAULT 0, qsqx VARCHAR(32), shsj DATETIME, qyssqk VARCHAR(32), -- sfsb: 是否上报; shsj: 审核时间
  sjzytdmjdw VARCHAR(16), sjsyjzmjdw VARCHAR(16), pzyt VARCHAR(64), czcjqk VARCHAR(32), zslx VARCHAR(32), shyj VARCHAR(500),
  shzt VARCHAR(16), shren VARCHAR(50), shrq DATETIME, -- shzt: 审核状态; shren: 审核人; shrq: 审核日期
  zbwzxgzmcl VARCHAR(500), tyshxydm VARCHAR(64), -- zbwzxgzmcl: 佐证文件相关证明材料; tyshxydm: 统一社会信用代码
  sjdw VARCHAR(200), jglx VARCHAR(32), wjlx VARCHAR(32) -- sjdw: 上级单位; jglx: 机构类型; wjlx: 文件类型
);

-- 地块暂存
CREATE TABLE IF NOT EXISTS qc_ssgqzysytdqkzc (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  create_by VARCHAR(50), create_time DATETIME, update_by VARCHAR(50), update_time DATETIME,
  sys_org_code VARCHAR(64), -- 所属部门
  dk VARCHAR(200), dkbh VARCHAR(64), wjbh VARCHAR(200), -- dk: 地块名称; dkbh: 地块编号; wjbh: 证书/合同/文件编号
  tdsyqr VARCHAR(200), -- 土地使用权人
  sjzytdmj DOUBLE, qzpzsymj DOUBLE, -- sjzytdmj: 实际占用土地面积; qzpzsymj: 其中证载使用土地面积
  sjsyjzmj DOUBLE, qzpzsymj2 DOUBLE, -- sjsyjzmj: 实际使用建筑面积; qzpzsymj2: 其中证载使用建筑面积
  syqsyfs VARCHAR(32), xzqh VARCHAR(64), zlwz VARCHAR(255), -- syqsyfs: 取得方式; xzqh: 行政区划; zlwz: 坐落位置
  sjyt VARCHAR(64), qsqssj DATE, qsdqsj DATE, -- sjyt: 实际用途; qsqssj: 权属起始时间; qsdqsj: 权属到期时间
  tdsyxz VARCHAR(32), dbdycfqk VARCHAR(32), bz VARCHAR(500), -- tdsyxz: 土地使用现状; dbdycfqk: 担保、抵押、查封情况; bz: 备注
  sfsb INT DEFAULT 0, qsqx VARCHAR(32), shsj DATETIME, qyssqk VARCHAR(32), -- sfsb: 是否上报; shsj: 审核时间
  sjzytdmjdw VARCHAR(16), sjsyjzmjdw VARCHAR(16), pzyt VARCHAR(64), czcjqk VARCHAR(32), zslx VARCHAR(32), shyj VARCHAR(500)
);

-- 企业问题反馈
CREATE TABLE IF NOT EXISTS qc_qywtfk (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  create_by VARCHAR(50), create_time DATETIME,
  sys_org_code VARCHAR(64), -- 所属部门
  wtlx VARCHAR(32), wtnr VARCHAR(1000), -- wtlx: 问题类型; wtnr: 问题内容
  wtzt INT DEFAULT 0, sftgsh VARCHAR(16) -- wtzt: 问题状态; sftgsh: 是否通过审核
);
