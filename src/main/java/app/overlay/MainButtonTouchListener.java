/*
 * Filters touches on the overlay's main button before handing them to the shared
 * OverlayDragListener. Unless the button's text is the bullet "•", every event is forwarded
 * unchanged. While the bullet shows, down and move are forwarded, so the button can still be
 * dragged. Up is forwarded only when the service's dragging flag is set. All other actions are
 * consumed here.
 */
package app.overlay;

import com.protvde.smartcontrol.FloatingDcpOverlayService;

import kotlin.jvm.internal.Intrinsics;

public final class MainButtonTouchListener implements android.view.View.OnTouchListener {
    public final OverlayDragListener dragListener;
    public final FloatingDcpOverlayService service;

    public MainButtonTouchListener(FloatingDcpOverlayService floatingDcpOverlayService, OverlayDragListener overlayDragListener) {
        this.service = floatingDcpOverlayService;
        this.dragListener = overlayDragListener;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(android.view.View v, android.view.MotionEvent event) {
        FloatingDcpOverlayService floatingDcpOverlayService = this.service;
        android.widget.TextView textView = floatingDcpOverlayService.mainButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mainButton");
            throw null;
        }
        if (!Intrinsics.areEqual(textView.getText().toString(), "•")) {
            return this.dragListener.onTouch(v, event);
        }
        switch (event.getAction()) {
            case android.view.MotionEvent.ACTION_DOWN:
                return this.dragListener.onTouch(v, event);
            // Returning true without forwarding swallows a plain tap, so the panel open or close
            // logic in OverlayDragListener's up handling never runs in the bullet state.
            case android.view.MotionEvent.ACTION_UP:
                if (floatingDcpOverlayService.dragging) {
                    return this.dragListener.onTouch(v, event);
                }
                return true;
            case android.view.MotionEvent.ACTION_MOVE:
                return this.dragListener.onTouch(v, event);
            default:
                return true;
        }
    }
}
