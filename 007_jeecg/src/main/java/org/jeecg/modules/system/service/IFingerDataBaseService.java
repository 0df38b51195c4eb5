package org.jeecg.modules.system.service;

import java.util.List;

import org.jeecg.modules.system.entity.FingerDatabase;

/** The fingerprint library that the terminals keep in step by version. */
public interface IFingerDataBaseService {

    /** The fingerprints changed after that version. */
    List<FingerDatabase> getData(String version);

    /** Stores a fingerprint (feature value, finger 1-10) as the library's next version. */
    FingerDatabase insert(String base, Integer fingerNum);
}
