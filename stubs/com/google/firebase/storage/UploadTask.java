// Stand-in for Firebase Storage's UploadTask: the Task of a putBytes, complete as soon as the bytes are stored.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }

    UploadTask() {
        complete(new TaskSnapshot(), null);
    }
}
