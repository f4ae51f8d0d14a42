package unnamed;

/**
 * ColorUtil provides colour tools, like converting colour's RGB values to an int.
 */
public class ColorUtil {
    /** Returns a compact int value for the given color and
     * is useful to use a int to store a whole colour.
     *
     * @param red - Red value.
     * @param green - Green value.
     * @param blue - Blue value.
     * @return The compact int value for the given color.
     */
    public static int rgb(int red, int green, int blue) {
        // The same 0xRRGGBB packing as SoftkeyCanvas.rgb(); for example rgb(0, 128, 255) gives
        // 0x0080FF.
        return ((red & 0xff) << 16) + ((green & 0xff) << 8) + (blue & 0xff);
    }
}
