/*
 * Draws an on-screen gamepad in a fixed 1280x720 layout space, scaled uniformly and centred in the
 * view, and turns touches into full gamepad state reported through Input.update. In play,
 * onTouchEvent converts each pointer to layout units, hit assigns it to a control (or to the
 * camera when it is the first finger on empty space), and controls and positions record that
 * ownership. publish then rebuilds the whole state from those two maps on every event. In edit
 * mode, editTouch instead drags, pinches or step-resizes controls and saves positions, sizes and
 * edge anchors in SharedPreferences. These go either under shared keys or under a per-aspect-ratio
 * profile that onSizeChanged selects. Anchors push controls into the extra margin when the view is
 * wider or taller than 16:9.
 */
package org.elravex.nativeandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class TouchControllerOverlay extends View {
    /**
     * Receives the complete state after each publish: pressed control names, stick axes from 0 to
     * 255 with 128 as neutral, stick-active flags, and trigger values of 0 or 255. The set passed
     * in is the overlay's own pressed field, which is cleared at the start of the next publish.
     */
    interface Input {
        void update(Set<String> digital, int leftX, int leftY, int rightX, int rightY,
                    boolean leftStick, boolean rightStick, int left2, int right2);
    }

    /**
     * NAMES and DEFAULT are parallel by index, and DEFAULT holds each control's default centre in
     * layout units. The NAMES order also fixes the load and save order and breaks equal-distance
     * ties in hit.
     */
    private static final String[] NAMES = {"l2", "l1", "options", "r1", "r2", "up", "left", "right",
            "down", "triangle", "circle", "cross", "square", "leftstick"};
    private static final float[][] DEFAULT = {{1023, 598}, {125, 116}, {640, 75}, {1145, 116},
            {1170, 598}, {224, 104}, {181, 150}, {267, 150}, {224, 196}, {1161, 366}, {1170, 478},
            {1023, 510}, {1028, 393}, {160, 535}};
    /**
     * Finger offset in layout units from the camera touch-down point that maps to full right-stick
     * deflection.
     */
    private static final float CAMERA_RANGE = 64f;
    private static final float MIN_SIZE = 0.60f;
    private static final float MAX_SIZE = 2.00f;
    /**
     * Each minus or plus tap divides or multiplies the size by this factor, so 1.0 becomes 1.1,
     * then 1.21, within the MIN_SIZE to MAX_SIZE clamp.
     */
    private static final float SIZE_STEP = 1.10f;
    private static final float BAR_TOP = 9f;
    private static final float BAR_BOTTOM = 62f;
    /**
     * Edit-bar buttons as {left, right} x bounds in layout units; they are drawn between BAR_TOP
     * and BAR_BOTTOM, and tapped through in().
     */
    private static final float[] RESET = {358, 458};
    private static final float[] MINUS = {468, 538};
    private static final float[] DONE = {548, 732};
    private static final float[] PLUS = {742, 812};

    private final Input pad;
    /**
     * Pointer id to owning target: "dpad", a control name, "camera" or "none".
     */
    private final SparseArray<String> controls = new SparseArray<>();
    /**
     * Pointer id to that finger's latest position in layout units.
     */
    private final SparseArray<PointF> positions = new SparseArray<>();
    private final Set<String> pressed = new LinkedHashSet<>();
    /**
     * Stored base centres in layout units, before the anchor shift is added.
     */
    private final Map<String, PointF> centers = new LinkedHashMap<>();
    private final Map<String, Float> sizes = new HashMap<>();
    // Per control: which screen edge (-1, 0, 1) it sticks to when the view is wider or taller than 1280x720.
    private final Map<String, int[]> anchors = new HashMap<>();
    /**
     * One reusable point per control that center() overwrites on each call, so a returned point
     * changes the next time the same name is asked for.
     */
    private final Map<String, PointF> shown = new HashMap<>();
    private final Path shape = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface font = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    private final SharedPreferences preferences;
    private final String brakeLabel;
    private final String towLabel;
    private final String lookBackLabel;
    private final String accelerateLabel;
    private final String pauseLabel;
    private final String weaponLabel;
    private final String jumpLabel;
    private final String steerLabel;
    /**
     * Id of the finger steering the camera, or -1 when none is.
     */
    private int cameraPointer = -1;
    /**
     * Where the camera finger went down; publish measures camera deflection from here.
     */
    private final PointF cameraAnchor = new PointF();
    private boolean editing;
    /**
     * Control that minus and plus act on and that gets the outline; it is kept when a tap lands on
     * empty space.
     */
    private String selected;
    /**
     * Control under the edit finger right now, or null.
     */
    private String dragged;
    /**
     * editPointer is the dragging finger's id and pinchPointer the second finger's id; both are -1
     * when unused.
     */
    private int editPointer = -1;
    private int pinchPointer = -1;
    /**
     * Finger spacing and control size captured when a pinch starts; later spacing is compared
     * against these.
     */
    private float pinchDistance;
    private float pinchSize;
    private Runnable onEditDone;
    /**
     * Current aspect profile key from shapeOf, or null while the shared layout is in use before
     * the first real size.
     */
    private String profile;

    TouchControllerOverlay(Context context, Input pad) {
        super(context);
        this.pad = pad;
        brakeLabel = context.getString(R.string.pad_brake);
        towLabel = context.getString(R.string.pad_tow);
        lookBackLabel = context.getString(R.string.pad_look_back);
        accelerateLabel = context.getString(R.string.pad_accelerate);
        pauseLabel = context.getString(R.string.pad_pause);
        weaponLabel = context.getString(R.string.pad_weapon);
        jumpLabel = context.getString(R.string.pad_jump);
        steerLabel = context.getString(R.string.pad_steer);
        // All layouts, shared and per profile, live in this one private preferences file.
        preferences = context.getSharedPreferences("piston-race-controls", Context.MODE_PRIVATE);
        // No size is known yet, so the shared layout is loaded until onSizeChanged picks a
        // profile.
        load(null);
        setContentDescription(getContext().getString(R.string.pad_description));
    }

    // Layout profile key derived from the aspect ratio of the view.
    private static String shapeOf(int width, int height) {
        // The ratio is bucketed to twentieths. For example, 2400x1080 gives 20*2400/1080 = 44.4,
        // which is "a44", and 1280x720 gives 35.6, which is "a36". The max(1, height) guards
        // against division by zero.
        return "a" + Math.round(20f * width / Math.max(1, height));
    }

    private String key(String prefix, String name, String profile) {
        // For example, key("overlay_x_", "l1", "a44") is "overlay_x_l1@a44", while a null profile
        // gives the shared key "overlay_x_l1".
        return prefix + name + (profile == null ? "" : "@" + profile);
    }

    private void load(String profile) {
        // Profiles that were never saved fall back to the shared layout.
        String from = profile != null && preferences.getBoolean("overlay_profile_" + profile, false)
                ? profile : null;
        // Each value falls back to its default; missing anchors are derived from the loaded
        // position, and sizes are clamped into range.
        for (int index = 0; index < NAMES.length; index++) {
            String name = NAMES[index];
            float x = preferences.getFloat(key("overlay_x_", name, from), DEFAULT[index][0]);
            float y = preferences.getFloat(key("overlay_y_", name, from), DEFAULT[index][1]);
            centers.put(name, new PointF(x, y));
            sizes.put(name, clampSize(preferences.getFloat(key("overlay_s_", name, from),
                    defaultSize(name))));
            anchors.put(name, new int[] {
                    preferences.getInt(key("overlay_ax_", name, from), anchorX(x)),
                    preferences.getInt(key("overlay_ay_", name, from), anchorY(y))});
        }
        // The profile is recorded even when values came from the shared layout, so later saves
        // write under the profile and mark it as saved.
        this.profile = profile;
    }

    private void save() {
        // The shared layout is written key by key in resize, resetLayout and editTouch instead, so
        // nothing happens here for it.
        if (profile == null) {
            return;
        }
        SharedPreferences.Editor editor =
                preferences.edit().putBoolean("overlay_profile_" + profile, true);
        for (String name : NAMES) {
            PointF center = centers.get(name);
            int[] anchor = anchors.get(name);
            editor.putFloat(key("overlay_x_", name, profile), center.x)
                    .putFloat(key("overlay_y_", name, profile), center.y)
                    .putFloat(key("overlay_s_", name, profile), size(name))
                    .putInt(key("overlay_ax_", name, profile), anchor[0])
                    .putInt(key("overlay_ay_", name, profile), anchor[1]);
        }
        editor.apply();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero-sized pass would produce a meaningless profile and is ignored.
        if (width <= 0 || height <= 0) {
            return;
        }
        String next = shapeOf(width, height);
        // Only a change of aspect bucket triggers a reload; profile starts as null, so the first
        // real size always loads. Held inputs and in-progress drags or pinches are dropped first,
        // because their positions belong to the old layout.
        if (!next.equals(profile)) {
            release();
            dragged = null;
            pinchPointer = -1;
            editPointer = -1;
            load(next);
            invalidate();
        }
    }

    private String shapeName() {
        if (getHeight() <= 0) {
            return "";
        }
        // For example, a 2400x1080 view shows "2.22:1".
        return String.format(Locale.ROOT, "%.2f:1", (float) getWidth() / getHeight());
    }

    private static int anchorX(float x) {
        // Splits the 1280-wide layout into thirds: below about 426.7 is -1 (left), above about
        // 853.3 is 1 (right), and the middle is 0.
        return x < 1280f / 3f ? -1 : x > 2560f / 3f ? 1 : 0;
    }

    private static int anchorY(float y) {
        // Top half is -1 and bottom half is 1; this never returns 0.
        return y < 360f ? -1 : 1;
    }

    private float extraX() {
        // Layout units of width left over after uniform scaling. For example, at 2400x1080 the
        // scale is min(1.875, 1.5) = 1.5, and 2400/1.5 - 1280 gives 320 extra; extraY is 0 there.
        return Math.max(0f, getWidth() / scale() - 1280f);
    }

    private float extraY() {
        return Math.max(0f, getHeight() / scale() - 720f);
    }

    private float shift(String name) {
        // Moves the control by half the extra width toward its anchored edge. With 320 extra, a -1
        // anchor gives -160, which lands in the left margin.
        return anchors.get(name)[0] * extraX() / 2f;
    }

    private float shiftY(String name) {
        return anchors.get(name)[1] * extraY() / 2f;
    }

    private void anchorAt(String name, float x, float y) {
        float extraX = extraX();
        float extraY = extraY();
        int[] anchor = anchors.get(name);
        // Maps the visible range [-extra/2, 1280+extra/2] back onto 0..1280 before picking the
        // third. With extraX 320, x = 300 becomes (300+160)*1280/1600 = 368, giving -1.
        anchor[0] = anchorX((x + extraX / 2f) * 1280f / (1280f + extraX));
        anchor[1] = anchorY((y + extraY / 2f) * 720f / (720f + extraY));
    }

    private PointF center(String name) {
        PointF base = centers.get(name);
        PointF point = shown.get(name);
        if (point == null) {
            point = new PointF();
            shown.put(name, point);
        }
        float extraX = extraX() / 2f;
        float extraY = extraY() / 2f;
        // Adds the anchor shift, then clamps the centre to 24 units inside the visible area. That
        // area reaches half the extra beyond the layout, so with extraX 320 x stays within [-136,
        // 1416].
        point.set(Math.max(24f - extraX, Math.min(1256f + extraX, base.x + shift(name))),
                Math.max(24f - extraY, Math.min(696f + extraY, base.y + shiftY(name))));
        return point;
    }

    private static float defaultSize(String name) {
        return stick(name) ? 1.25f : 1f;
    }

    private float size(String name) {
        // load fills sizes for every name, so the default matters only before that.
        return sizes.getOrDefault(name, defaultSize(name));
    }

    private static float clampSize(float value) {
        return Math.max(MIN_SIZE, Math.min(MAX_SIZE, value));
    }

    private float scale() {
        // Uniform fit factor; the 0.001 floor keeps layoutX, layoutY, extraX and extraY from
        // dividing by zero before the view has a size.
        return Math.max(0.001f, Math.min(getWidth() / 1280f, getHeight() / 720f));
    }

    private float offsetX() {
        // Pixels of margin on each side; at 2400x1080 this is (2400-1920)/2 = 240 px, which is 160
        // layout units, equal to extraX/2.
        return (getWidth() - scale() * 1280f) / 2f;
    }

    private float offsetY() {
        return (getHeight() - scale() * 720f) / 2f;
    }

    private float layoutX(MotionEvent event, int index) {
        // Screen pixels to layout units; the result can be negative or above 1280 inside the
        // margins.
        return (event.getX(index) - offsetX()) / scale();
    }

    private float layoutY(MotionEvent event, int index) {
        return (event.getY(index) - offsetY()) / scale();
    }

    private static float distance(float x, float y, PointF point) {
        return (float) Math.hypot(x - point.x, y - point.y);
    }

    private static boolean stick(String name) {
        return name.equals("leftstick");
    }

    private static boolean direction(String name) {
        return name.equals("up") || name.equals("down")
                || name.equals("left") || name.equals("right");
    }

    private static float halfWidth(String name) {
        // Half extents at size 1: direction buttons 20x17, triggers 60x42, and all others 53x29.
        return direction(name) ? 20 : name.equals("r2") || name.equals("l2") ? 60 : 53;
    }

    private static float halfHeight(String name) {
        return direction(name) ? 17 : name.equals("r2") || name.equals("l2") ? 42 : 29;
    }

    private PointF dpadCenter() {
        PointF up = center("up");
        PointF left = center("left");
        PointF right = center("right");
        PointF down = center("down");
        // Mean of the four displayed direction centres; the defaults give (224, 150).
        return new PointF((up.x + left.x + right.x + down.x) / 4f,
                (up.y + left.y + right.y + down.y) / 4f);
    }

    private float dpadSize() {
        return (size("up") + size("left") + size("right") + size("down")) / 4f;
    }

    private String hit(float x, float y) {
        PointF dpad = dpadCenter();
        // The average direction size scales both the grouping radius and the touch radius.
        float scale = dpadSize();
        // The four direction buttons act as one pad while they stay grouped together.
        if (!editing && distance(x, y, dpad) < 76 * scale
                && distance(center("up").x, center("up").y, dpad) < 115 * scale
                && distance(center("left").x, center("left").y, dpad) < 115 * scale
                && distance(center("right").x, center("right").y, dpad) < 115 * scale
                && distance(center("down").x, center("down").y, dpad) < 115 * scale) {
            return "dpad";
        }
        // Otherwise, among the controls whose box padded by 6 units, or the stick's 78-unit
        // circle, contains the point, the nearest centre wins. The strict comparison keeps the
        // earlier name on ties, and null means nothing was hit.
        String chosen = null;
        float score = Float.MAX_VALUE;
        for (String name : NAMES) {
            PointF center = center(name);
            float size = size(name);
            float dx = Math.abs(x - center.x);
            float dy = Math.abs(y - center.y);
            boolean hit = stick(name)
                    ? distance(x, y, center) < 78 * size
                    : dx < (halfWidth(name) + 6) * size && dy < (halfHeight(name) + 6) * size;
            if (hit && distance(x, y, center) < score) {
                score = distance(x, y, center);
                chosen = name;
            }
        }
        return chosen;
    }

    private static int axis(float value) {
        // Maps -1..1 to 0..255: -1 gives 0, 0 gives round(127.5) = 128, and 1 gives 255.
        return Math.max(0, Math.min(255, Math.round((value + 1f) * 127.5f)));
    }

    private void publish() {
        // State is rebuilt from scratch from controls and positions, so lifted fingers simply stop
        // contributing.
        pressed.clear();
        int leftX = 128;
        int leftY = 128;
        int rightX = 128;
        int rightY = 128;
        int left2 = 0;
        int right2 = 0;
        boolean leftStick = false;
        boolean rightStick = false;
        // SparseArray iterates in ascending pointer id, so when two fingers own the stick or
        // camera, the higher id's values win.
        for (int index = 0; index < controls.size(); index++) {
            String owner = controls.valueAt(index);
            PointF finger = positions.get(controls.keyAt(index));
            if (finger == null) {
                continue;
            }
            if (owner.equals("dpad")) {
                PointF dpad = dpadCenter();
                float scale = dpadSize();
                // Each axis has a 20*size dead zone around the pad centre, and a diagonal presses
                // two directions. With centre (224, 150) and size 1, a finger at (250, 120) passes
                // 244 and is below 130, so it presses right and up.
                if (finger.x < dpad.x - 20 * scale) pressed.add("left");
                if (finger.x > dpad.x + 20 * scale) pressed.add("right");
                if (finger.y < dpad.y - 20 * scale) pressed.add("up");
                if (finger.y > dpad.y + 20 * scale) pressed.add("down");
            } else if (owner.equals("leftstick")) {
                PointF center = center(owner);
                // A finger 28 units right of a size-1 stick gives 28/56 = 0.5, and axis(0.5) =
                // 191.
                float throwRange = size(owner) * 56;
                leftStick = true;
                leftX = axis(Math.max(-1f, Math.min(1f, (finger.x - center.x) / throwRange)));
                leftY = axis(Math.max(-1f, Math.min(1f, (finger.y - center.y) / throwRange)));
            } else if (owner.equals("camera")) {
                rightStick = true;
                // Camera deflection is measured from where that finger landed, not from a fixed
                // centre.
                rightX = axis(Math.max(-1f, Math.min(1f, (finger.x - cameraAnchor.x) / CAMERA_RANGE)));
                rightY = axis(Math.max(-1f, Math.min(1f, (finger.y - cameraAnchor.y) / CAMERA_RANGE)));
            } else if (owner.equals("l2")) {
                left2 = 255;
                pressed.add(owner);
            } else if (owner.equals("r2")) {
                right2 = 255;
                pressed.add(owner);
            } else if (!owner.equals("none")) {
                pressed.add(owner);
            }
        }
        pad.update(pressed, leftX, leftY, rightX, rightY, leftStick, rightStick, left2, right2);
        // Redraws so pressed plates and the stick knob follow the new state.
        invalidate();
    }

    void release() {
        // Drops every finger and sends neutral state to pad, so no input stays held.
        controls.clear();
        positions.clear();
        cameraPointer = -1;
        publish();
    }

    void edit(Runnable done) {
        // Inputs are released first so nothing stays pressed during editing.
        release();
        editing = true;
        selected = null;
        onEditDone = done;
        invalidate();
    }

    boolean isEditing() {
        return editing;
    }

    void finishEdit() {
        pinchPointer = -1;
        editPointer = -1;
        selected = null;
        dragged = null;
        editing = false;
        invalidate();
        Runnable done = onEditDone;
        // The callback is cleared before it runs, so if it calls edit again, that new callback is
        // not wiped afterwards.
        onEditDone = null;
        if (done != null) {
            done.run();
        }
    }

    void resetLayout() {
        SharedPreferences.Editor editor = preferences.edit();
        for (int index = 0; index < NAMES.length; index++) {
            String name = NAMES[index];
            // Centres are reset in place, while anchors get fresh arrays derived from the default
            // positions.
            centers.get(name).set(DEFAULT[index][0], DEFAULT[index][1]);
            sizes.put(name, defaultSize(name));
            anchors.put(name, new int[] {anchorX(DEFAULT[index][0]), anchorY(DEFAULT[index][1])});
            // For the shared layout the stored keys are removed so load falls back to defaults;
            // for a profile, save below rewrites the defaults under that profile instead.
            if (profile == null) {
                editor.remove("overlay_x_" + name).remove("overlay_y_" + name)
                        .remove("overlay_s_" + name).remove("overlay_ax_" + name)
                        .remove("overlay_ay_" + name);
            }
        }
        editor.apply();
        save();
        release();
        invalidate();
    }

    private void confirmReset() {
        new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.editor_reset_title))
                .setMessage(getContext().getString(R.string.editor_reset_body))
                .setNegativeButton(getContext().getString(R.string.cancel), null)
                .setPositiveButton(getContext().getString(R.string.editor_reset_action),
                        (dialog, which) -> {
                            resetLayout();
                            selected = null;
                            invalidate();
                        })
                .show();
    }

    /**
     * Shared layout writes only this control's size key, while a profile rewrites the whole
     * profile.
     */
    private void resize(String name, float next) {
        sizes.put(name, clampSize(next));
        if (profile == null) {
            preferences.edit().putFloat("overlay_s_" + name, size(name)).apply();
        } else {
            save();
        }
        invalidate();
    }

    private static boolean in(float[] item, float x, float y) {
        // Bounds are strict and only the bottom edge is checked, so points above the layout in a
        // top margin (negative y) also count.
        return x > item[0] && x < item[1] && y < 72f;
    }

    /**
     * Consumes every event while editing; bar taps are handled only for the first finger down, and
     * before control hits, so the bar wins over controls beneath it.
     */
    private boolean editTouch(MotionEvent event, int action, int index, int id) {
        if (action == MotionEvent.ACTION_CANCEL) {
            pinchPointer = -1;
            editPointer = -1;
            dragged = null;
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            float x = layoutX(event, index);
            float y = layoutY(event, index);
            if (in(DONE, x, y)) {
                finishEdit();
                return true;
            }
            if (in(RESET, x, y)) {
                confirmReset();
                return true;
            }
            if (in(MINUS, x, y) || in(PLUS, x, y)) {
                if (selected != null) {
                    resize(selected, size(selected) * (in(PLUS, x, y) ? SIZE_STEP : 1f / SIZE_STEP));
                }
                return true;
            }
            dragged = hit(x, y);
            // Tapping empty space ends any drag but keeps the previous selection for minus and
            // plus.
            editPointer = dragged == null ? -1 : id;
            if (dragged != null) {
                selected = dragged;
            }
            invalidate();
            return true;
        }
        // A second finger during a drag starts a pinch, but only while the dragging finger is
        // still in the event. The spacing is floored at 1 to avoid dividing by zero later.
        if (action == MotionEvent.ACTION_POINTER_DOWN && dragged != null && pinchPointer < 0) {
            int other = event.findPointerIndex(editPointer);
            if (other >= 0) {
                pinchPointer = id;
                pinchDistance = Math.max(1f, (float) Math.hypot(
                        event.getX(index) - event.getX(other), event.getY(index) - event.getY(other)));
                pinchSize = size(dragged);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && editPointer >= 0 && dragged != null) {
            int first = event.findPointerIndex(editPointer);
            int second = pinchPointer >= 0 ? event.findPointerIndex(pinchPointer) : -1;
            // Pinch scales from the start size by the spacing ratio; for example, size 1.0 with
            // fingers going from 100 px to 150 px apart gives 1.5. The change stays in memory
            // until a finger lifts.
            if (first >= 0 && second >= 0) {
                float distance = (float) Math.hypot(event.getX(second) - event.getX(first),
                        event.getY(second) - event.getY(first));
                sizes.put(dragged, clampSize(pinchSize * distance / pinchDistance));
            } else if (first >= 0) {
                // The drag point is kept 36 units inside the visible area; offsetX/scale equals
                // half the extra width.
                float margin = 36f;
                float extraX = offsetX() / scale();
                float extraY = offsetY() / scale();
                float x = Math.max(margin - extraX,
                        Math.min(1280f - margin + extraX, layoutX(event, first)));
                float y = Math.max(margin - extraY,
                        Math.min(720f - margin + extraY, layoutY(event, first)));
                // The anchor must be recomputed before shift and shiftY are subtracted, so that
                // center() puts the control back exactly under the finger.
                anchorAt(dragged, x, y);
                centers.get(dragged).set(x - shift(dragged), y - shiftY(dragged));
            }
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // Lifting the pinch finger saves the size and lets the remaining finger keep dragging,
            // because MOVE then finds no second pointer.
            if (id == pinchPointer) {
                pinchPointer = -1;
                if (dragged != null) {
                    resize(dragged, size(dragged));
                }
            } else if (id == editPointer && dragged != null) {
                // Lifting the drag finger saves only this control's keys in the shared layout, or
                // the whole profile otherwise, and ends any pinch as well.
                if (profile == null) {
                    PointF center = centers.get(dragged);
                    int[] anchor = anchors.get(dragged);
                    preferences.edit()
                            .putFloat("overlay_x_" + dragged, center.x)
                            .putFloat("overlay_y_" + dragged, center.y)
                            .putInt("overlay_ax_" + dragged, anchor[0])
                            .putInt("overlay_ay_" + dragged, anchor[1])
                            .putFloat("overlay_s_" + dragged, size(dragged)).apply();
                } else {
                    save();
                }
                pinchPointer = -1;
                editPointer = -1;
                dragged = null;
                invalidate();
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        if (editing) {
            return editTouch(event, action, index, id);
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            release();
            return true;
        }
        // Each finger claims its target at touch-down and keeps it until lifted, even if it slides
        // off the control.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            float x = layoutX(event, index);
            float y = layoutY(event, index);
            String target = hit(x, y);
            if (target == null) {
                // The first finger on empty space drives the camera.
                if (cameraPointer < 0) {
                    target = "camera";
                    cameraPointer = id;
                    cameraAnchor.set(x, y);
                } else {
                    // Further fingers on empty space are recorded as "none" so that they do not
                    // steal the camera.
                    target = "none";
                }
            }
            controls.put(id, target);
            positions.put(id, new PointF(x, y));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            controls.remove(id);
            positions.remove(id);
            if (id == cameraPointer) {
                cameraPointer = -1;
            }
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Only positions change on move; ownership stays as it was set at touch-down.
            for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
                PointF finger = positions.get(event.getPointerId(pointer));
                if (finger != null) {
                    finger.set(layoutX(event, pointer), layoutY(event, pointer));
                }
            }
        }
        // Runs for every event type, so lifts also release their inputs immediately.
        publish();
        return true;
    }

    private void selection(Canvas canvas, String name, float width, float height) {
        if (!editing || !name.equals(selected)) return;
        PointF center = center(name);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(0xFFFBDBE1);
        // Outline sits 6 units outside the control's half extents.
        canvas.drawRoundRect(center.x - width - 6, center.y - height - 6, center.x + width + 6,
                center.y + height + 6, 12, 12, paint);
    }

    private void label(Canvas canvas, String text, float x, float y, float size, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(font);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setShadowLayer(2, 0, 1, 0xEE16060B);
        canvas.drawText(text, x, y, paint);
        // The paint is shared across all drawing, so the shadow is cleared to keep it off later
        // fills and strokes.
        paint.clearShadowLayer();
    }

    private void plate(Canvas canvas, String name, String shoulder, String action) {
        PointF center = center(name);
        float size = size(name);
        float width = halfWidth(name) * size;
        float height = halfHeight(name) * size;
        float notch = 13 * size;
        // A plate lights up while pressed, including direction buttons pressed through the grouped
        // pad, or while being dragged in edit mode.
        boolean active = pressed.contains(name) || name.equals(dragged);
        shape.reset();
        // Rectangle with the top-left and bottom-right corners cut off by notch units.
        shape.moveTo(center.x - width + notch, center.y - height);
        shape.lineTo(center.x + width, center.y - height);
        shape.lineTo(center.x + width, center.y + height - notch);
        shape.lineTo(center.x + width - notch, center.y + height);
        shape.lineTo(center.x - width, center.y + height);
        shape.lineTo(center.x - width, center.y - height + notch);
        shape.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(active ? 0xEEA81633 : 0xCF29141D);
        canvas.drawPath(shape, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * size);
        paint.setColor(active ? 0xFFFFBD91 : 0xD8F75868);
        canvas.drawPath(shape, paint);
        paint.setStyle(Paint.Style.FILL);
        if (direction(name)) {
            label(canvas, shoulder, center.x, center.y + 6 * size, 18 * size, 0xFFFCE8E8);
        } else {
            canvas.drawRect(center.x - width + 8 * size, center.y + height - 9 * size,
                    center.x - width + 18 * size, center.y + height - 5 * size, paint);
            canvas.drawRect(center.x - width + 21 * size, center.y + height - 9 * size,
                    center.x - width + 29 * size, center.y + height - 5 * size, paint);
            label(canvas, shoulder, center.x, center.y - height + 10 * size, 17 * size, 0xFFFFA79C);
            // Action text over 10 characters drops from 18 to 13 units so it fits the plate.
            label(canvas, action, center.x, center.y + 9 * size,
                    (action.length() > 10 ? 13 : 18) * size, 0xFFFFF4EF);
        }
        selection(canvas, name, width, height);
    }

    private void drawStick(Canvas canvas) {
        String name = "leftstick";
        PointF base = center(name);
        float size = size(name);
        // Drawn knob travel is capped at 36*size, independently of the 56*size throw range that
        // publish uses for the axis.
        float travel = 36 * size;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xC927161B);
        canvas.drawCircle(base.x, base.y, 67 * size, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5 * size);
        paint.setColor(0xFFF14355);
        canvas.drawArc(base.x - 67 * size, base.y - 67 * size, base.x + 67 * size,
                base.y + 67 * size, 27f, 126f, false, paint);
        canvas.drawArc(base.x - 67 * size, base.y - 67 * size, base.x + 67 * size,
                base.y + 67 * size, 207f, 126f, false, paint);
        paint.setStrokeWidth(2 * size);
        paint.setColor(0x99FCB18B);
        canvas.drawCircle(base.x, base.y, 54 * size, paint);
        float knobX = base.x;
        float knobY = base.y;
        // Uses the first owning finger in pointer-id order; for example, a size-1 stick with a
        // finger 72 units right gives a scale of 36/72 = 0.5, so the knob is drawn 36 units right.
        for (int index = 0; index < controls.size(); index++) {
            if (!name.equals(controls.valueAt(index))) continue;
            PointF finger = positions.get(controls.keyAt(index));
            if (finger != null) {
                float dx = finger.x - base.x;
                float dy = finger.y - base.y;
                float length = (float) Math.hypot(dx, dy);
                float scale = length > travel ? travel / length : 1f;
                knobX += dx * scale;
                knobY += dy * scale;
            }
            break;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xE9B92C42);
        canvas.drawCircle(knobX, knobY, 31 * size, paint);
        shape.reset();
        shape.moveTo(knobX + 4 * size, knobY - 19 * size);
        shape.lineTo(knobX - 12 * size, knobY + 2 * size);
        shape.lineTo(knobX - 1 * size, knobY + 2 * size);
        shape.lineTo(knobX - 5 * size, knobY + 18 * size);
        shape.lineTo(knobX + 13 * size, knobY - 5 * size);
        shape.lineTo(knobX + 2 * size, knobY - 5 * size);
        shape.close();
        paint.setColor(0xFFFFE4C5);
        canvas.drawPath(shape, paint);
        label(canvas, steerLabel, base.x, base.y - 78 * size, 16 * size, 0xFFFFD1CA);
        selection(canvas, name, 67 * size, 67 * size);
    }

    private void barButton(Canvas canvas, float[] box, String text, boolean active) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xCC15171D);
        canvas.drawRoundRect(box[0], BAR_TOP, box[1], BAR_BOTTOM, 13, 13, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(active ? 0xFFFF7186 : 0x66FF7186);
        canvas.drawRoundRect(box[0], BAR_TOP, box[1], BAR_BOTTOM, 13, 13, paint);
        paint.setStyle(Paint.Style.FILL);
        // Single-character labels are drawn larger; the vertical offset centres the glyphs between
        // BAR_TOP and BAR_BOTTOM using ascent and descent.
        paint.setTextSize(text.length() > 1 ? 20 : 30);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, (box[0] + box[1]) / 2f, (BAR_TOP + BAR_BOTTOM) / 2f
                - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // After this translate and scale, drawing happens in layout units, the same space that
        // layoutX and layoutY produce, so touches line up with the graphics.
        canvas.translate(offsetX(), offsetY());
        canvas.scale(scale(), scale());
        plate(canvas, "l2", "L2", brakeLabel);
        plate(canvas, "l1", "L1", towLabel);
        plate(canvas, "r1", "R1", lookBackLabel);
        plate(canvas, "r2", "R2", accelerateLabel);
        plate(canvas, "options", "OPTIONS", pauseLabel);
        plate(canvas, "up", "▲", "");
        plate(canvas, "left", "◀", "");
        plate(canvas, "right", "▶", "");
        plate(canvas, "down", "▼", "");
        plate(canvas, "triangle", "△", weaponLabel);
        plate(canvas, "circle", "○", "DRIFT");
        plate(canvas, "cross", "×", jumpLabel);
        plate(canvas, "square", "□", "TURBO");
        // The stick is drawn after the plates, and the edit bar last, so each sits on top of what
        // came before.
        drawStick(canvas);
        if (editing) {
            barButton(canvas, RESET, getContext().getString(R.string.editor_reset_short), true);
            barButton(canvas, MINUS, "−", selected != null);
            barButton(canvas, DONE, getContext().getString(R.string.editor_done), true);
            barButton(canvas, PLUS, "+", selected != null);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(17);
            paint.setColor(0xFFF0D5DF);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(
                    selected == null
                            ? getContext().getString(R.string.editor_drag)
                            : getContext().getString(R.string.editor_resize),
                    640, 172, paint);
            paint.setTextSize(14);
            paint.setColor(0xB0E8DFC9);
            canvas.drawText(getContext().getString(R.string.editor_shape, shapeName()), 640, 198, paint);
        }
        canvas.restore();
    }
}
