/*
 * Pairs each line mode with a base size, a size and a numeric code; only MULTI_LINE has a size
 * larger than its base.
 */
package app.ui.layout.mode;

public enum LineMode {

    SINGLE_LINE(48, 48, 1), MULTI_LINE(48, 80, 2);

    private int baseSize;
    private int size;
    private int code;

    LineMode(int baseSize, int size, int code) {
        this.baseSize = baseSize;
        this.size = size;
        this.code = code;
    }

    public int getSize() {
        return size;
    }

    public int getCode() {
        return code;
    }

    public int getBaseSize() {
        return baseSize;
    }
}
