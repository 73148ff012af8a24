/*
 * Callback that receives AsyncLoadTask's result text, or null after cancellation.
 */
package com.velbetor.InstantResult2.tools;

public interface OnTaskCompleted {
    void onTaskCompleted(String result);
}
