// Stand-in for the Verve ad SDK's banner sizes (com.vervewireless.advert.AdSize), which no registry
// serves. Only the sizes the app's custom event accepts (the IAB sizes of their names).
package com.vervewireless.advert;

public enum AdSize {
    BANNER(320, 50),
    TABLET_BANNER(728, 90),
    TABLET_RECTANGLE(300, 250);

    private final int width;
    private final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
