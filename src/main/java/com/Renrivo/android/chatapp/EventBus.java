/*
 * Process-wide wrapper around one Otto bus, created lazily on the first getINSTANCE call. With
 * ThreadEnforcer.ANY, posts and registrations may come from any thread. register and unregister
 * print and swallow any exception, while post lets exceptions through.
 */
package com.renrivo.android.chatapp;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class EventBus {

    private static EventBus INSTANCE;
    private Bus m_bus = new Bus(ThreadEnforcer.ANY, "Event-Bus");

    private EventBus() {
    }

    public static EventBus getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new EventBus();
        }
        return INSTANCE;
    }

    public void register(Object publisher) {
        try {
            m_bus.register(publisher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregister(Object publisher) {
        try {
            m_bus.unregister(publisher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void post(Object object) {
        m_bus.post(object);
    }

}
