INSERT INTO onl_drag_share (id, drag_id, preview_url, preview_lock, last_update_time, term_of_validity, status,
  preview_lock_status, share_token)
VALUES (:onlDragShare.id, :onlDragShare.dragId, :onlDragShare.previewUrl, :onlDragShare.previewLock,
  :onlDragShare.lastUpdateTime, :onlDragShare.termOfValidity, :onlDragShare.status, :onlDragShare.previewLockStatus,
  :onlDragShare.shareToken)
