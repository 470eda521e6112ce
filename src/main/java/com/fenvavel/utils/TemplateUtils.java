/*
 * Package-visible class holding an int array with one slot per AsyncTask.Status value.
 */
package com.fenvavel.utils;

import android.os.AsyncTask;

class TemplateUtils {

    static final int[] ASYNC_TASK_STATUS_SWITCH_MAP = new int[AsyncTask.Status.values().length];
}
