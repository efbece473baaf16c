/*
 * A plain, mutable record with public fields; ImageSelectManager fills it with the same file for
 * both paths.
 */
package com.zalveno.ztteacher.view;

import java.io.Serializable;

/**
 * 相册网格中的一张图片：原图路径、缩略图路径、是否选中
 */
public class GridItem implements Serializable {
    public String imageId;
    public String imagePath;
    public String thumbnailPath;
    public boolean isSelected = false;
}
