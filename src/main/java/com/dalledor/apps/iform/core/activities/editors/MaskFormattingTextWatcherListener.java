package com.dalledor.apps.iform.core.activities.editors;

import android.widget.EditText;

public interface MaskFormattingTextWatcherListener {

    EditText getTextWatcherEditText(MaskFormattingTextWatcher watcher);

    void updateHintMask(MaskFormattingTextWatcher watcher, String mask, String hint);
}
