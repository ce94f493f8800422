// Stand-in for at.grabner.circleprogress (not served): what CircleProgressView writes in its
// middle: the set text, the value in percent of the maximum, or the value.
package at.grabner.circleprogress;

public enum TextMode {
    TEXT,
    PERCENT,
    VALUE
}
