// Stand-in for the image cropper library's crop view (not served): ChangeAvatarFragment imports
// it, but the crop runs in the cropper's own activity (see CropImage), so no member of it is used.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
}
