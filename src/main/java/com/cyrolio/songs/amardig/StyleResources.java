package com.cyrolio.songs.amardig;

/**
 * Attribute sets that the app's views read through obtainStyledAttributes. Each array lists its
 * attrs by ascending id, so an attr's index in the array is the index the view reads.
 */
final class StyleResources {

    static final class AspectRatioStyleable {
        // indices: 0 = ratio flags, 1 = height ratio, 2 = ratio parent, 3 = width ratio
        static final int[] AspectRatioImageView = {
            R.attr.ratioFlags, R.attr.heightRatio, R.attr.ratioParent, R.attr.widthRatio
        };
    }
}
