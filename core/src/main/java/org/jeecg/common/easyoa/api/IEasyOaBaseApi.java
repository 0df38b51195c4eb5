package org.jeecg.common.easyoa.api;

import java.util.Date;

import org.jeecg.common.api.vo.Result;

/**
 * What the office (eoa) module offers other modules.
 */
public interface IEasyOaBaseApi {

    /** The stored address (path or URL) of an eoa file, by its id; null if there is none. */
    String getFileUrl(String fileId);

    /*
     * The attendance (sign-in) patches below belong to the eoa module's attendance part, which is
     * not part of this code base (no part holds sign records, shifts or patches): these stand-ins
     * refuse every patch.
     */
    String NO_ATTENDANCE = "the eoa attendance module is not part of this code base";

    /** A patch for an existing sign record, tagged with the form record that asked for it. */
    default Result<?> signAddPatch(String signInfoId, String username, String patchReason, String desformDataId) {
        return Result.error(NO_ATTENDANCE);
    }

    /** A patch for a missing sign at signTime, tagged with the form record that asked for it. */
    default Result<?> signAddMissingPatch(String username, Date signTime, String signType, String patchReason, String classesId, String desformDataId) {
        return Result.error(NO_ATTENDANCE);
    }

    /** Removes the patches tagged with the form record. */
    default Result<?> removePatchByDesformDataId(String desformDataId) {
        return Result.error(NO_ATTENDANCE);
    }
}
