// Stand-in for Firebase (not served here; cloud mirroring is issue [13/16]): only the members the app calls, in memory.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
