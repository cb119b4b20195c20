// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), which the registry does not serve
// (it has only 2.x); the camera is a device, played here by CameraView from image files.
package com.otaliastudios.cameraview;

import java.util.ArrayList;
import java.util.List;

/**
 * Building blocks for size selectors: filters by bound or ratio, and/or combinations, biggest.
 */
public class SizeSelectors {

    private interface Filter {
        boolean accept(Size size);
    }

    private static SizeSelector filter(Filter f) {
        return source -> {
            List<Size> out = new ArrayList<>();
            for (Size s : source) {
                if (f.accept(s)) {
                    out.add(s);
                }
            }
            return out;
        };
    }

    public static SizeSelector minWidth(int width) {
        return filter(s -> s.getWidth() >= width);
    }

    public static SizeSelector maxWidth(int width) {
        return filter(s -> s.getWidth() <= width);
    }

    public static SizeSelector minHeight(int height) {
        return filter(s -> s.getHeight() >= height);
    }

    public static SizeSelector maxHeight(int height) {
        return filter(s -> s.getHeight() <= height);
    }

    /** Sizes whose width/height is within delta of the ratio. */
    public static SizeSelector aspectRatio(AspectRatio ratio, float delta) {
        float target = ratio.toFloat();
        return filter(s -> Math.abs((float) s.getWidth() / s.getHeight() - target) <= delta + 1e-4f);
    }

    /** The single biggest size by area. */
    public static SizeSelector biggest() {
        return source -> {
            List<Size> out = new ArrayList<>();
            Size best = null;
            for (Size s : source) {
                if (best == null || (long) s.getWidth() * s.getHeight() > (long) best.getWidth() * best.getHeight()) {
                    best = s;
                }
            }
            if (best != null) {
                out.add(best);
            }
            return out;
        };
    }

    /** Sizes accepted by every selector, each applied to what the previous one kept. */
    public static SizeSelector and(SizeSelector... selectors) {
        return source -> {
            List<Size> out = source;
            for (SizeSelector s : selectors) {
                out = s.select(out);
            }
            return out;
        };
    }

    /** The result of the first selector that accepts anything. */
    public static SizeSelector or(SizeSelector... selectors) {
        return source -> {
            for (SizeSelector s : selectors) {
                List<Size> out = s.select(source);
                if (!out.isEmpty()) {
                    return out;
                }
            }
            return new ArrayList<>();
        };
    }
}
