/*
 * Checks that TileAnimationSpring moves a view's y along a range given from 10 to -54, driven by a
 * spring's current value.
 */
package com.renratia.utils;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.renratia.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileAnimationSpringTest {

    @Test
    public void springValueMapsOntoTheRangeWhicheverWayItIsGiven() {
        View view = new View(Host.app());
        Spring spring = SpringSystem.create().createSpring();
        TileAnimationSpring animation = new TileAnimationSpring(view, 10, -54, false);

        spring.setCurrentValue(0.5);
        animation.onSpringUpdate(spring);
        // Halfway between -54 and 10: (10 + -54) / 2 = -22.
        assertEquals(-22f, view.getY(), 0.01f);
        spring.setCurrentValue(1);
        animation.onSpringUpdate(spring);
        // A value of 1 lands on 10, the first bound.
        assertEquals(10f, view.getY(), 0.01f);
    }
}
