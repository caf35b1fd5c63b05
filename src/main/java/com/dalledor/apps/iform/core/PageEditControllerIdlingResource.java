/*
 * Wraps one static Espresso CountingIdlingResource. Each increase needs a matching decrease, and
 * tests see the app as idle only when the count returns to zero.
 */
package com.dalledor.apps.iform.core;

import androidx.test.espresso.idling.CountingIdlingResource;

public class PageEditControllerIdlingResource {
    private static CountingIdlingResource sCountingIdlingResource = new CountingIdlingResource("PageEditIdlingResource");

    public static void increase()
    {
        sCountingIdlingResource.increment();
    }

    public static void decrease()
    {
        sCountingIdlingResource.decrement();
    }
}
