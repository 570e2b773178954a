// Stand-in for xUtils3's Callback: only the members this app calls, written from the app's callers.
package org.xutils.common;

public interface Callback {

    /** Every callback runs on the main thread; onFinished always comes last. */
    interface CommonCallback<T> extends Callback {
        void onSuccess(T result);

        void onError(Throwable ex, boolean isOnCallback);

        void onCancelled(CancelledException cex);

        void onFinished();
    }

    interface ProgressCallback<T> extends CommonCallback<T> {
        void onWaiting();

        void onStarted();

        void onLoading(long total, long current, boolean isDownloading);
    }

    class CancelledException extends RuntimeException {
        public CancelledException(String message) {
            super(message);
        }
    }

    /** Returned by HttpManager.get/post. */
    interface Cancelable {
        void cancel();

        boolean isCancelled();
    }
}
