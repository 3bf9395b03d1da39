// Stand-in for Firebase Storage's StorageReference: a path in this app's in-memory object store. getBytes gives a
// Task over the stored bytes, failing for a missing object or one larger than asked; putBytes stores bytes (the
// way a test fills the store, e.g. FirebaseStorage.getInstance(FirebaseApp.getInstance("WiFireSDK"))
// .getReference().child("loginEngine.json").putBytes(json.getBytes("UTF-8"))).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.FileNotFoundException;
import java.io.IOException;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String seg : pathString.split("/")) {
            if (seg.isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append('/');
            sb.append(seg);
        }
        return new StorageReference(storage, sb.toString());
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes;
        synchronized (storage.objects) {
            bytes = storage.objects.get(path);
        }
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        if (bytes == null)
            source.setException(new FileNotFoundException("No object at " + path));
        else if (bytes.length > maxDownloadSizeBytes)
            source.setException(new IOException("Object at " + path + " is larger than " + maxDownloadSizeBytes
                    + " bytes"));
        else
            source.setResult(bytes.clone());
        return source.getTask();
    }

    public UploadTask putBytes(byte[] bytes) {
        synchronized (storage.objects) {
            storage.objects.put(path, bytes.clone());
        }
        return new UploadTask();
    }
}
