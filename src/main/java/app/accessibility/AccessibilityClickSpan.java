package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable text span that forwards a tap to its host as a request code plus a Bundle carrying
 * this span's id.
 */
public final class AccessibilityClickSpan extends ClickableSpan {

    private final int spanId;
    private final AccessibilityHost host;
    private final int requestCode;

    public AccessibilityClickSpan(int spanId, AccessibilityHost host, int requestCode) {
        this.spanId = spanId;
        this.host = host;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View widget) {
        Bundle extras = new Bundle();
        // The host reads the span id back from this exact key, so the key string must match on
        // both sides.
        extras.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.host.onSpanClick(this.requestCode, extras);
    }
}
