/*
 * Kinds of resource value, all except Auto registered with a Resources getter in ManifestMetadata.
 */
package app.metadata;

public enum ResourceType {
	Auto, Animation, Boolean, Color, Dimension, DimensionPixelOffset, DimensionPixelSize, Drawable, Id, Integer, IntArray, String
}
