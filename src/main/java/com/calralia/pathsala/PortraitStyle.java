/*
 * Computes a fixed 7:9 crop around an image, maps face boxes into the resized crop, and retouches
 * packed ARGB pixel arrays. frame and map handle the geometry with Box. enhance first calls
 * soften, then applies a haze-based black-point stretch and light sharpening to soften's result,
 * while taking its statistics and sharpening detail from the original source. Both pixel passes
 * use the same face ellipse, spanning 92% of the face box's width and 96% of its height. They also
 * use the same guards, each an {x, y, radius} circle in the pixel array's coordinates.
 */
package com.calralia.pathsala;

/** Deterministic portrait framing, edge-preserving cleanup and shared local grading. */
final class PortraitStyle {
    /**
     * Frame width over height.
     */
    static final double RATIO = 7.0 / 9;

    /**
     * Rectangle in double coordinates; left and top go negative when a crop reaches past the
     * image.
     */
    static final class Box {
        final double left;
        final double top;
        final double width;
        final double height;

        Box(double left, double top, double width, double height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        double centerX() {
            return left + width / 2;
        }

        double centerY() {
            return top + height / 2;
        }
    }

    /**
     * Centered crop of the fixed frame ratio that contains the whole image,
     * slightly enlarged when a usable face box is given.
     */
    static Box frame(int width, int height, Box face) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size");
        }
        // Double.isFinite on the sum rejects a face whose fields include any NaN or infinity;
        // boxes under 4 px on either side also fall back to the plain fit.
        if (face == null
                || !Double.isFinite(face.left + face.top + face.width + face.height)
                || face.width < 4
                || face.height < 4) {
            return contain(width, height, 1);
        }
        return contain(width, height, 0.96);
    }

    private static Box contain(int width, int height, double zoom) {
        // Height is the larger of the image height and the height the full width needs at 7:9,
        // divided by zoom; 900x900 at zoom 1 gives 900x1157.14 with top -128.57, and at zoom 0.96
        // gives 937.5x1205.36 with left -18.75.
        double cropHeight = Math.max(height, width / RATIO) / zoom;
        double cropWidth = cropHeight * RATIO;
        return new Box((width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    /** Transfers a source-space rectangle into the cropped and resized output space. */
    static Box map(Box source, Box crop, int outputWidth) {
        // One scale from the widths is used on both axes; with crop width 937.5 and output 700 it
        // is about 0.7467, so source x 0 with crop left -18.75 lands near 14.0.
        double scale = outputWidth / crop.width;
        return new Box(
                (source.left - crop.left) * scale,
                (source.top - crop.top) * scale,
                source.width * scale,
                source.height * scale
        );
    }

    /** Edge-aware smoothing inside the face ellipse that leaves guarded feature areas untouched. */
    static int[] soften(
            int[] pixels,
            int width,
            int height,
            Box face,
            double[][] guards
    ) {
        if (pixels.length != width * height) {
            throw new IllegalArgumentException("Invalid pixel size");
        }
        // Works on a copy and reads neighbours from the untouched input, so smoothed pixels never
        // feed later ones; an unusable face returns the copy unchanged.
        int[] output = pixels.clone();
        if (face == null || face.width < 8 || face.height < 8) return output;

        double cx = face.centerX();
        double cy = face.centerY();
        double radiusX = face.width * 0.46;
        double radiusY = face.height * 0.48;
        // A 2 px margin on every side keeps the 5x5 window below inside the array.
        int left = Math.max(2, (int) face.left);
        int right = Math.min(width - 2, (int) Math.ceil(face.left + face.width));
        int top = Math.max(2, (int) face.top);
        int bottom = Math.min(height - 2, (int) Math.ceil(face.top + face.height));

        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                double nx = (x - cx) / radiusX;
                double ny = (y - cy) / radiusY;
                double ellipse = nx * nx + ny * ny;
                if (ellipse >= 1) continue;
                boolean protectedFeature = false;
                // guards must be non-null, and each entry must hold at least x, y and radius.
                for (double[] guard : guards) {
                    double dx = x - guard[0];
                    double dy = y - guard[1];
                    if (dx * dx + dy * dy < guard[2] * guard[2]) {
                        protectedFeature = true;
                        break;
                    }
                }
                if (protectedFeature) continue;
                int center = pixels[y * width + x];
                int r0 = (center >>> 16) & 0xff;
                int g0 = (center >>> 8) & 0xff;
                int b0 = center & 0xff;
                int weightedR = 0;
                int weightedG = 0;
                int weightedB = 0;
                int weightTotal = 0;
                for (int yy = -2; yy <= 2; yy++) {
                    for (int xx = -2; xx <= 2; xx++) {
                        int candidate = pixels[(y + yy) * width + x + xx];
                        int r = (candidate >>> 16) & 0xff;
                        int g = (candidate >>> 8) & 0xff;
                        int b = candidate & 0xff;
                        // A neighbour whose summed RGB difference from the centre reaches 48 gets
                        // no weight, which preserves edges. Others are weighted by similarity
                        // times a 1-to-3 tent on each axis, so the centre alone always weighs
                        // 3*48*3 = 432.
                        int difference =
                                48 - Math.abs(r - r0) - Math.abs(g - g0) - Math.abs(b - b0);
                        if (difference <= 0) continue;
                        int weight = (3 - Math.abs(xx)) * difference * (3 - Math.abs(yy));
                        weightTotal += weight;
                        weightedR += r * weight;
                        weightedG += g * weight;
                        weightedB += b * weight;
                    }
                }
                if (weightTotal == 0) continue;
                // Strength is a full 0.14 for ellipse values up to 2/3 and fades to 0 at the rim;
                // r0 200 with neighbour average 190 gives 200 - 1.4 = 198.6, rounded to 199.
                double safety = Math.min(1, (1 - ellipse) * 3);
                double strength = 0.14 * safety;
                int r = (int) Math.round(r0 + ((double) weightedR / weightTotal - r0) * strength);
                int g = (int) Math.round(g0 + ((double) weightedG / weightTotal - g0) * strength);
                int b = (int) Math.round(b0 + ((double) weightedB / weightTotal - b0) * strength);
                output[y * width + x] =
                        (center & 0xff000000) | (r << 16) | (g << 8) | b;
            }
        }
        return output;
    }

    /** Haze-removing tone stretch, sharpening outside the face ellipse and inside guarded features. */
    static int[] enhance(
            int[] source,
            int width,
            int height,
            Box face,
            double[][] guards
    ) {
        int[] output = soften(source, width, height, face, guards);
        // Without a usable face the stretch and sharpening are skipped as well, leaving only
        // soften's copy.
        if (face == null || face.width < 8 || face.height < 8) return output;

        double black = hazeBlack(source);
        // Maps the black level to 0 and keeps 255 at 255; black 18.2 gives a gain of about 1.084,
        // so a channel value of 100 becomes about 88.7.
        double gain = 255.0 / (255 - black);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int color = output[index];
                if ((color >>> 24) == 0) continue;
                int r = (color >>> 16) & 0xff;
                int g = (color >>> 8) & 0xff;
                int b = color & 0xff;

                double nx = (x - face.centerX()) / (face.width * 0.46);
                double ny = (y - face.centerY()) / (face.height * 0.48);
                double ellipse = nx * nx + ny * ny;
                // Sharpening applies outside the face ellipse and inside the guards, the opposite
                // of where soften smooths.
                boolean detail = ellipse >= 1;
                for (double[] guard : guards) {
                    double dx = x - guard[0];
                    double dy = y - guard[1];
                    if (dx * dx + dy * dy < guard[2] * guard[2]) {
                        detail = true;
                        break;
                    }
                }
                double sharpen = 0;
                // Edge pixels lack four neighbours and get no sharpening; the luma difference is
                // scaled by 0.16, capped at ±3 levels and added equally to all three channels.
                if (detail && x > 0 && y > 0 && x < width - 1 && y < height - 1) {
                    double local = (luma(source[index - 1]) + luma(source[index + 1])
                            + luma(source[index - width]) + luma(source[index + width])) / 4;
                    sharpen =
                            Math.max(-3, Math.min(3, (luma(source[index]) - local) * 0.16));
                }
                output[index] = (color & 0xff000000)
                        | (channel((r - black) * gain + sharpen) << 16)
                        | (channel((g - black) * gain + sharpen) << 8)
                        | channel((b - black) * gain + sharpen);
            }
        }
        return output;
    }

    /**
     * Histograms luma of nearly opaque pixels below 245, so highlights don't count. A lift is
     * returned only when the 2% shadow level is 32 to 90, the median is at least 110 and the 90%
     * level is 60 or more above the shadow. Shadow 50 gives (50-22)*0.65 = 18.2, and 62 or higher
     * is capped at 26.
     */
    private static double hazeBlack(int[] source) {
        int[] histogram = new int[256];
        int counted = 0;
        for (int color : source) {
            int value = channel(luma(color));
            if ((color >>> 24) >= 250 && value < 245) {
                histogram[value]++;
                counted++;
            }
        }
        if (counted < 64) return 0;
        int shadow = percentile(histogram, counted, 0.02);
        int middle = percentile(histogram, counted, 0.50);
        int highlight = percentile(histogram, counted, 0.90);
        if (shadow < 32 || shadow > 90 || middle < 110 || highlight - shadow < 60) return 0;
        return Math.min(26, (shadow - 22) * 0.65);
    }

    /**
     * Returns the first level where the running count reaches total*fraction; 255 is only a
     * fallback if it never does.
     */
    private static int percentile(int[] histogram, int total, double fraction) {
        int seen = 0;
        for (int value = 0; value < histogram.length; value++) {
            seen += histogram[value];
            if (seen >= total * fraction) return value;
        }
        return 255;
    }

    /**
     * Rec. 709 luma weights applied to the packed red, green and blue bytes.
     */
    private static double luma(int color) {
        return ((color >>> 16) & 0xff) * 0.2126 + ((color >>> 8) & 0xff) * 0.7152
                + (color & 0xff) * 0.0722;
    }

    /**
     * Rounds, then clamps into the 0 to 255 channel range.
     */
    private static int channel(double value) {
        return Math.max(0, Math.min(255, (int) Math.round(value)));
    }
}
