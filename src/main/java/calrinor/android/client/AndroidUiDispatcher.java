/*
 * Runs actions and runnables on the thread that created the most recent dispatcher, by posting
 * them to a Handler bound to that thread's Looper. The constructor records that thread and creates
 * the Handler in static fields, so every instance shares them and constructing another dispatcher
 * on a different thread redirects all of them. invoke runs work inline when already on that thread
 * and posts it otherwise; beginInvoke always posts, even from that thread, so the work runs after
 * the current message finishes.
 */
package calrinor.android.client;

import android.os.Handler;
import android.os.Looper;

import calrinor.action.Action;
import calrinor.action.ActionRunnable;
import calrinor.util.UiDispatcher;

public class AndroidUiDispatcher implements UiDispatcher {

  private static Handler handler;
  private static Thread uiThread;

  public AndroidUiDispatcher() {
    // The no-argument Handler constructor needs a Looper on the current thread, so one is prepared
    // only if missing, since preparing a second one would throw.
    if (Looper.myLooper() == null) {
      Looper.prepare();
    }
    handler = new Handler();
    uiThread = Thread.currentThread();
  }

  @Override
  public void beginInvoke(Action action) {
    if (action == null) {
      throw new IllegalArgumentException("action cannot be null");
    }

    handler.post(new ActionRunnable(action));
  }

  @Override
  public void beginInvoke(Runnable runnable) {
    if (runnable == null) {
      throw new IllegalArgumentException("runnable cannot be null");
    }

    handler.post(runnable);
  }

  @Override
  public void beginInvokeDelayed(Runnable runnable, long delayMillis) {
    if (runnable == null) {
      throw new IllegalArgumentException("runnable cannot be null");
    }

    handler.postDelayed(runnable, delayMillis);
  }

  @Override
  public void invoke(Action action) {
    if (action == null) {
      throw new IllegalArgumentException("action cannot be null");
    }

    // On the recorded thread the action runs before this returns; from any other thread it is
    // queued and this returns before it runs.
    if (checkAccess()) {
      action.invoke();
    } else {
      handler.post(new ActionRunnable(action));
    }
  }

  @Override
  public void invoke(Runnable runnable) {
    if (runnable == null) {
      throw new IllegalArgumentException("runnable cannot be null");
    }

    if (checkAccess()) {
      runnable.run();
    } else {
      handler.post(runnable);
    }
  }

  @Override
  public boolean checkAccess() {
    return Thread.currentThread() == uiThread;
  }

  @Override
  public void verifyAccess() {
    if (!checkAccess()) {
      throw new IllegalStateException("The current thread is not the UI thread.");
    }
  }
}
