/*
 * A placement callback: invoke receives a PlacementArea, places the stored size object in it and
 * returns fr2.a. The three-argument constructor always selects mode 1, while the four-argument one
 * takes the mode explicitly.
 */
package com.jp.runtime.shell.internal;

public final class PlacementBlock implements nm0 {
    public final int containerHeight;
    public final int containerWidth;
    public final int mode;
    public final ps1 size;

    // Mode 1 centres the placeable in the container; the other modes place it at the stored offset.
    @Override
    public final Object invoke(Object obj) {
        fr2 unit = fr2.a;
        ps1 size = this.size;
        PlacementArea area = (PlacementArea) obj;
        switch (this.mode) {
            case 0:
                PlacementArea.place(area, size, this.containerWidth, this.containerHeight);
                return unit;
            case 1:
                // Each axis rounds half the leftover space; with containerWidth 100 and size.k 40
                // the x offset is roundToInt(30.0f) = 30. If size.k exceeds containerWidth, the
                // offset is negative.
                PlacementArea.place(area, size, IntUtils.roundToInt((this.containerWidth - size.k) / 2.0f), IntUtils.roundToInt((this.containerHeight - size.l) / 2.0f));
                return unit;
            default:
                PlacementArea.place(area, size, this.containerWidth, this.containerHeight);
                return unit;
        }
    }

    /**
     * The argument order here differs from the four-argument constructor, where the size comes
     * first.
     */
    public PlacementBlock(int containerWidth, int containerHeight, ps1 size) {
        this.mode = 1;
        this.containerWidth = containerWidth;
        this.size = size;
        this.containerHeight = containerHeight;
    }

    public PlacementBlock(ps1 size, int containerWidth, int containerHeight, int mode) {
        this.mode = mode;
        this.size = size;
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
    }
}
