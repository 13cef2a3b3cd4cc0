package com.aldetia.artplatform.ui.exam;

import com.aldetia.artplatform.ui.result.MySignUpListResult;

/**
 * Lets a list adapter ask its screen to zip an exam folder and upload it, or to reload the list.
 */
public interface ZipAndUploadCallback {
    void zipOnClick(String folderName, MySignUpListResult.Data.PaperName myExam);

    void reloadList();
}
