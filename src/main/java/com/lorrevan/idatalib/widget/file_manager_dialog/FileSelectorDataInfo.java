package com.lorrevan.idatalib.widget.file_manager_dialog;

/**
 * Holds one list entry: its file-or-folder type, display name and selection flag.
 */
class FileSelectorDataInfo {
    static final int TYPE_FILE = 0;
    static final int TYPE_FOLDER = 1;

    int mType = TYPE_FILE;
    String mName;
    boolean mSelected = false;
}
