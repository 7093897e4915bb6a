/*
 * Serializable record of one image's paths, id and selection flag, with a static lookup that finds
 * an item's position by its path.
 */
package com.elnoren.image;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class ImageItem implements Serializable {
  public String imagePath;
  public String thumbnailPath;
  public String imageId;
  public boolean isSelected = false;
  
  /**
   * Compares the uri case-insensitively against each imagePath in order and returns the first
   * match; a null list, empty uri or no match gives -1.
   */
  public static int indexOf(List<ImageItem> list, String uri) {
    if (list != null && !TextUtils.isEmpty(uri)) {
      for (int i = 0; i < list.size(); i++) {
        if (uri.equalsIgnoreCase(list.get(i).imagePath)) {
          return i;
        }
      }
    }
    return -1;
  }
}
