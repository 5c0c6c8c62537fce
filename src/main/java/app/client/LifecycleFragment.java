/*
 * Attaches one headless fragment to each Activity and uses it to pass the fragment's lifecycle
 * events on to named LifecycleCallback objects. getOrCreate looks first in a static weak cache,
 * then asks the FragmentManager by tag, and adds a new fragment only when neither yields a live
 * one. Each lifecycle method records a numbered state and then calls the matching method on every
 * callback. addCallback uses that state to replay missed calls through FragmentCallbackTask. Saved
 * state is kept per callback, as a nested Bundle stored under its tag.
 */
package app.client;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import app.collection.CompactMap;
import app.handler.LooperHandler;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fragment managing callbacks tied to a single Activity instance.
 */
public final class LifecycleFragment extends Fragment implements LifecycleCallbackHost {
  /**
   * Weak keys and weak values let both the Activity and its fragment be collected. A cleared
   * reference just sends getOrCreate back to the FragmentManager.
   */
  private static final WeakHashMap<Activity, WeakReference<LifecycleFragment>> fragmentsByActivity = new WeakHashMap();
  private final Map<String, LifecycleCallback> callbacks = Collections.synchronizedMap(new CompactMap<>());
  /**
   * 0 until onCreate, then 1 created, 2 started, 3 resumed, 4 stopped and 5 destroyed.
   * FragmentCallbackTask compares against these numbers.
   */
  private int state = 0;
  /**
   * The Bundle received by onCreate, kept so that callbacks added later can still be restored from
   * it.
   */
  private Bundle savedState;

    static int getState(LifecycleFragment fragment) {
        return fragment.state;
    }

  public static LifecycleFragment getOrCreate(Activity activity) {
      WeakHashMap fragmentsByActivity = LifecycleFragment.fragmentsByActivity;
      Reference reference = (WeakReference)fragmentsByActivity.get(activity);
      if (reference != null) {
          LifecycleFragment fragment = (LifecycleFragment)reference.get();
          if (fragment != null) {
              return fragment;
          }
      }

      LifecycleFragment fragment;
      try {
          // If another fragment type holds this tag, the cast fails and is reported as
          // IllegalStateException.
          fragment = (LifecycleFragment)activity.getFragmentManager().findFragmentByTag("LifecycleFragmentImpl");
      } catch (ClassCastException e) {
          throw new IllegalStateException("Fragment with tag LifecycleFragmentImpl is not a LifecycleFragmentImpl", e);
      }

      // A fragment that is being removed is not reused; a fresh one is added instead.
      if (fragment != null && !fragment.isRemoving()) {
          fragmentsByActivity.put(activity, new WeakReference(fragment));
          return fragment;
      } else {
          fragment = new LifecycleFragment();
          // The commit runs later, so the tag lookup may not find the new fragment yet. Caching it
          // at once makes repeated calls return the same instance.
          activity.getFragmentManager().beginTransaction().add(fragment, "LifecycleFragmentImpl").commitAllowingStateLoss();
          fragmentsByActivity.put(activity, new WeakReference(fragment));
          return fragment;
      }
  }


    static Bundle getSavedState(LifecycleFragment fragment) {
        return fragment.savedState;
    }

  @Override
  public <T extends LifecycleCallback> T getCallbackOrNull(String tag, Class<T> type) {
    // Returns null for an unknown tag. Class.cast throws ClassCastException if the stored callback
    // is of another type.
    return type.cast(callbacks.get(tag));
  }

  @Override
  public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    super.dump(prefix, fd, writer, args);
    for (LifecycleCallback callback : callbacks.values()) {
      callback.do_(prefix, fd, writer, args);
    }
  }

  @Override
  public Activity getLifecycleActivity() {
    return getActivity();
  }

  @Override
  public void addCallback(String tag, LifecycleCallback callback) {
    if (callbacks.containsKey(tag)) {
      // 59 is the length of the two fixed pieces (27 and 32 characters), so the builder holds the
      // whole message without growing.
      StringBuilder sb = new StringBuilder(59 + String.valueOf(tag).length());
      sb.append("LifecycleCallback with tag ");
      sb.append(tag);
      sb.append(" already added to this fragment.");
      throw new IllegalArgumentException(sb.toString());
    }
    callbacks.put(tag, callback);
    // A callback added after onCreate would otherwise miss the events already delivered. The
    // replay is posted to the main looper rather than run inline.
    if (state > 0) {
      new LooperHandler(Looper.getMainLooper()).post(new FragmentCallbackTask(this, callback, tag));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    for (LifecycleCallback callback : callbacks.values()) {
      callback.try_(requestCode, resultCode, data);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    state = 1;
    savedState = savedInstanceState;
    for (Map.Entry<String, LifecycleCallback> entry : callbacks.entrySet()) {
      entry.getValue().case_(
          savedInstanceState != null ? savedInstanceState.getBundle(entry.getKey()) : null);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    state = 5;
    for (LifecycleCallback callback : callbacks.values()) {
      callback.else_();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    state = 3;
    for (LifecycleCallback callback : callbacks.values()) {
      callback.goto_();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState == null) {
      return;
    }
    for (Map.Entry<String, LifecycleCallback> entry : callbacks.entrySet()) {
      Bundle bundle = new Bundle();
      entry.getValue().this_(bundle);
      outState.putBundle(entry.getKey(), bundle);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    state = 2;
    for (LifecycleCallback callback : callbacks.values()) {
      callback.break_();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    state = 4;
    for (LifecycleCallback callback : callbacks.values()) {
      callback.catch_();
    }
  }
}
