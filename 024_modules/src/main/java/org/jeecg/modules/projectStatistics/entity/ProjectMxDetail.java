/*
 * Holds one detail row for a project that is under way: text fields for identity, people, dates
 * and cost figures, a list of BusDivisionLabour entries and a map of contract values. Setters
 * store the given references and getters hand the same references back, so the list and the map
 * are shared with the caller, not copied. The equals, hashCode and toString methods all cover the
 * same eighteen fields in the same order, which keeps equal objects hashing alike. The canEqual
 * hook keeps equality symmetric when a subclass adds state.
 */
package org.jeecg.modules.projectStatistics.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusDivisionLabour;

/**
 *  项目执行中明细
 */
public class ProjectMxDetail implements Serializable{

	/**
	 * Fixed at 1L, so older serialized instances still deserialize after compatible edits.
	 * Serialization succeeds only if the list elements and the map values are serializable
	 * themselves.
	 */
	private static final long serialVersionUID = 1L;
	/**项目开始时间*/
	private String projectStart;
	/**项目编号*/
	private String itemNo;
	/**承接部门*/
	private String taskBearingDepartment;
	/**项目负责人*/
	private String projectLeader;
	/**项目名称*/
	private String name;
	/**项目分类*/
	private String projectClassification;
	/**方案编制完成时间*/
	private String proposalFinsh;
	/**用户性质*/
	private String natureContract;

	/**工作节点*/
	private List<BusDivisionLabour> divisionLabour;

	/**项目专员*/
	private String xmzName;
	/**项目预计资金*/
	private String estimatedProjectFunds;
	/**申请预支资金*/
	private String applicationAdvanceFunds;
	/**项目直接成本*/
	private String directCost;
	/**项目间接成本*/
	private String indirectCosts;
	/**专家直接费*/
	private String cehDirectCost;
	/**次项目间接成本*/
	private String cehIndirectCosts;
	/**外包对比栏*/
	private String cehOutsourcingComparisonColumn;
	/**合同信息*/
	private Map<String, Object> htMap;

	public String getProjectStart() {
		return this.projectStart;
	}

	public String getItemNo() {
		return this.itemNo;
	}

	public String getTaskBearingDepartment() {
		return this.taskBearingDepartment;
	}

	public String getProjectLeader() {
		return this.projectLeader;
	}

	public String getName() {
		return this.name;
	}

	public String getProjectClassification() {
		return this.projectClassification;
	}

	public String getProposalFinsh() {
		return this.proposalFinsh;
	}

	public String getNatureContract() {
		return this.natureContract;
	}

	/**
	 * Returns the stored list itself, so adding to or removing from it changes this object's
	 * state, equality and hash.
	 */
	public List<BusDivisionLabour> getDivisionLabour() {
		return this.divisionLabour;
	}

	public String getXmzName() {
		return this.xmzName;
	}

	public String getEstimatedProjectFunds() {
		return this.estimatedProjectFunds;
	}

	public String getApplicationAdvanceFunds() {
		return this.applicationAdvanceFunds;
	}

	public String getDirectCost() {
		return this.directCost;
	}

	public String getIndirectCosts() {
		return this.indirectCosts;
	}

	public String getCehDirectCost() {
		return this.cehDirectCost;
	}

	public String getCehIndirectCosts() {
		return this.cehIndirectCosts;
	}

	public String getCehOutsourcingComparisonColumn() {
		return this.cehOutsourcingComparisonColumn;
	}

	/**
	 * Returns the stored map itself; edits by the caller show up here.
	 */
	public Map<String, Object> getHtMap() {
		return this.htMap;
	}

	public void setProjectStart(final String projectStart) {
		this.projectStart = projectStart;
	}

	public void setItemNo(final String itemNo) {
		this.itemNo = itemNo;
	}

	public void setTaskBearingDepartment(final String taskBearingDepartment) {
		this.taskBearingDepartment = taskBearingDepartment;
	}

	public void setProjectLeader(final String projectLeader) {
		this.projectLeader = projectLeader;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setProjectClassification(final String projectClassification) {
		this.projectClassification = projectClassification;
	}

	public void setProposalFinsh(final String proposalFinsh) {
		this.proposalFinsh = proposalFinsh;
	}

	public void setNatureContract(final String natureContract) {
		this.natureContract = natureContract;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, and accepts null.
	 */
	public void setDivisionLabour(final List<BusDivisionLabour> divisionLabour) {
		this.divisionLabour = divisionLabour;
	}

	public void setXmzName(final String xmzName) {
		this.xmzName = xmzName;
	}

	public void setEstimatedProjectFunds(final String estimatedProjectFunds) {
		this.estimatedProjectFunds = estimatedProjectFunds;
	}

	public void setApplicationAdvanceFunds(final String applicationAdvanceFunds) {
		this.applicationAdvanceFunds = applicationAdvanceFunds;
	}

	public void setDirectCost(final String directCost) {
		this.directCost = directCost;
	}

	public void setIndirectCosts(final String indirectCosts) {
		this.indirectCosts = indirectCosts;
	}

	public void setCehDirectCost(final String cehDirectCost) {
		this.cehDirectCost = cehDirectCost;
	}

	public void setCehIndirectCosts(final String cehIndirectCosts) {
		this.cehIndirectCosts = cehIndirectCosts;
	}

	public void setCehOutsourcingComparisonColumn(final String cehOutsourcingComparisonColumn) {
		this.cehOutsourcingComparisonColumn = cehOutsourcingComparisonColumn;
	}

	/**
	 * Keeps the caller's map reference; later edits by the caller change this object too.
	 */
	public void setHtMap(final Map<String, Object> htMap) {
		this.htMap = htMap;
	}

	@Override
	public String toString() {
		// Null fields print as "null". The list and the map print through their own toString, so a
		// long list of nodes makes a long string.
		return "ProjectMxDetail(projectStart=" + this.getProjectStart() + ", itemNo=" + this.getItemNo() + ", taskBearingDepartment=" + this.getTaskBearingDepartment() + ", projectLeader=" + this.getProjectLeader() + ", name=" + this.getName() + ", projectClassification=" + this.getProjectClassification() + ", proposalFinsh=" + this.getProposalFinsh() + ", natureContract=" + this.getNatureContract() + ", divisionLabour=" + this.getDivisionLabour() + ", xmzName=" + this.getXmzName() + ", estimatedProjectFunds=" + this.getEstimatedProjectFunds() + ", applicationAdvanceFunds=" + this.getApplicationAdvanceFunds() + ", directCost=" + this.getDirectCost() + ", indirectCosts=" + this.getIndirectCosts() + ", cehDirectCost=" + this.getCehDirectCost() + ", cehIndirectCosts=" + this.getCehIndirectCosts() + ", cehOutsourcingComparisonColumn=" + this.getCehOutsourcingComparisonColumn() + ", htMap=" + this.getHtMap() + ")";
	}

	@Override
	public boolean equals(final Object o) {
		// The same instance is equal to itself without comparing any fields.
		if (o == this) return true;
		// instanceof is false for null, so null and objects of other types are rejected here.
		if (!(o instanceof ProjectMxDetail)) return false;
		final ProjectMxDetail other = (ProjectMxDetail) o;
		// Asks the other object whether it accepts this one. If a subclass overrides canEqual to
		// require its own type, then base.equals(sub) and sub.equals(base) both return false,
		// which keeps the relation symmetric.
		if (!other.canEqual((Object) this)) return false;
		final Object this$projectStart = this.getProjectStart();
		final Object other$projectStart = other.getProjectStart();
		// Null-safe comparison used for every field: two nulls match, a single null does not, and
		// otherwise the field's own equals decides.
		if (this$projectStart == null ? other$projectStart != null : !this$projectStart.equals(other$projectStart))
			return false;
		final Object this$itemNo = this.getItemNo();
		final Object other$itemNo = other.getItemNo();
		if (this$itemNo == null ? other$itemNo != null : !this$itemNo.equals(other$itemNo)) return false;
		final Object this$taskBearingDepartment = this.getTaskBearingDepartment();
		final Object other$taskBearingDepartment = other.getTaskBearingDepartment();
		if (this$taskBearingDepartment == null ? other$taskBearingDepartment != null : !this$taskBearingDepartment.equals(other$taskBearingDepartment))
			return false;
		final Object this$projectLeader = this.getProjectLeader();
		final Object other$projectLeader = other.getProjectLeader();
		if (this$projectLeader == null ? other$projectLeader != null : !this$projectLeader.equals(other$projectLeader))
			return false;
		final Object this$name = this.getName();
		final Object other$name = other.getName();
		if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
		final Object this$projectClassification = this.getProjectClassification();
		final Object other$projectClassification = other.getProjectClassification();
		if (this$projectClassification == null ? other$projectClassification != null : !this$projectClassification.equals(other$projectClassification))
			return false;
		final Object this$proposalFinsh = this.getProposalFinsh();
		final Object other$proposalFinsh = other.getProposalFinsh();
		if (this$proposalFinsh == null ? other$proposalFinsh != null : !this$proposalFinsh.equals(other$proposalFinsh))
			return false;
		final Object this$natureContract = this.getNatureContract();
		final Object other$natureContract = other.getNatureContract();
		if (this$natureContract == null ? other$natureContract != null : !this$natureContract.equals(other$natureContract))
			return false;
		final Object this$divisionLabour = this.getDivisionLabour();
		final Object other$divisionLabour = other.getDivisionLabour();
		// List.equals requires the same size and pairwise equal elements in the same order, so
		// reordering the nodes breaks equality.
		if (this$divisionLabour == null ? other$divisionLabour != null : !this$divisionLabour.equals(other$divisionLabour))
			return false;
		final Object this$xmzName = this.getXmzName();
		final Object other$xmzName = other.getXmzName();
		if (this$xmzName == null ? other$xmzName != null : !this$xmzName.equals(other$xmzName)) return false;
		final Object this$estimatedProjectFunds = this.getEstimatedProjectFunds();
		final Object other$estimatedProjectFunds = other.getEstimatedProjectFunds();
		if (this$estimatedProjectFunds == null ? other$estimatedProjectFunds != null : !this$estimatedProjectFunds.equals(other$estimatedProjectFunds))
			return false;
		final Object this$applicationAdvanceFunds = this.getApplicationAdvanceFunds();
		final Object other$applicationAdvanceFunds = other.getApplicationAdvanceFunds();
		if (this$applicationAdvanceFunds == null ? other$applicationAdvanceFunds != null : !this$applicationAdvanceFunds.equals(other$applicationAdvanceFunds))
			return false;
		final Object this$directCost = this.getDirectCost();
		final Object other$directCost = other.getDirectCost();
		if (this$directCost == null ? other$directCost != null : !this$directCost.equals(other$directCost))
			return false;
		final Object this$indirectCosts = this.getIndirectCosts();
		final Object other$indirectCosts = other.getIndirectCosts();
		if (this$indirectCosts == null ? other$indirectCosts != null : !this$indirectCosts.equals(other$indirectCosts))
			return false;
		final Object this$cehDirectCost = this.getCehDirectCost();
		final Object other$cehDirectCost = other.getCehDirectCost();
		if (this$cehDirectCost == null ? other$cehDirectCost != null : !this$cehDirectCost.equals(other$cehDirectCost))
			return false;
		final Object this$cehIndirectCosts = this.getCehIndirectCosts();
		final Object other$cehIndirectCosts = other.getCehIndirectCosts();
		if (this$cehIndirectCosts == null ? other$cehIndirectCosts != null : !this$cehIndirectCosts.equals(other$cehIndirectCosts))
			return false;
		final Object this$cehOutsourcingComparisonColumn = this.getCehOutsourcingComparisonColumn();
		final Object other$cehOutsourcingComparisonColumn = other.getCehOutsourcingComparisonColumn();
		if (this$cehOutsourcingComparisonColumn == null ? other$cehOutsourcingComparisonColumn != null : !this$cehOutsourcingComparisonColumn.equals(other$cehOutsourcingComparisonColumn))
			return false;
		final Object this$htMap = this.getHtMap();
		final Object other$htMap = other.getHtMap();
		// Last field compared. Reaching the end means all eighteen fields matched.
		if (this$htMap == null ? other$htMap != null : !this$htMap.equals(other$htMap)) return false;
		return true;
	}

	/**
	 * Subclasses that add fields can override this to refuse comparison with plain instances.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof ProjectMxDetail;
	}

	@Override
	public int hashCode() {
		// Combines the fields in the order equals checks them. Each step multiplies the running
		// value by 59 and adds the field's hash, with 43 used for null. Int overflow wraps
		// silently, which is harmless for hashing.
		final int PRIME = 59;
		int result = 1;
		final Object $projectStart = this.getProjectStart();
		// Example with projectStart null: result = 1 * 59 + 43 = 102. If itemNo is also null, it
		// becomes 102 * 59 + 43 = 6061.
		result = result * PRIME + ($projectStart == null ? 43 : $projectStart.hashCode());
		final Object $itemNo = this.getItemNo();
		result = result * PRIME + ($itemNo == null ? 43 : $itemNo.hashCode());
		final Object $taskBearingDepartment = this.getTaskBearingDepartment();
		result = result * PRIME + ($taskBearingDepartment == null ? 43 : $taskBearingDepartment.hashCode());
		final Object $projectLeader = this.getProjectLeader();
		result = result * PRIME + ($projectLeader == null ? 43 : $projectLeader.hashCode());
		final Object $name = this.getName();
		result = result * PRIME + ($name == null ? 43 : $name.hashCode());
		final Object $projectClassification = this.getProjectClassification();
		result = result * PRIME + ($projectClassification == null ? 43 : $projectClassification.hashCode());
		final Object $proposalFinsh = this.getProposalFinsh();
		result = result * PRIME + ($proposalFinsh == null ? 43 : $proposalFinsh.hashCode());
		final Object $natureContract = this.getNatureContract();
		result = result * PRIME + ($natureContract == null ? 43 : $natureContract.hashCode());
		final Object $divisionLabour = this.getDivisionLabour();
		// Uses the list's element-based hash, so equal lists with equal elements in the same order
		// give the same value, matching equals.
		result = result * PRIME + ($divisionLabour == null ? 43 : $divisionLabour.hashCode());
		final Object $xmzName = this.getXmzName();
		result = result * PRIME + ($xmzName == null ? 43 : $xmzName.hashCode());
		final Object $estimatedProjectFunds = this.getEstimatedProjectFunds();
		result = result * PRIME + ($estimatedProjectFunds == null ? 43 : $estimatedProjectFunds.hashCode());
		final Object $applicationAdvanceFunds = this.getApplicationAdvanceFunds();
		result = result * PRIME + ($applicationAdvanceFunds == null ? 43 : $applicationAdvanceFunds.hashCode());
		final Object $directCost = this.getDirectCost();
		result = result * PRIME + ($directCost == null ? 43 : $directCost.hashCode());
		final Object $indirectCosts = this.getIndirectCosts();
		result = result * PRIME + ($indirectCosts == null ? 43 : $indirectCosts.hashCode());
		final Object $cehDirectCost = this.getCehDirectCost();
		result = result * PRIME + ($cehDirectCost == null ? 43 : $cehDirectCost.hashCode());
		final Object $cehIndirectCosts = this.getCehIndirectCosts();
		result = result * PRIME + ($cehIndirectCosts == null ? 43 : $cehIndirectCosts.hashCode());
		final Object $cehOutsourcingComparisonColumn = this.getCehOutsourcingComparisonColumn();
		result = result * PRIME + ($cehOutsourcingComparisonColumn == null ? 43 : $cehOutsourcingComparisonColumn.hashCode());
		final Object $htMap = this.getHtMap();
		// Hashes the map by its contents, so mutating the map afterward changes this result.
		result = result * PRIME + ($htMap == null ? 43 : $htMap.hashCode());
		return result;
	}
}
