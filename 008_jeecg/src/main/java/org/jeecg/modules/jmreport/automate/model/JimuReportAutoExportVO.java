/*
 * Carries one automated report export request: a batch-wide export type and identifiers, the
 * per-report details in reportParams, a receiver email, origin fields and file sync paths. Two
 * methods reshape reportParams for different consumers. getReportParams4Py builds plain maps that
 * use the snake_case key export_type. getReportParams4ExportMore builds a fastjson array that
 * falls back to the batch export type and URL-encodes each report's query params. Both read the
 * list on every call and build new output without changing the object. equals and hashCode cover
 * all thirteen fields of the outer class, and reportParams is compared through
 * ExportReportDetail's own equals.
 */
package org.jeecg.modules.jmreport.automate.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 *
 * Automate 自动化导出 vo
 *
 */
public class JimuReportAutoExportVO implements Serializable {

    private static final long serialVersionUID = -8862850351955821972L;

    String exportLogId;

    /**
     * Batch-level export type; getReportParams4ExportMore falls back to it for any detail whose
     * own exportType is empty, while getReportParams4Py never reads it.
     */
    String exportType;

    /**
     * Kept apart from reportParams; neither reshaping method reads this list.
     */
    List<String> reportIds;

    /**
     * The source for both reshaping methods; when OkConvertUtils.isEmpty reports it empty, each
     * method returns an empty container rather than null.
     */
    List<ExportReportDetail> reportParams;

    String receiverEmail;

    private String exportFrom;

    private String fromId;

    private String fromName;

    String batchNo;

    String domain;

    String token;

    /**
     * 此报表的输出文件要同步到的其他路径
     */
    String fileSyncPath;

    /**
     * 输出文件的同步路径
     */
    String fileSyncedPath;

    /**
     * 给 py 插件的 report Params,字段 export_type 需要转下划线，才能适应py插件
     */
    public List<Map<String, Object>> getReportParams4Py(){
        // Returns a fresh ArrayList, not null, so callers can iterate or append without checking
        // first.
        if (OkConvertUtils.isEmpty(this.reportParams)) {
            return new ArrayList<>();
        }
        // The stream keeps list order and collects into a new list, one map per detail.
        return this.reportParams
                .stream().map(
                    p->{
                        // Each detail becomes a new HashMap with exactly the keys id, params and
                        // export_type. Null values stay in as entries, because HashMap accepts
                        // them. The detail's own exportType is copied as it is, with no fallback
                        // to the batch type, and sheetId is not passed on. For example, id r1 with
                        // params {a=1} and no type gives {id=r1, params={a=1}, export_type=null}.
                        Map<String, Object> pMap = new HashMap<>();
                        pMap.put("id", p.getId());
                        pMap.put("params", p.getParams());
                        pMap.put("export_type", p.getExportType());
                        return pMap;
                    }
                ).collect(Collectors.toList());
    }

    /**
     * The report params as the report export's exportMore reads them: reportId, exportType (the
     * report's own, else the batch's), sheetId, and queryParam, the params as URL-encoded JSON.
     */
    public JSONArray getReportParams4ExportMore() {
        // Created before the empty check so that empty input still returns a non-null, empty
        // JSONArray.
        JSONArray list = new JSONArray();
        if (OkConvertUtils.isEmpty(this.reportParams)) {
            return list;
        }
        // Iterates in list order, so the output array matches reportParams one item per detail,
        // including a detail whose id is null.
        for (ExportReportDetail p : this.reportParams) {
            JSONObject item = new JSONObject();
            item.put("reportId", p.getId());
            // The detail's own type wins when OkConvertUtils.isNotEmpty accepts it. For example, a
            // detail with an empty type in a batch whose exportType is "t1" gets "t1", while a
            // detail typed "t2" keeps "t2".
            item.put("exportType", OkConvertUtils.isNotEmpty(p.getExportType()) ? p.getExportType() : this.exportType);
            // sheetId is copied as it is; only this method passes it on, because
            // getReportParams4Py drops it.
            item.put("sheetId", p.getSheetId());
            // queryParam is added only when params are non-empty, so a report without params has
            // no queryParam key at all.
            if (OkConvertUtils.isNotEmpty(p.getParams())) {
                // The params map is serialised to JSON and then URL-encoded as UTF-8 so that it
                // travels as one string value. For example, {"a":"1"} becomes
                // %7B%22a%22%3A%221%22%7D, and spaces turn into +.
                item.put("queryParam", URLEncoder.encode(JSONObject.toJSONString(p.getParams()), StandardCharsets.UTF_8));
            }
            list.add(item);
        }
        return list;
    }

    public String getExportLogId() {
        return exportLogId;
    }

    public String getExportType() {
        return exportType;
    }

    public List<String> getReportIds() {
        return reportIds;
    }

    public List<ExportReportDetail> getReportParams() {
        return reportParams;
    }

    public String getReceiverEmail() {
        return receiverEmail;
    }

    public String getExportFrom() {
        return exportFrom;
    }

    public String getFromId() {
        return fromId;
    }

    public String getFromName() {
        return fromName;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public String getDomain() {
        return domain;
    }

    public String getToken() {
        return token;
    }

    public String getFileSyncPath() {
        return fileSyncPath;
    }

    public String getFileSyncedPath() {
        return fileSyncedPath;
    }

    public void setExportLogId(String exportLogId) {
        this.exportLogId = exportLogId;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    public void setReportIds(List<String> reportIds) {
        this.reportIds = reportIds;
    }

    public void setReportParams(List<ExportReportDetail> reportParams) {
        this.reportParams = reportParams;
    }

    public void setReceiverEmail(String receiverEmail) {
        this.receiverEmail = receiverEmail;
    }

    public void setExportFrom(String exportFrom) {
        this.exportFrom = exportFrom;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setFileSyncPath(String fileSyncPath) {
        this.fileSyncPath = fileSyncPath;
    }

    public void setFileSyncedPath(String fileSyncedPath) {
        this.fileSyncedPath = fileSyncedPath;
    }

    @Override
    public String toString() {
        return "JimuReportAutoExportVO(exportLogId=" + this.getExportLogId() + ", exportType=" + this.getExportType() + ", reportIds=" + this.getReportIds() + ", reportParams=" + this.getReportParams() + ", receiverEmail=" + this.getReceiverEmail() + ", exportFrom=" + this.getExportFrom() + ", fromId=" + this.getFromId() + ", fromName=" + this.getFromName() + ", batchNo=" + this.getBatchNo() + ", domain=" + this.getDomain() + ", token=" + this.getToken() + ", fileSyncPath=" + this.getFileSyncPath() + ", fileSyncedPath=" + this.getFileSyncedPath() + ")";
    }

    /**
     * A field-by-field null-aware comparison; reportIds and reportParams use List.equals, which
     * compares elements pairwise in order, so the same items in a different order are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof JimuReportAutoExportVO)) return false;
        JimuReportAutoExportVO other = (JimuReportAutoExportVO) o;
        if (!other.canEqual((Object) this)) return false;
        java.lang.String this$exportLogId = this.getExportLogId();
        java.lang.String other$exportLogId = other.getExportLogId();
        if (this$exportLogId == null ? other$exportLogId != null : !this$exportLogId.equals(other$exportLogId))
            return false;
        java.lang.String this$exportType = this.getExportType();
        java.lang.String other$exportType = other.getExportType();
        if (this$exportType == null ? other$exportType != null : !this$exportType.equals(other$exportType))
            return false;
        java.util.List<java.lang.String> this$reportIds = this.getReportIds();
        java.util.List<java.lang.String> other$reportIds = other.getReportIds();
        if (this$reportIds == null ? other$reportIds != null : !this$reportIds.equals(other$reportIds)) return false;
        java.util.List<ExportReportDetail> this$reportParams = this.getReportParams();
        java.util.List<ExportReportDetail> other$reportParams = other.getReportParams();
        if (this$reportParams == null ? other$reportParams != null : !this$reportParams.equals(other$reportParams))
            return false;
        java.lang.String this$receiverEmail = this.getReceiverEmail();
        java.lang.String other$receiverEmail = other.getReceiverEmail();
        if (this$receiverEmail == null ? other$receiverEmail != null : !this$receiverEmail.equals(other$receiverEmail))
            return false;
        java.lang.String this$exportFrom = this.getExportFrom();
        java.lang.String other$exportFrom = other.getExportFrom();
        if (this$exportFrom == null ? other$exportFrom != null : !this$exportFrom.equals(other$exportFrom))
            return false;
        java.lang.String this$fromId = this.getFromId();
        java.lang.String other$fromId = other.getFromId();
        if (this$fromId == null ? other$fromId != null : !this$fromId.equals(other$fromId)) return false;
        java.lang.String this$fromName = this.getFromName();
        java.lang.String other$fromName = other.getFromName();
        if (this$fromName == null ? other$fromName != null : !this$fromName.equals(other$fromName)) return false;
        java.lang.String this$batchNo = this.getBatchNo();
        java.lang.String other$batchNo = other.getBatchNo();
        if (this$batchNo == null ? other$batchNo != null : !this$batchNo.equals(other$batchNo)) return false;
        java.lang.String this$domain = this.getDomain();
        java.lang.String other$domain = other.getDomain();
        if (this$domain == null ? other$domain != null : !this$domain.equals(other$domain)) return false;
        java.lang.String this$token = this.getToken();
        java.lang.String other$token = other.getToken();
        if (this$token == null ? other$token != null : !this$token.equals(other$token)) return false;
        java.lang.String this$fileSyncPath = this.getFileSyncPath();
        java.lang.String other$fileSyncPath = other.getFileSyncPath();
        if (this$fileSyncPath == null ? other$fileSyncPath != null : !this$fileSyncPath.equals(other$fileSyncPath))
            return false;
        java.lang.String this$fileSyncedPath = this.getFileSyncedPath();
        java.lang.String other$fileSyncedPath = other.getFileSyncedPath();
        if (this$fileSyncedPath == null ? other$fileSyncedPath != null : !this$fileSyncedPath.equals(other$fileSyncedPath))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof JimuReportAutoExportVO;
    }

    /**
     * The same folding as elsewhere, multiplier 59 and 43 for null, over all thirteen fields; the
     * list fields contribute List.hashCode, which depends on element order.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $exportLogId = this.getExportLogId();
        result = result * PRIME + ($exportLogId == null ? 43 : $exportLogId.hashCode());
        final java.lang.Object $exportType = this.getExportType();
        result = result * PRIME + ($exportType == null ? 43 : $exportType.hashCode());
        final java.lang.Object $reportIds = this.getReportIds();
        result = result * PRIME + ($reportIds == null ? 43 : $reportIds.hashCode());
        final java.lang.Object $reportParams = this.getReportParams();
        result = result * PRIME + ($reportParams == null ? 43 : $reportParams.hashCode());
        final java.lang.Object $receiverEmail = this.getReceiverEmail();
        result = result * PRIME + ($receiverEmail == null ? 43 : $receiverEmail.hashCode());
        final java.lang.Object $exportFrom = this.getExportFrom();
        result = result * PRIME + ($exportFrom == null ? 43 : $exportFrom.hashCode());
        final java.lang.Object $fromId = this.getFromId();
        result = result * PRIME + ($fromId == null ? 43 : $fromId.hashCode());
        final java.lang.Object $fromName = this.getFromName();
        result = result * PRIME + ($fromName == null ? 43 : $fromName.hashCode());
        final java.lang.Object $batchNo = this.getBatchNo();
        result = result * PRIME + ($batchNo == null ? 43 : $batchNo.hashCode());
        final java.lang.Object $domain = this.getDomain();
        result = result * PRIME + ($domain == null ? 43 : $domain.hashCode());
        final java.lang.Object $token = this.getToken();
        result = result * PRIME + ($token == null ? 43 : $token.hashCode());
        final java.lang.Object $fileSyncPath = this.getFileSyncPath();
        result = result * PRIME + ($fileSyncPath == null ? 43 : $fileSyncPath.hashCode());
        final java.lang.Object $fileSyncedPath = this.getFileSyncedPath();
        result = result * PRIME + ($fileSyncedPath == null ? 43 : $fileSyncedPath.hashCode());
        return result;
    }

    /**
     * One report within the batch: its id, its query params as string pairs, an optional export
     * type that overrides the batch type in getReportParams4ExportMore, and a sheetId.
     */
    public static class ExportReportDetail {

        String id;

        /**
         * String-to-string pairs, so every query value is a string; getReportParams4ExportMore
         * serialises the whole map to JSON, and getReportParams4Py passes the map object itself.
         */
        Map<String, String> params;

        String exportType;

        String sheetId;

        public String getSheetId() {
            return sheetId;
        }

        public void setSheetId(String sheetId) {
            this.sheetId = sheetId;
        }

        public String getId() {
            return id;
        }

        public Map<String, String> getParams() {
            return params;
        }

        public String getExportType() {
            return exportType;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        public void setExportType(String exportType) {
            this.exportType = exportType;
        }

        /**
         * equals, hashCode and toString all use id, params and exportType; params is compared with
         * Map.equals, so key order does not matter.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof ExportReportDetail)) return false;
            ExportReportDetail other = (ExportReportDetail) o;
            if (!other.canEqual((Object) this)) return false;
            java.lang.String this$id = this.getId();
            java.lang.String other$id = other.getId();
            if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
            java.util.Map<java.lang.String, java.lang.String> this$params = this.getParams();
            java.util.Map<java.lang.String, java.lang.String> other$params = other.getParams();
            if (this$params == null ? other$params != null : !this$params.equals(other$params)) return false;
            java.lang.String this$exportType = this.getExportType();
            java.lang.String other$exportType = other.getExportType();
            if (this$exportType == null ? other$exportType != null : !this$exportType.equals(other$exportType))
                return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof ExportReportDetail;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final java.lang.Object $id = this.getId();
            result = result * PRIME + ($id == null ? 43 : $id.hashCode());
            final java.lang.Object $params = this.getParams();
            result = result * PRIME + ($params == null ? 43 : $params.hashCode());
            final java.lang.Object $exportType = this.getExportType();
            result = result * PRIME + ($exportType == null ? 43 : $exportType.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "JimuReportAutoExportVO.ExportReportDetail(id=" + this.getId() + ", params=" + this.getParams() + ", exportType=" + this.getExportType() + ")";
        }
    }
}
