package com.velvevan.songs.lasthits;

/**
 * Resource ids of the view library, as its classes read them.
 */
final class LibraryR {

    static final class styleable {
        /** Index 0 matchDimension flags, 1 heightRatio, 2 referenceView, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
