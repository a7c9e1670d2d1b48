/*
 * Stands in for the PlotApi while the real one is not yet available. Each void method wraps its
 * call and arguments in a PendingCall and hands it to dispatch, which either appends it to pending
 * or, once draining has finished, invokes it straight away on the target. setTarget is a one-time
 * step: it stores the target under lock, then drainPending empties the queue and switches
 * queueCalls off. Query methods read the volatile target without the lock.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Void calls made before setTarget are queued and replayed in call order once the target arrives.
 * Before that, query methods return empty collections or false, while the getter and setter of the
 * last time location services were requested throw.
 */
class DeferredPlotApi implements PlotApi {
  /**
   * One captured void call; the target is passed in at invoke time rather than captured, because
   * it does not exist yet when the call is made.
   */
  private interface PendingCall {
    void invoke(PlotApi api);
  }

  /**
   * Guards target, queueCalls and pending.
   */
  private final Object lock = new Object();
  /**
   * Volatile so the query methods, which read it without taking lock, see the value setTarget
   * wrote; it stays null until then and is not changed afterwards.
   */
  private volatile PlotApi target = null;
  /**
   * Stays true after setTarget until drainPending finds the queue empty, so calls made during the
   * replay still line up behind the older ones instead of overtaking them.
   */
  private boolean queueCalls = true;

  public final void setTarget(PlotApi target) {
    synchronized (lock) {
      if (this.target != null)
        throw new IllegalStateException("Target already set");
      this.target = target;
    }

    // Runs after the lock is released, so threads calling dispatch meanwhile only wait for the
    // short queue updates, not for the target's work.
    drainPending();
  }

  /**
   * Takes one call at a time under the lock and invokes it outside the lock. Calls that arrive
   * during the replay are appended and run in order before queueCalls turns false.
   */
  private void drainPending() {
    List<PendingCall> calls = new ArrayList<>();

    while (true) {
      synchronized (lock) {
        // queueCalls only turns false here, inside the same lock hold that sees the queue empty,
        // so no call can be appended after the last check and be left unrun. Example: if another
        // thread dispatches while one call remains, its call is appended, the next pass takes and
        // runs it, and the pass after that ends the loop.
        if (pending.isEmpty()) {
          queueCalls = false;
          break;
        }
        else {
          calls.add(pending.removeFirst());
        }
      }

      // An exception from a call leaves drainPending and setTarget, with queueCalls still true and
      // the remaining calls still queued.
      for (PendingCall call: calls)
        call.invoke(target);

      calls.clear();
    }
  }

  /**
   * Appended at the tail by dispatch and removed from the head by drainPending, so calls replay
   * first-in first-out.
   */
  private LinkedList<PendingCall> pending = new LinkedList<>();
  private void dispatch(PendingCall pendingCall) {
    boolean notYetDrained;

    synchronized (lock) {
      if (queueCalls) {
        notYetDrained = false;
        pending.add(pendingCall);
      }
      else {
        notYetDrained = true;
      }
    }

    // notYetDrained is true only after queueCalls went false, which happens after setTarget
    // assigned target, so the call runs immediately on the calling thread.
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
  public final boolean isEnabled() {
    if (target == null)
      return false;
    else
      return target.isEnabled();
  }

  @Override
  public final void setCooldownPeriod(final int cooldownPeriod) {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.setCooldownPeriod(cooldownPeriod);
      }
    });
  }

  @Override
  public final void setPublicToken(final String publicToken) {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.setPublicToken(publicToken);
      }
    });
  }

  @Override
  public final void sendDebugLog() {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.sendDebugLog();
      }
    });
  }

  @Override
  public final void setAdvertiserId(final String advertiserId, final boolean optOut) {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.setAdvertiserId(advertiserId, optOut);
      }
    });
  }

  @Override
  public final void setSegmentationProperty(final String key, final String value) {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.setSegmentationProperty(key, value);
      }
    });
  }

  @Override
  public final void setSmallIcon(final String smallIcon) {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.setSmallIcon(smallIcon);
      }
    });
  }

  @Override
  public final void setAccentColor(final String accentColor) {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.setAccentColor(accentColor);
      }
    });
  }

  @Override
  public final Collection<Geotrigger> getGeotriggers() {
    // One read of the volatile field into a local, so the null check and the call use the same
    // value; before setTarget this returns an empty list, not the target's triggers.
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

  /**
   * Unlike the other queries this has no fallback: before setTarget it throws
   * IllegalStateException instead of returning an empty Optional.
   */
  @Override
  public final Optional<Long> getLastTimeLocationServicesRequested() {
    PlotApi target = this.target;
    if (target != null)
      return target.getLastTimeLocationServicesRequested();
    else
      throw new IllegalStateException("Initialization not complete");
  }

  /**
   * Not queued like the other void methods; it applies immediately or throws, so a value set
   * before initialization is not kept.
   */
  @Override
  public final void setLastTimeLocationServicesRequested(final long millis) {
    PlotApi target = this.target;
    if (target != null)
      target.setLastTimeLocationServicesRequested(millis);
    else
      throw new IllegalStateException("Initialization not complete");
  }

  @Override
  public final void clearSentGeotriggers() {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.clearSentGeotriggers();
      }
    });
  }

  @Override
  public final void clearSentNotifications() {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.clearSentNotifications();
      }
    });
  }

  @Override
  public final void forceLocationUpdate() {
    dispatch(new PendingCall() {
      @Override
      public void invoke(PlotApi target) {
        target.forceLocationUpdate();
      }
    });
  }
}
