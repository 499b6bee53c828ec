/*
 * Moves the floating overlay window with the finger, keeps it inside the screen, and on release
 * either hides or rebuilds and reopens the options panel. All gesture state lives in fields of
 * FloatingDcpOverlayService: press time, dragging flag, start position and touch point.
 * MainButtonTouchListener reads the same dragging flag before forwarding events here. A gesture
 * must begin with a down event, because move and up read the values it stores. Position changes
 * take effect through WindowManager.updateViewLayout. Opening the panel finishes later, in a
 * UiActionRunnable of kind 0 posted to the root layout.
 */
package app.overlay;

import com.protvde.smartcontrol.FloatingDcpOverlayService;

import kotlin.jvm.internal.Intrinsics;

public final class OverlayDragListener implements android.view.View.OnTouchListener {
    /**
     * Owner of every view, layout parameter and gesture field this listener reads and writes; the
     * listener itself keeps no state.
     */
    public final FloatingDcpOverlayService service;

    public OverlayDragListener(FloatingDcpOverlayService floatingDcpOverlayService) {
        this.service = floatingDcpOverlayService;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(android.view.View v, android.view.MotionEvent event) {
        Intrinsics.checkNotNull(event);
        FloatingDcpOverlayService floatingDcpOverlayService = this.service;
        android.view.WindowManager.LayoutParams layoutParams = floatingDcpOverlayService.layoutParams;
        // Without window layout parameters there is nothing to move, so the event is left
        // unconsumed and no further events of the gesture arrive.
        if (layoutParams == null) {
            return false;
        }
        switch (event.getAction()) {
            // Down records the press time, the window position and the raw touch
            // point, and later move offsets are measured from these. It must return true, or
            // Android sends no further move or up events for this gesture.
            case android.view.MotionEvent.ACTION_DOWN:
                floatingDcpOverlayService.touchDownTime = System.currentTimeMillis();
                // Cleared on each down, so only a move beyond the 4 dp threshold in this same
                // gesture can turn the release into a drag.
                floatingDcpOverlayService.dragging = false;
                floatingDcpOverlayService.initialX = layoutParams.x;
                floatingDcpOverlayService.initialY = layoutParams.y;
                floatingDcpOverlayService.touchX = event.getRawX();
                floatingDcpOverlayService.touchY = event.getRawY();
                return true;
            // Up: without a drag, a short press toggles the panel and a long press
            // only hides it. After a drag, the final position is clamped.
            case android.view.MotionEvent.ACTION_UP:
                // Milliseconds since the down event. For example, a down at 1000 and an up at 1600
                // give 600, which is over the 550 threshold, so a release without dragging counts
                // as a long press.
                long pressDuration = System.currentTimeMillis() - floatingDcpOverlayService.touchDownTime;
                // A long press without dragging only hides the options panel
                if (!floatingDcpOverlayService.dragging && pressDuration > 550) {
                    android.widget.LinearLayout linearLayout = floatingDcpOverlayService.optionsPanel;
                    if (linearLayout != null) {
                        linearLayout.setVisibility(android.view.View.GONE);
                        return true;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("optionsPanel");
                    throw null;
                }
                // Short tap: an open panel is simply hidden; a hidden panel is rebuilt on the side
                // of the button with more room and shown after layout.
                if (!floatingDcpOverlayService.dragging) {
                    android.widget.LinearLayout linearLayout2 = floatingDcpOverlayService.optionsPanel;
                    if (linearLayout2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("optionsPanel");
                        throw null;
                    }
                    if (linearLayout2.getVisibility() == android.view.View.VISIBLE) {
                        android.widget.LinearLayout linearLayout3 = floatingDcpOverlayService.optionsPanel;
                        if (linearLayout3 != null) {
                            linearLayout3.setVisibility(android.view.View.GONE);
                            return true;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("optionsPanel");
                        throw null;
                    }
                    android.view.WindowManager.LayoutParams layoutParams2 = floatingDcpOverlayService.layoutParams;
                    if (layoutParams2 != null) {
                        android.util.DisplayMetrics displayMetrics = floatingDcpOverlayService.getResources().getDisplayMetrics();
                        int screenHeight = displayMetrics.heightPixels;
                        // Vertical shift applied when the panel opens above the button; it is only
                        // used in the lower-half branch.
                        int panelOffset = floatingDcpOverlayService.dpToPx(190);
                        android.widget.LinearLayout linearLayout4 = floatingDcpOverlayService.optionsPanel;
                        if (linearLayout4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("optionsPanel");
                            throw null;
                        }
                        // Kept hidden while the children are reordered and the window is moved;
                        // the posted kind-0 runnable makes it visible afterwards.
                        linearLayout4.setVisibility(android.view.View.GONE);
                        android.view.ViewGroup viewGroup = floatingDcpOverlayService.rootLayout;
                        if (viewGroup == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
                            throw null;
                        }
                        // Child order in rootLayout decides whether the panel is placed before or
                        // after the button, so both are removed and added again in the order the
                        // branch picks.
                        viewGroup.removeAllViews();
                        // In the lower half of the screen the panel opens above the button
                        if (layoutParams2.y > screenHeight * 0.5d) {
                            android.view.ViewGroup viewGroup2 = floatingDcpOverlayService.rootLayout;
                            if (viewGroup2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
                                throw null;
                            }
                            android.widget.LinearLayout linearLayout5 = floatingDcpOverlayService.optionsPanel;
                            if (linearLayout5 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("optionsPanel");
                                throw null;
                            }
                            viewGroup2.addView(linearLayout5);
                            android.view.ViewGroup viewGroup3 = floatingDcpOverlayService.rootLayout;
                            if (viewGroup3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
                                throw null;
                            }
                            android.widget.TextView textView = floatingDcpOverlayService.mainButton;
                            if (textView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("mainButton");
                                throw null;
                            }
                            viewGroup3.addView(textView);
                            // Lifts the window by panelOffset to make room for the panel placed
                            // before the button, but never above dpToPx(0).
                            layoutParams2.y = Math.max(floatingDcpOverlayService.dpToPx(0), layoutParams2.y - panelOffset);
                        } else {
                            // In the upper half the button stays first, the panel follows it, and
                            // y is not shifted here.
                            android.view.ViewGroup viewGroup4 = floatingDcpOverlayService.rootLayout;
                            if (viewGroup4 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
                                throw null;
                            }
                            android.widget.TextView textView2 = floatingDcpOverlayService.mainButton;
                            if (textView2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("mainButton");
                                throw null;
                            }
                            viewGroup4.addView(textView2);
                            android.view.ViewGroup viewGroup5 = floatingDcpOverlayService.rootLayout;
                            if (viewGroup5 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
                                throw null;
                            }
                            android.widget.LinearLayout linearLayout6 = floatingDcpOverlayService.optionsPanel;
                            if (linearLayout6 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("optionsPanel");
                                throw null;
                            }
                            viewGroup5.addView(linearLayout6);
                        }
                        android.content.res.Resources resources = floatingDcpOverlayService.getResources();
                        // With the panel open, the bounds keep the window dpToPx(70) from the
                        // right edge and dpToPx(250) from the bottom. This is a larger bottom
                        // margin than the dpToPx(90) used while dragging. For example, width 1080
                        // and dpToPx(70) = 210 give maxX 870, so x 950 is clamped to 870.
                        int maxX = resources.getDisplayMetrics().widthPixels - floatingDcpOverlayService.dpToPx(70);
                        android.content.res.Resources resources2 = floatingDcpOverlayService.getResources();
                        int maxY = resources2.getDisplayMetrics().heightPixels - floatingDcpOverlayService.dpToPx(250);
                        layoutParams2.x = Math.min(Math.max(layoutParams2.x, floatingDcpOverlayService.dpToPx(0)), maxX);
                        layoutParams2.y = Math.min(Math.max(layoutParams2.y, floatingDcpOverlayService.dpToPx(0)), maxY);
                        android.view.ViewManager viewManager2 = floatingDcpOverlayService.windowManager;
                        // Without a window manager the new position stays only in the layout
                        // params; the panel is still shown by the posted runnable.
                        if (viewManager2 != null) {
                            viewManager2.updateViewLayout(floatingDcpOverlayService.overlayView, layoutParams2);
                        }
                        android.view.ViewGroup viewGroup6 = floatingDcpOverlayService.rootLayout;
                        if (viewGroup6 != null) {
                            // Posting defers showing the panel until after the current layout pass
                            // of rootLayout; the runnable reapplies these same params.
                            viewGroup6.post(new UiActionRunnable(floatingDcpOverlayService, 0, layoutParams2));
                            return true;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
                        throw null;
                    }
                    // Without layout params the tap is still consumed, but the panel stays hidden
                    // and nothing is rebuilt.
                    return true;
                }
                // After a drag, the final position is clamped with the same dpToPx(70) and
                // dpToPx(90) margins used during move, and the panel is not touched.
                android.content.res.Resources resources3 = floatingDcpOverlayService.getResources();
                int dragMaxX = resources3.getDisplayMetrics().widthPixels - floatingDcpOverlayService.dpToPx(70);
                android.content.res.Resources resources4 = floatingDcpOverlayService.getResources();
                int dragMaxY = resources4.getDisplayMetrics().heightPixels - floatingDcpOverlayService.dpToPx(90);
                layoutParams.x = Math.min(Math.max(layoutParams.x, floatingDcpOverlayService.dpToPx(0)), dragMaxX);
                layoutParams.y = Math.min(Math.max(layoutParams.y, floatingDcpOverlayService.dpToPx(0)), dragMaxY);
                android.view.ViewManager viewManager3 = floatingDcpOverlayService.windowManager;
                if (viewManager3 != null) {
                    viewManager3.updateViewLayout(floatingDcpOverlayService.overlayView, layoutParams);
                }
                return true;
            // Move: the window follows the finger offset from the down point, clamped
            // each step.
            case android.view.MotionEvent.ACTION_MOVE:
                // Offset of the finger from the down point in raw screen pixels; it is added to
                // the window position saved on down, not to the current one.
                float rawX = event.getRawX() - floatingDcpOverlayService.touchX;
                float rawY = event.getRawY() - floatingDcpOverlayService.touchY;
                // The drag threshold is 4 dp on either axis. If dpToPx(4) is 12, a 10 px wobble
                // stays a tap while 13 px makes it a drag. Once set, the flag stays true until the
                // next down.
                if (Math.abs(rawX) > floatingDcpOverlayService.dpToPx(4) || Math.abs(rawY) > floatingDcpOverlayService.dpToPx(4)) {
                    floatingDcpOverlayService.dragging = true;
                }
                // The (int) cast truncates toward zero, so an offset of -3.7 moves the window by
                // -3.
                layoutParams.x = floatingDcpOverlayService.initialX + ((int) rawX);
                layoutParams.y = floatingDcpOverlayService.initialY + ((int) rawY);
                android.content.res.Resources resources5 = floatingDcpOverlayService.getResources();
                int moveMaxX = resources5.getDisplayMetrics().widthPixels - floatingDcpOverlayService.dpToPx(70);
                android.content.res.Resources resources6 = floatingDcpOverlayService.getResources();
                int moveMaxY = resources6.getDisplayMetrics().heightPixels - floatingDcpOverlayService.dpToPx(90);
                layoutParams.x = Math.min(Math.max(layoutParams.x, floatingDcpOverlayService.dpToPx(0)), moveMaxX);
                layoutParams.y = Math.min(Math.max(layoutParams.y, floatingDcpOverlayService.dpToPx(0)), moveMaxY);
                android.view.ViewManager viewManager4 = floatingDcpOverlayService.windowManager;
                if (viewManager4 != null) {
                    viewManager4.updateViewLayout(floatingDcpOverlayService.overlayView, layoutParams);
                    return true;
                }
                return true;
            // Other actions, such as cancel, are not consumed and leave the dragging flag and the
            // window position as last set.
            default:
                return false;
        }
    }
}
