package com.beldario.appid0.callbacks;

/**
 * Offline map download hooks of the download button: cancel, refresh its state and start.
 */
public interface StepListener {
    void cancelDownload();
    void refreshDownloadButton();
    void startDownload();
}
