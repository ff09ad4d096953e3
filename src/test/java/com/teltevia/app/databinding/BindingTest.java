/*
 * Inflates both generated binding classes under Robolectric and checks that each bound field is
 * the same view that its id finds in the inflated tree. It also checks that binding a scan layout
 * root as an RFID binding fails with the missing-view message for btn_start.
 */
package com.teltevia.app.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.LayoutInflater;

import com.teltevia.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {
    private final LayoutInflater inflater = LayoutInflater.from(Robolectric.buildActivity(Activity.class).setup().get());

    @Test
    public void inflatesAndBindsBothLayouts() {
        ActivityRfidBinding rfid = ActivityRfidBinding.inflate(inflater);
        // assertSame, not assertEquals: the field must be the very view from the tree, not merely
        // an equal one.
        assertSame(rfid.btnStart, rfid.getRoot().findViewById(R.id.btn_start));
        assertSame(rfid.tvTitle, rfid.getRoot().findViewById(R.id.tv_title));
        ActivityScanBinding scan = ActivityScanBinding.inflate(inflater);
        assertSame(scan.btnBack, scan.getRoot().findViewById(R.id.btn_back));
    }

    @Test
    public void aLayoutWithoutARequiredViewIsRejected() {
        try {
            // The scan layout has no btn_start, so bind must throw; reaching the next line means
            // it bound anyway.
            ActivityRfidBinding.bind(ActivityScanBinding.inflate(inflater).getRoot());
            throw new AssertionError("bound a layout without btn_start");
        } catch (NullPointerException e) {
            assertEquals("Missing required view with ID: com.teltevia.app:id/btn_start", e.getMessage());
        }
    }
}
