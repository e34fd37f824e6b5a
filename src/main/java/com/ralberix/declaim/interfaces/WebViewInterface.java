package com.ralberix.declaim.interfaces;

import java.io.File;

public interface WebViewInterface {

    /** the screen that shows the update check and its download */
    interface ViewInterface {

        void showUpdateDialog();

        void setProgressMax(long max);

        void refreshProgress(int progress);

        void downSuccess(File file);

        void onDownloadFailed();
    }
}
