package com.sytario.sai.crmworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startButtonShowsTheStoredCrm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button start = activity.findViewById(R.id.btn_start_crm);
        assertFalse(start.isEnabled());
        assertEquals(activity.getString(R.string.crm_not_configurated), start.getText().toString());

        // commit writes synchronously, so the activity built next already reads the value; the
        // file name and key must be the ones the app reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("CRMWorldPrefs", Context.MODE_PRIVATE)
                .edit().putString("url_crm", "https://crm.example.org").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        start = activity.findViewById(R.id.btn_start_crm);
        assertTrue(start.isEnabled());
        assertEquals("crm.example.org", start.getText().toString());
    }
}
