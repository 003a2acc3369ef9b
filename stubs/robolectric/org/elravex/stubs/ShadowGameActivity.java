/* Engine stand-in: GameActivity's native methods, answered from what the engine last received. */
package org.elravex.stubs;

import org.elravex.nativeandroid.GameActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowSDLActivity {
    @Implementation
    protected void updateTouch(int buttons, int lx, int ly, int rx, int ry, boolean left, boolean right, int l2, int r2) {
        Engine.buttons = buttons;
        Engine.axes = new int[] {lx, ly, rx, ry, l2, r2};
        Engine.leftStick = left;
        Engine.rightStick = right;
        Engine.log("updateTouch " + buttons + " " + lx + " " + ly + " " + rx + " " + ry + " " + left + " " + right + " " + l2 + " " + r2);
    }

    @Implementation
    protected void setLiveGraphics(int framegen, int upscaler, int model) {
        Engine.framegen = framegen;
        Engine.upscaler = upscaler;
        Engine.model = model;
        Engine.log("setLiveGraphics " + framegen + " " + upscaler + " " + model);
    }

    /** The upscaler last set through setLiveGraphics; 0 when off. */
    @Implementation
    protected int upscalerStatus() {
        Engine.log("upscalerStatus " + Engine.upscaler);
        return Engine.upscaler;
    }

    /** 2 (running) while the last frame generation is 2, 3 or 4; 0 otherwise. */
    @Implementation
    protected int pitframeStatus() {
        int status = Engine.framegen >= 2 && Engine.framegen <= 4 ? 2 : 0;
        Engine.log("pitframeStatus " + status);
        return status;
    }
}
