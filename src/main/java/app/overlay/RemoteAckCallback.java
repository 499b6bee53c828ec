/*
 * Receives the Boolean result of a remote send for one pending event and moves the handling to the
 * UI thread by posting a PendingEventAckTask on the main button. If it is invoked before
 * mainButton is set, it throws instead of posting; otherwise it returns Unit.
 */
package app.overlay;

import com.protvde.smartcontrol.FloatingDcpOverlayService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RemoteAckCallback implements Function1 {
    public final PendingOverlayEvent event;
    public final FloatingDcpOverlayService service;

    public RemoteAckCallback(FloatingDcpOverlayService floatingDcpOverlayService, PendingOverlayEvent pendingOverlayEvent) {
        this.service = floatingDcpOverlayService;
        this.event = pendingOverlayEvent;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Unboxing means the argument must be a non-null Boolean; anything else throws before any
        // posting happens.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        FloatingDcpOverlayService floatingDcpOverlayService = this.service;
        android.view.View mainButton = floatingDcpOverlayService.mainButton;
        if (mainButton != null) {
            mainButton.post(new PendingEventAckTask(booleanValue, this.event, floatingDcpOverlayService));
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mainButton");
        throw null;
    }
}
