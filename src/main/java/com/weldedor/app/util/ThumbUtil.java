/*
 * Builds thumbnail names by appending a size marker and the original extension to an image path.
 */
package com.weldedor.app.util;

/**
 * 缩略图
 */
public class ThumbUtil {
    public final static int TYPE_SMALL = 1;
    public final static int TYPE_LARGE = 2;

    public static String getThumb(String image, int type) {
        if (image.length() == 0)
            return image;

        // Example: "a/b.jpg" with TYPE_SMALL becomes "a/b.jpg.thumbs.jpg", and TYPE_LARGE gives
        // ".thumbl.jpg". No dot, a trailing dot or an unknown type returns the path unchanged.
        int dot = image.lastIndexOf('.');
        if ((dot > -1) && (dot < (image.length() - 1))) {
            String ext = image.substring(dot + 1);
            switch (type) {
                case TYPE_SMALL:
                    image = image + ".thumbs." + ext;
                    break;
                case TYPE_LARGE:
                    image = image + ".thumbl." + ext;
                    break;
            }
        }
        return image;
    }
}
