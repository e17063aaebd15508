package com.ixlebex.topchretienumcj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void launcherAsksForTheName() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        EditText editText = (EditText) activity.findViewById(R.id.editText);
        assertNotNull(editText);
        assertEquals("Prénom", editText.getHint().toString());
    }
}
