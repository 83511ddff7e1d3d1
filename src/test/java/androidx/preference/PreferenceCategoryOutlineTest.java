/*
 * Runs under Robolectric, so the framework objects passed to the imported m overloads are real
 * android.graphics and android.view classes on the JVM; each test checks only what comes back or
 * what its arguments hold afterwards.
 */
package androidx.preference;

import static androidx.preference.PreferenceCategory$$ExternalSyntheticApiModelOutline0.m;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Insets;
import android.graphics.Region;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceCategoryOutlineTest {
    @Test
    public void eachCallWorksOnThisSdk() {
        Insets insets = Insets.of(1, 2, 3, 4);
        WindowInsets built = m().setSystemWindowInsets(insets).build();
        // Insets compares by its four sides, so this passes even when the copy holds a new Insets
        // object.
        assertEquals(insets, m(built).build().getSystemWindowInsets());
        assertEquals(insets, m(Insets.NONE, insets).getUpperBound());
        assertEquals(250L, m(8, new LinearInterpolator(), 250L).getDurationMillis());
        View view = new View(RuntimeEnvironment.getApplication());
        assertEquals(1, m(Collections.singletonMap(new Region(0, 0, 1, 1), view)).getRegionCount());
    }

    @Test
    public void backCallbackCastKeepsNullAndRejectsOtherTypes() {
        assertNull(m((Object) null));
        // A Java cast lets null through but throws ClassCastException on a String, and these two
        // lines expect exactly that split.
        assertThrows(ClassCastException.class, () -> m((Object) "back"));
    }

    @Test
    public void mimeTypesKeepTheCallersArray() {
        EditorInfo info = new EditorInfo();
        String[] types = {"image/png"};
        m(info, types);
        // The array is changed after the call, and assertSame needs that very array in
        // contentMimeTypes, so a copy would fail.
        types[0] = "image/gif";
        assertSame(types, info.contentMimeTypes);
    }
}
