package pl.rs.sip.softphone.extra.fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontManager {

	private static FontManager instance;

	private Context mContext;

	private Map<String, Typeface> fontCache = new HashMap<>();

	private FontManager(Context context) {
		mContext = context;
	}

	/**
	 * The first caller's application Context is kept for every later asset load. Contexts passed
	 * afterwards are ignored.
	 */
	public synchronized static FontManager getInstance(Context context) {
		if (instance == null)
			instance = new FontManager(context.getApplicationContext());

		return instance;
	}

	/**
	 * Each path is read from assets once and then served from the cache.
	 */
	public Typeface loadFont(String path) {

		if (!fontCache.containsKey(path)) {
			fontCache.put(path, Typeface.createFromAsset(mContext.getAssets(),
					path));
		}

		return fontCache.get(path);
	}

}
