package com.selverel.cyzone.maquilladorvirtual.makeup;

/**
 * A rectangle in face-normalised coordinates, given as (ny1, nx1, ny2, nx2): the top edge, left
 * edge, bottom edge and right edge.
 */
class MaskRegion {
    final float ny1, nx1, ny2, nx2;

    MaskRegion(float ny1, float nx1, float ny2, float nx2) {
        this.ny1 = ny1;
        this.nx1 = nx1;
        this.ny2 = ny2;
        this.nx2 = nx2;
    }
}
