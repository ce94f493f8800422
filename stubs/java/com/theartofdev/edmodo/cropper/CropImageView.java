// Stand-in for the image cropper library's crop view (not served): the app imports the type but
// uses none of its members; cropping is the cropper's activity's work (CropImageActivity).
package com.theartofdev.edmodo.cropper;

public class CropImageView {
}
