package com.calravik.retail.android;

import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Void calls made before setTarget are queued and replayed in call order once the target arrives.
 * Before that, query methods return empty collections or false, while getLongValues and
 * setTimestamp throw.
 */
class DeferredPlotApi implements PlotApi {
  private interface PendingCall {
    void invoke(PlotApi api);
  }

  /**
   * Guards target, ready and pending.
   */
  private final Object lock = new Object();
  private volatile PlotApi target = null;
  /**
   * While true, dispatch queues calls. drainPending sets it to false only after finding the queue
   * empty, and from then on calls go straight to the target.
   */
  private boolean ready = true;

  public final void setTarget(PlotApi target) {
    synchronized (lock) {
      // The target may be set only once.
      if (this.target != null)
        throw new IllegalStateException("Target already set");
      this.target = target;
    }

    drainPending();
  }

  /**
   * Takes one call at a time under the lock and invokes it outside the lock. Calls that arrive
   * during the replay are appended and run in order before ready turns false.
   */
  private void drainPending() {
    List<PendingCall> calls = new ArrayList<>();

    while (true) {
      synchronized (lock) {
        if (pending.isEmpty()) {
          ready = false;
          break;
        }
        else {
          calls.add(pending.removeFirst());
        }
      }

      for (PendingCall call: calls)
        call.invoke(target);

      calls.clear();
    }
  }

  private LinkedList<PendingCall> pending = new LinkedList<>();
  /**
   * Queues while not yet drained; otherwise invokes on the target immediately, outside the lock.
   */
  private void dispatch(PendingCall pendingCall) {
    boolean notYetDrained;

    synchronized (lock) {
      if (ready) {
        notYetDrained = false;
        pending.add(pendingCall);
      }
      else {
        notYetDrained = true;
      }
    }

    if (notYetDrained)
      pendingCall.invoke(target);
  }

  @Override
  public final void start() {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.start();
      }
    });
  }

  @Override
  public final void stop() {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.stop();
      }
    });
  }

  @Override
  public final boolean isActive() {
    if (target == null)
      return false;
    else
      return target.isActive();
  }

  @Override
  public final void setLimit(final int limit) {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.setLimit(limit);
      }
    });
  }

  @Override
  public final void trackEvent(final String eventName) {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.trackEvent(eventName);
      }
    });
  }

  @Override
  public final void flush() {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.flush();
      }
    });
  }

  @Override
  public final void setFlag(final String key, final boolean value) {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.setFlag(key, value);
      }
    });
  }

  @Override
  public final void setProperty(final String key, final String value) {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.setProperty(key, value);
      }
    });
  }

  @Override
  public final void removeTag(final String key) {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.removeTag(key);
      }
    });
  }

  @Override
  public final void addTag(final String key) {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.addTag(key);
      }
    });
  }

  @Override
  public final Collection<Geotrigger> getGeotriggers() {
    // Reads the field once, so the null check and the call use the same reference.
    PlotApi target = this.target;
    if (target != null)
      return target.getGeotriggers();
    else
      return Collections.emptyList();
  }

  @Override
  public final Collection<NotificationTrigger> getNotificationTriggers() {
    PlotApi target = this.target;
    if (target != null)
      return target.getNotificationTriggers();
    else
      return Collections.emptyList();
  }

  @Override
  public final Collection<SentGeotrigger> getSentGeotriggers() {
    PlotApi target = this.target;
    if (target != null)
      return target.getSentGeotriggers();
    else
      return Collections.emptyList();
  }

  @Override
  public final Collection<SentNotification> getSentNotifications() {
    PlotApi target = this.target;
    if (target != null)
      return target.getSentNotifications();
    else
      return Collections.emptyList();
  }

  @Override
  public final Optional<Long> getLongValues() {
    PlotApi target = this.target;
    // Throws rather than returning an empty value when no target is set yet.
    if (target != null)
      return target.getLongValues();
    else
      throw new IllegalStateException("Initialization not complete");
  }

  @Override
  public final void setTimestamp(final long millis) {
    PlotApi target = this.target;
    if (target != null)
      target.setTimestamp(millis);
    else
      throw new IllegalStateException("Initialization not complete");
  }

  @Override
  public final void refresh() {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.refresh();
      }
    });
  }

  @Override
  public final void reset() {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.reset();
      }
    });
  }

  @Override
  public final void sync() {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.sync();
      }
    });
  }
}
