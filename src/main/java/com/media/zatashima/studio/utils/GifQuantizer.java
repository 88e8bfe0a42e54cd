/*
 * Quantises one ARGB frame into a 768-byte RGB table, one index byte per pixel and a flag word.
 * addFrame first scans for transparent pixels when transparency is on. It then gives every opaque
 * colour its own index in first-seen order, and hands the whole frame to medianCut as soon as one
 * colour too many appears. Alpha is dropped from the kept colours. Unused table entries, including
 * transparent index 0, stay black.
 */
package com.media.zatashima.studio.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Turns ARGB frames into a 256-entry colour table and one index byte per pixel for
 * GifFrameWriter. A frame of at most 256 colours (255 plus transparency) keeps its colours
 * exactly; a fuller one goes through median cut. With transparency on, pixels under half alpha
 * take index 0.
 */
class GifQuantizer {
    /** AddFrame result: low byte 1 = key frame (each frame is whole); TRANSPARENT in the next byte. */
    static final int KEY_FRAME = 1;
    /**
     * Shifted left by 8 in addFrame, so a frame with transparency returns 0x101 (257) and an
     * opaque one returns 1.
     */
    static final int TRANSPARENT = 1;

    private final boolean transparency;

    GifQuantizer(boolean transparency) {
        this.transparency = transparency;
    }

    /**
     * colorMap needs at least 768 bytes and indexed at least argb.length; an empty frame returns 1
     * with an all-zero table.
     */
    int addFrame(int[] argb, byte[] colorMap, byte[] indexed) {
        boolean hasTransparent = false;
        if (transparency) {
            for (int pixel : argb) {
                if ((pixel >>> 24) < 128) {
                    hasTransparent = true;
                    break;
                }
            }
        }
        // Index 0 is reserved only when a transparent pixel is actually present, which leaves 255
        // slots for colours; otherwise all 256 are free.
        int first = hasTransparent ? 1 : 0;
        int maxColors = 256 - first;
        Arrays.fill(colorMap, (byte) 0);

        // Maps each distinct RGB value to its index in first-seen order: with transparency, pixels
        // [clear, red, blue, red] give clear 0, red 1 and blue 2.
        HashMap<Integer, Integer> exact = new HashMap<>();
        for (int pixel : argb) {
            if (hasTransparent && (pixel >>> 24) < 128) {
                continue;
            }
            Integer rgb = pixel & 0xFFFFFF;
            if (!exact.containsKey(rgb)) {
                // A new colour that arrives when every slot is taken abandons the exact table, and
                // the null map selects median cut.
                if (exact.size() == maxColors) {
                    exact = null;
                    break;
                }
                exact.put(rgb, first + exact.size());
            }
        }

        if (exact != null) {
            for (java.util.Map.Entry<Integer, Integer> entry : exact.entrySet()) {
                putColor(colorMap, entry.getValue(), entry.getKey());
            }
            for (int i = 0; i < argb.length; i++) {
                int pixel = argb[i];
                // The lookup masks alpha the same way the map keys did, so every non-transparent
                // pixel finds its entry; 255 wraps to a negative byte.
                indexed[i] = (hasTransparent && (pixel >>> 24) < 128) ? 0 : (byte) (int) exact.get(pixel & 0xFFFFFF);
            }
        } else {
            medianCut(argb, colorMap, indexed, first, maxColors, hasTransparent);
        }
        return KEY_FRAME | ((hasTransparent ? TRANSPARENT : 0) << 8);
    }

    private static void putColor(byte[] colorMap, int index, int rgb) {
        colorMap[index * 3] = (byte) (rgb >> 16);
        colorMap[index * 3 + 1] = (byte) (rgb >> 8);
        colorMap[index * 3 + 2] = (byte) rgb;
    }

    /**
     * Colours are bucketed at 5 bits per channel; the buckets are split by weighted median along
     * their widest channel until maxColors boxes exist, and each box's mean colour is used.
     */
    private static void medianCut(int[] argb, byte[] colorMap, byte[] indexed, int first, int maxColors, boolean hasTransparent) {
        // There are 32768 buckets, one per 15-bit key, and sum keeps each bucket's red, green and
        // blue totals for computing means later.
        int[] count = new int[32768];
        long[] sum = new long[32768 * 3];
        for (int pixel : argb) {
            if (hasTransparent && (pixel >>> 24) < 128) {
                continue;
            }
            int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
            // Keeps the top 5 bits of each channel: r=200, g=100, b=7 gives (25<<10)|(12<<5)|0 =
            // 25984.
            int key = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
            count[key]++;
            sum[key * 3] += r;
            sum[key * 3 + 1] += g;
            sum[key * 3 + 2] += b;
        }
        List<int[]> boxes = new ArrayList<>();
        int used = 0;
        int[] all = new int[32768];
        for (int key = 0; key < 32768; key++) {
            if (count[key] > 0) {
                all[used++] = key;
            }
        }
        boxes.add(Arrays.copyOf(all, used));
        while (boxes.size() < maxColors) {
            int best = -1, bestRange = 0, bestChannel = 0;
            for (int i = 0; i < boxes.size(); i++) {
                int[] box = boxes.get(i);
                // A one-key box cannot be split, while two or more distinct keys always differ in
                // some channel.
                if (box.length < 2) {
                    continue;
                }
                for (int channel = 0; channel < 3; channel++) {
                    int min = 31, max = 0;
                    for (int key : box) {
                        int v = (key >> (10 - channel * 5)) & 31;
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    if (max - min > bestRange) {
                        bestRange = max - min;
                        best = i;
                        bestChannel = channel;
                    }
                }
            }
            // Every box is down to one key, so the palette has fewer than maxColors entries and
            // the rest of colorMap stays zero.
            if (best < 0) {
                break;
            }
            int shift = 10 - bestChannel * 5;
            Integer[] sorted = Arrays.stream(boxes.get(best)).boxed().toArray(Integer[]::new);
            Arrays.sort(sorted, (a, b) -> ((a >> shift) & 31) - ((b >> shift) & 31));
            long total = 0;
            for (int key : sorted) {
                total += count[key];
            }
            long acc = 0;
            // This is a weighted median: counts 5,1,1,1 (total 8) split after the first key. The
            // loop stops before the last key, so both halves are non-empty.
            int split = 1;
            for (int i = 0; i < sorted.length - 1; i++) {
                acc += count[sorted[i]];
                split = i + 1;
                if (acc * 2 >= total) {
                    break;
                }
            }
            int[] lower = new int[split], upper = new int[sorted.length - split];
            for (int i = 0; i < sorted.length; i++) {
                if (i < split) {
                    lower[i] = sorted[i];
                } else {
                    upper[i - split] = sorted[i];
                }
            }
            boxes.set(best, lower);
            boxes.add(upper);
        }
        int[] palette = new int[boxes.size()];
        for (int i = 0; i < boxes.size(); i++) {
            long n = 0, r = 0, g = 0, b = 0;
            for (int key : boxes.get(i)) {
                n += count[key];
                r += sum[key * 3];
                g += sum[key * 3 + 1];
                b += sum[key * 3 + 2];
            }
            n = Math.max(n, 1);
            // Each palette colour is the pixel-weighted mean of its box; the integer division
            // truncates.
            palette[i] = (int) ((r / n) << 16 | (g / n) << 8 | (b / n));
            putColor(colorMap, first + i, palette[i]);
        }
        // Caches the chosen palette slot per bucket (-1 means not yet searched), so each bucket
        // runs the palette scan only once.
        int[] nearest = new int[32768];
        Arrays.fill(nearest, -1);
        for (int i = 0; i < argb.length; i++) {
            int pixel = argb[i];
            if (hasTransparent && (pixel >>> 24) < 128) {
                indexed[i] = 0;
                continue;
            }
            int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
            int key = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
            if (nearest[key] < 0) {
                long c = Math.max(count[key], 1);
                // Distance is measured from the bucket's mean colour, not from the pixel's own
                // colour, so every pixel in one bucket gets the same index.
                int kr = (int) (sum[key * 3] / c), kg = (int) (sum[key * 3 + 1] / c), kb = (int) (sum[key * 3 + 2] / c);
                int bestDistance = Integer.MAX_VALUE;
                for (int p = 0; p < palette.length; p++) {
                    int dr = ((palette[p] >> 16) & 0xFF) - kr, dg = ((palette[p] >> 8) & 0xFF) - kg, db = (palette[p] & 0xFF) - kb;
                    int distance = dr * dr + dg * dg + db * db;
                    // Strict < keeps the lowest palette index on ties; the largest squared
                    // distance, 3*255*255, fits in an int.
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        nearest[key] = p;
                    }
                }
            }
            indexed[i] = (byte) (first + nearest[key]);
        }
    }
}
