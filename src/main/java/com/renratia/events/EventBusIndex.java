/*
 * Gives EventBus a prebuilt lookup from each subscriber class to its handler methods and the event
 * type each accepts, so registration need not scan those classes by reflection. The static block
 * fills one shared map once, at class load. getSubscriberInfo answers each query with a plain map
 * lookup. Every entry passes true as the second argument, which tells EventBus to check the
 * subscriber's superclasses as well.
 */
package com.renratia.events;

import com.renratia.NativeBridge;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.activity.tasks.PermissionsFragment;
import com.renratia.video.VideoPlayer;
import com.renratia.view.TocaWebView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class EventBusIndex implements SubscriberInfoIndex {
  /**
   * Keyed by the exact subscriber class, so a subclass of an indexed class gets no hit from this
   * map.
   */
  private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

  static {
    SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

    // Each name must match a handler method declared on the class, and each event class must match
    // that method's single parameter type. Renaming either side without updating this table stops
    // delivery to that handler.
    putIndex(new SimpleSubscriberInfo(TocaWebView.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
    }));

    putIndex(new SimpleSubscriberInfo(VideoPlayer.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onConfigurationChanged", Events.OnConfigurationChangedEvent.class),
        new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
    }));

    putIndex(new SimpleSubscriberInfo(RenraTiaGameActivity.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("removeOverlay", Events.RemoveOverlayEvent.class),
        new SubscriberMethodInfo("pauseUnity", Events.PauseUnityEvent.class),
        new SubscriberMethodInfo("resumeUnity", Events.ResumeUnityEvent.class),
        new SubscriberMethodInfo("onCrossPromoEvent", Events.CrossPromoEvent.class),
    }));

    putIndex(new SimpleSubscriberInfo(NativeBridge.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
    }));

    putIndex(new SimpleSubscriberInfo(PermissionsFragment.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onActivityResult", Events.OnActivityResultEvent.class),
        new SubscriberMethodInfo("onRequestPermissionsResult", Events.OnRequestPermissionsResultEvent.class),
    }));

  }

  /**
   * Keys by the class inside the info, so adding two infos for the same class keeps only the last.
   */
  private static void putIndex(SubscriberInfo info) {
    SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
  }

  @Override
  public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
    // Yields null for any class not listed in the static block.
    SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
    if (info != null) {
      return info;
    } else {
      return null;
    }
  }
}
