/*
 * Runs dispatcher tasks on the Android main thread by posting them to a handler on the main
 * looper.
 */
package app.messaging;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

public class MainThreadExecutor implements Dispatcher.TaskExecutor {
  private final Handler mainHandler;

  public MainThreadExecutor() {
    // createAsync posts asynchronous messages, which sync barriers on the main looper do not hold
    // back.
    mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
  }

  @Override
  public void execute(Runnable command) {
    mainHandler.post(command);
  }
}
