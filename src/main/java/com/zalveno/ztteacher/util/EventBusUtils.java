/*
 * Thin wrappers over the default EventBus. register and unregister check isRegistered first, so a
 * repeated call is a no-op instead of an error on double registration.
 */
package com.zalveno.ztteacher.util;

import org.greenrobot.eventbus.EventBus;

/** The app's EventBus (greenrobot) calls. */
public class EventBusUtils {

    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().unregister(subscriber);
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    public static void postSticky(Object event) {
        EventBus.getDefault().postSticky(event);
    }
}
