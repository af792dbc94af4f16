package app.theme;

/**
 * Single-element styleable array, so index 0 of an obtained TypedArray is this attribute.
 */
public abstract class ThemeAttrs {
    // Bitta uslub atributidan iborat styleable massiv.
    public static final int[] styleAttrs = new int[]{
            2130903275
    };
}
