/*
 * Static helpers that each make one Android platform call: building window insets and
 * inset-animation objects, touch-delegate info, a cast to a back-invoked callback, and setting an
 * editor's content MIME types. They share no state, so they can be called in any order.
 */
package androidx.preference;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.window.OnBackInvokedCallback;

import java.util.Map;

public final class PreferenceCategory$$ExternalSyntheticApiModelOutline0 {
    public static WindowInsets.Builder m(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    /**
     * Starts from an empty builder, unlike the overload above, which starts from the given insets.
     */
    public static WindowInsets.Builder m() {
        return new WindowInsets.Builder();
    }

    /**
     * The two bounds pass through unchanged and in the same order.
     */
    public static WindowInsetsAnimation.Bounds m(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    public static WindowInsetsAnimation m(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    /**
     * A non-null obj that is not an OnBackInvokedCallback throws ClassCastException; null passes
     * through as null.
     */
    public static OnBackInvokedCallback m(Object obj) {
        return (OnBackInvokedCallback) obj;
    }

    public static void m(EditorInfo editorInfo, String[] mimeTypes) {
        // Stores the caller's array itself, so later changes to mimeTypes show through editorInfo.
        editorInfo.contentMimeTypes = mimeTypes;
    }

    /**
     * Has no body, so calling it has no effect.
     */
    public static void m_2() {
    }
}
