// Stand-in for React Native's ReactActivity (com.facebook.react): React Native's Android runtime is
// bound to native libraries built for Android, so this plain Activity hands its lifecycle to its
// ReactActivityDelegate and is a LifecycleOwner for the camera, as the real one is.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ReactActivity extends Activity implements LifecycleOwner {
  private final ReactActivityDelegate mDelegate;
  private final ActivityLifecycle mLifecycle = new ActivityLifecycle();

  protected ReactActivity() {
    mDelegate = createReactActivityDelegate();
  }

  /** The name of the JavaScript component that the delegate starts. */
  protected @Nullable String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return mDelegate;
  }

  @Override
  public Lifecycle getLifecycle() {
    return mLifecycle;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate.onCreate(savedInstanceState);
    mLifecycle.handle(Lifecycle.Event.ON_CREATE);
  }

  @Override
  protected void onStart() {
    super.onStart();
    mLifecycle.handle(Lifecycle.Event.ON_START);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.onResume();
    mLifecycle.handle(Lifecycle.Event.ON_RESUME);
  }

  @Override
  protected void onPause() {
    mLifecycle.handle(Lifecycle.Event.ON_PAUSE);
    mDelegate.onPause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    mLifecycle.handle(Lifecycle.Event.ON_STOP);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    mLifecycle.handle(Lifecycle.Event.ON_DESTROY);
    mDelegate.onDestroy();
    super.onDestroy();
  }

  /** With no JavaScript back handler, a back press goes straight to the default. */
  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }

  /** Tells each observer the events that lead to the activity's state, and then each new event. */
  private final class ActivityLifecycle extends Lifecycle {
    private final List<LifecycleObserver> observers = new CopyOnWriteArrayList<>();
    private Lifecycle.State state = Lifecycle.State.INITIALIZED;

    @Override
    public void addObserver(LifecycleObserver observer) {
      observers.add(observer);
      for (Lifecycle.Event event :
          new Lifecycle.Event[] {Event.ON_CREATE, Event.ON_START, Event.ON_RESUME}) {
        if (state != State.DESTROYED && state.isAtLeast(event.getTargetState())) {
          send(observer, event);
        }
      }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
      observers.remove(observer);
    }

    @Override
    public Lifecycle.State getCurrentState() {
      return state;
    }

    void handle(Lifecycle.Event event) {
      state = event.getTargetState();
      for (LifecycleObserver observer : observers) send(observer, event);
    }

    private void send(LifecycleObserver observer, Lifecycle.Event event) {
      if (observer instanceof LifecycleEventObserver) {
        ((LifecycleEventObserver) observer).onStateChanged(ReactActivity.this, event);
      }
    }
  }
}
