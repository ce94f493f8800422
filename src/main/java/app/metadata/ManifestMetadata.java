/*
 * Reads the app's manifest meta-data bundle through the package manager and returns string values
 * from it by key. getInstance keeps the most recently built object behind a weak reference. The
 * object is shared while something else holds it, and it is rebuilt from the package manager after
 * it is collected. A static table, filled once when the class loads, maps ResourceType values to
 * Resources getters that take a single int resource id.
 */
package app.metadata;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ManifestMetadata {

	private final Bundle		metaData;
	private static WeakReference<ManifestMetadata>	sInstance;
	private static final HashMap<ResourceType, Method>		methodCache = new HashMap<ResourceType, Method>();

	static {
		registerMethod(ResourceType.Animation, "getAnimation");
		registerMethod(ResourceType.Boolean, "getBoolean");
		registerMethod(ResourceType.Color, "getColor");
		registerMethod(ResourceType.Dimension, "getDimension");
		registerMethod(ResourceType.DimensionPixelOffset, "getDimensionPixelOffset");
		registerMethod(ResourceType.DimensionPixelSize, "getDimensionPixelSize");
		registerMethod(ResourceType.Drawable, "getDrawable");
		registerMethod(ResourceType.Id, "getInteger");
		registerMethod(ResourceType.Integer, "getInteger");
		registerMethod(ResourceType.IntArray, "getIntArray");
		registerMethod(ResourceType.String, "getString");
	}
	
	private ManifestMetadata(Context ctx, Bundle metaData) {
		this.metaData = metaData;
	}

	/**
	 * Not synchronized: if two threads arrive after the cached object has been collected, each may
	 * build its own instance, and the last one stored wins.
	 */
	public static ManifestMetadata getInstance(Context ctx) throws PackageManager.NameNotFoundException {
		ManifestMetadata metadata = sInstance == null ? null : sInstance.get();
		if (metadata == null) {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			metadata = new ManifestMetadata(ctx, ai.metaData);
			sInstance = new WeakReference<ManifestMetadata>(metadata);
		}
		return metadata;
	}

    private static void registerMethod(ResourceType type, String methodName) {
    	try {
			// Looks up the public Resources method with one int parameter. If the lookup fails,
			// the failure is only logged and that type gets no entry in the table.
			methodCache.put(type, Resources.class.getMethod(methodName, Integer.TYPE));
		} catch (SecurityException e) {
			Log.w("ManifestMetadata", e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			Log.w("ManifestMetadata", e.getMessage(), e);
		}
    }
    
	public String getString(String key) {
		// Returns null when the key is absent from the bundle.
		return this.metaData.getString(key);
	}

}
