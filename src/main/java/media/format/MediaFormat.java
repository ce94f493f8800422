/*
 * Media file formats, each declared with its lowercase file extension.
 */
package media.format;

public enum MediaFormat {
    JPG("jpg"), JPEG("jpeg"), PNG("png"), MOV("mov"), MP4("mp4");

    MediaFormat(String format) {}
}
