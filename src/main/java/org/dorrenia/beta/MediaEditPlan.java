/*
 * Computes settings for editing a media file: the output frame size after crop, rotation and
 * downscaling; 4x4 colour matrices for saturation, sepia and a cool tint; a cleaned-up file name;
 * and a bitrate tier based on frame height. Every method is static and keeps no state, so they can
 * be called in any order. The colour methods each build a 3x3 matrix and pass it to rgb to expand
 * it.
 */
package org.dorrenia.beta;

final class MediaEditPlan {
    static final long MAX_BYTES = 200L * 1024 * 1024;

    // Crops, rotates and scales so the shorter side fits maxDimension (0 keeps it); sizes are even and at least 2.
    static int[] dimensions(
        int width, int height, double normalizedWidth, double normalizedHeight, int rotation, int maxDimension) {
        // Sizes below 1 and crop fractions outside 0.05 to 1 are rejected. Rotation is not
        // checked, and any value other than 90 or 270 keeps the crop's orientation.
        if (
            width < 1 || height < 1
                || normalizedWidth < 0.05 || normalizedWidth > 1
                || normalizedHeight < 0.05 || normalizedHeight > 1) {
            throw new IllegalArgumentException("Invalid video dimensions");
        }
        double cropWidth = width * normalizedWidth;
        double cropHeight = height * normalizedHeight;
        if (rotation == 90 || rotation == 270) {
            double temporary = cropWidth;
            cropWidth = cropHeight;
            cropHeight = temporary;
        }
        // Scale is capped at 1, so frames are never enlarged, and halving then doubling rounds
        // each side down to an even number. Example: 1920x1080 cropped by 0.5 and 1 and rotated 90
        // gives 1080x960; with maxDimension 720 the scale is 0.75, so the result is 810x720.
        double target = maxDimension == 0 ? Math.min(cropWidth, cropHeight) : maxDimension;
        double scale = Math.min(1, target / Math.min(cropWidth, cropHeight));
        return new int[]{
            Math.max(2, (int) Math.floor(cropWidth * scale / 2) * 2),
            Math.max(2, (int) Math.floor(cropHeight * scale / 2) * 2)
        };
    }

    static float[] saturation(double amount) {
        // Amount 1 gives the identity, and amount 0 makes every row equal to the luminance
        // weights, which turns the image grey. The weights sum to 1, so the grey keeps the
        // original luminance.
        double inverse = 1 - amount;
        double red = 0.213 * inverse;
        double green = 0.715 * inverse;
        double blue = 0.072 * inverse;
        return rgb(
            red + amount, green, blue,
            red, green + amount, blue,
            red, green, blue + amount
        );
    }

    static float[] sepia(double amount) {
        // Blends linearly from the identity at amount 0 to the full sepia matrix at amount 1.
        double inverse = 1 - amount;
        return rgb(
            inverse + 0.393 * amount, 0.769 * amount, 0.189 * amount,
            0.349 * amount, inverse + 0.686 * amount, 0.168 * amount,
            0.272 * amount, 0.534 * amount, inverse + 0.131 * amount
        );
    }

    // Hue rotation by a small fixed angle, shifting colours towards blue.
    static float[] cool() {
        double radians = 0.20943951023931953;
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double greenLuminance = 0.715;
        double blueLuminance = 0.072;
        double redLuminance = 0.213;
        return rgb(
            redLuminance + cosine * 0.787 - sine * redLuminance,
            greenLuminance - cosine * greenLuminance - sine * greenLuminance,
            blueLuminance - cosine * blueLuminance + sine * 0.928,
            redLuminance - cosine * redLuminance + sine * 0.143,
            greenLuminance + cosine * 0.285 + sine * 0.140,
            blueLuminance - cosine * blueLuminance - sine * 0.283,
            redLuminance - cosine * redLuminance - sine * 0.787,
            greenLuminance - cosine * greenLuminance + sine * greenLuminance,
            blueLuminance + cosine * 0.928 + sine * blueLuminance
        );
    }

    // Expands a row-major 3x3 colour matrix into a column-major 4x4 matrix.
    private static float[] rgb(
        double redRed, double redGreen, double redBlue,
        double greenRed, double greenGreen, double greenBlue,
        double blueRed, double blueGreen, double blueBlue) {
        return new float[]{
            (float) redRed, (float) greenRed, (float) blueRed, 0,
            (float) redGreen, (float) greenGreen, (float) blueGreen, 0,
            (float) redBlue, (float) greenBlue, (float) blueBlue, 0,
            0, 0, 0, 1
        };
    }

    static String safeName(String value) {
        // Slashes, backslashes and control characters become underscores before trimming. Null,
        // empty, "." and ".." fall back to "attachment", and the result is cut to 160 UTF-16
        // chars.
        String name = value == null ? "attachment" : value.replaceAll("[\\\\/\\x00-\\x1f]", "_").trim();
        if (name.equals(".") || name.equals("..") || name.isEmpty()) name = "attachment";
        return name.substring(0, Math.min(160, name.length()));
    }

    /**
     * Heights up to 360, 480 and 720 map to rising tiers; anything taller, such as 1080, gets
     * 4500000.
     */
    static int bitrate(int height) {
        if (height <= 360) return 700000;
        if (height <= 480) return 1200000;
        if (height <= 720) return 2500000;
        return 4500000;
    }
}
