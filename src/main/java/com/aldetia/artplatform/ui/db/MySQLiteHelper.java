/*
 * Opens the local SQLite database through one shared helper. It creates the UploadStatus and
 * ExamTime tables on first use and migrates older schemas when the version changes. Callers get
 * the helper from newInstance. The framework then calls onCreate for a new database, or onUpgrade
 * when the stored version is below VERSION.
 */
package com.aldetia.artplatform.ui.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;

/**
 *
 * 创建数据库
 *
 */
public class MySQLiteHelper extends SQLiteOpenHelper {
    private static MySQLiteHelper instance;
    private static final String TAG = "MySQLiteHelper";
    private static final String DB_NAME = "artplatform";
    //替换新的版本号
    private static final int VERSION = 4;

    /**
     * The first call builds the helper with its context; every later call returns that same object
     * and ignores the context it is given.
     */
    public static MySQLiteHelper newInstance(Context context) {
        if (instance == null) {
            instance = new MySQLiteHelper(context, DB_NAME, null, VERSION);
        }
        return instance;
    }

    public MySQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建保存文件上传状态的表
        Log.i(TAG, "onCreate: " );
        // A fresh database gets every column that the upgrade steps add, so new installs and
        // migrated ones end with the same UploadStatus layout.
        db.execSQL("create table if not exists UploadStatus(id integer primary key autoincrement , " +
                "examId text,groupId text,bId text,questionId text,status text,currentSize text,totalSize text," +
                "uploadUrl text,questionVer text,questionType text,selectScore text," +
                "answers text,startTime text,endTime text," +
                "userSignId text,answerCount text,soundPlayCount text,videoPlayCount text ," +
                "dir text ," +
                "toBeSelect text )");

        db.execSQL("create table if not exists ExamTime(id integer primary key autoincrement , " +
                "examId text,startTime text,userSignId text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "--------onUpgrade:db " );
        System.out.println("-------------------------oldVersion is "+oldVersion);
        // Each case ends with break, so only the step for the stored version runs. Going from 2 to
        // 4, case 2 adds toBeSelect and empties both tables; going from 3, only ExamTime is
        // emptied.
        switch (oldVersion){
            case 1:
                // Version 1 lacks four columns that onCreate defines. Besides adding them, this
                // step deletes the saved rows and calls Tools.deleteFolderFile on
                // URLUtils.SAVEPATH.
                Tools.deleteFolderFile(URLUtils.SAVEPATH,true);
                db.execSQL("alter table UploadStatus add column soundPlayCount text ");
                db.execSQL("alter table UploadStatus add column videoPlayCount text ");
                db.execSQL("alter table UploadStatus add column dir text ");
                db.execSQL("alter table UploadStatus add column toBeSelect text ");
                db.execSQL("delete from UploadStatus ");
                db.execSQL("delete from ExamTime");
                break;
            case 2:
                Tools.deleteFolderFile(URLUtils.SAVEPATH,true);
                db.execSQL("alter table UploadStatus add column toBeSelect text ");
                db.execSQL("delete from UploadStatus ");
                db.execSQL("delete from ExamTime");
                break;
            case 3:
                db.execSQL("delete from ExamTime");
                break;
            default:
        }
    }
}
