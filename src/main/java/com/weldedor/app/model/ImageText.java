/*
 * Plain pair of an image string and a text string, with no parsing.
 */
package com.weldedor.app.model;

public class ImageText {
    public String image;
    public String text;
}
