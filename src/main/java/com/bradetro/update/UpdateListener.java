package com.bradetro.update;

/** What the update dialog reports: confirmed, go ahead with the download, or cancelled. */
public interface UpdateListener {
  void onConfirm();

  void onProceed();

  void onCancel();
}
