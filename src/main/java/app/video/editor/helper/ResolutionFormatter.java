/*
 * Builds the text of resolution choices for a trim from a source size, adding smaller sizes that
 * keep the frame's shape.
 */
package app.video.editor.helper;

/** Output sizes offered by the slow (re-encoding) trim. */
public class ResolutionFormatter {
    private static final int[] HEIGHTS = {1080, 720, 480, 360, 240};
    private static final int[][] SIZES_3GP = {{352, 288}, {176, 144}};

    /**
     * Space-separated "WxH" sizes: the source size first, then the standard heights below the
     * source height with the width keeping the aspect ratio (rounded to even), or for 3gp the 3gp
     * sizes below it.
     */
    public static String getResolutionList(int height, int width, boolean is3gp) {
        StringBuilder list = new StringBuilder(width + "x" + height);
        if (is3gp) {
            for (int[] size : SIZES_3GP) {
                if (size[1] < height) {
                    list.append(' ').append(size[0]).append('x').append(size[1]);
                }
            }
        } else {
            for (int h : HEIGHTS) {
                // Heights equal to or above the source are left out, so the source size is never
                // repeated.
                if (h < height) {
                    // The width is scaled by h/height and rounded to an even number: for 1280x720
                    // and h = 480, 1280*480/1440 = 426.67, rounded to 427 and doubled to 854.
                    list.append(' ').append(Math.round(width * h / (2f * height)) * 2).append('x').append(h);
                }
            }
        }
        return list.toString();
    }
}
