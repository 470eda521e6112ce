package com.fenvavel.utils;

import android.os.AsyncTask;

class TemplateUtils$4 {

    static final int[] $SwitchMap$android$os$AsyncTask$Status = new int[AsyncTask.Status.values().length];
}
