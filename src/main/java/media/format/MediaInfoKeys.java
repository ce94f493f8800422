/*
 * Base for media descriptions that export themselves as a key-value map. The final getters give
 * every subclass the same key names for name, type, width, height and rotation, so maps built by
 * different subclasses line up. toMap may throw IOException while it builds the map.
 */
package media.format;

import java.io.IOException;
import java.util.HashMap;

public abstract class MediaInfoKeys {
    private final String nameKey = "name";
    private final String typeKey = "type";
    private final String widthKey = "width";
    private final String heightKey = "height";
    private final String rotationKey = "rotation";

    public abstract HashMap<String, Object> toMap() throws IOException;

    protected final String getNameKey() {
        return nameKey;
    }

    protected final String getHeightKey() {
        return heightKey;
    }

    protected final String getRotationKey() {
        return rotationKey;
    }

    protected final String getTypeKey() {
        return typeKey;
    }

    protected final String getWidthKey() {
        return widthKey;
    }
}
