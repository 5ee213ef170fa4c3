package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Clickable text span that forwards a tap to its node as an action id plus a Bundle carrying
 * this span's id.
 */
public final class AccessibilityClickSpan extends ClickableSpan {

    private final int spanId;
    private final AccessibilityNodeInfoCompat node;
    private final int actionId;

    public AccessibilityClickSpan(int spanId, AccessibilityNodeInfoCompat node, int actionId) {
        this.spanId = spanId;
        this.node = node;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View widget) {
        Bundle extras = new Bundle();
        // The node reads the span id back from this exact key, so the key string must match on
        // both sides.
        extras.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.node.performAction(this.actionId, extras);
    }
}
