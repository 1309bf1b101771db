package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for Google Analytics (Google Play services, not served): makes trackers whose id is
 * read from an xml resource; the hits are only logged (see Tracker).
 */
public class GoogleAnalytics {

	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	/**
	 * Each call makes a new instance here, unlike Google Analytics, whose getInstance hands back
	 * one shared instance.
	 */
	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics(context.getApplicationContext());
	}

	/** Reads <string name="ga_trackingId"> from the given xml resource. */
	public Tracker newTracker(int configResId) {
		String id = null;
		XmlResourceParser p = context.getResources().getXml(configResId);
		try {
			int ev = p.getEventType();
			while (ev != XmlPullParser.END_DOCUMENT) {
				if (ev == XmlPullParser.START_TAG && "string".equals(p.getName())
						&& "ga_trackingId".equals(p.getAttributeValue(null, "name"))) {
					id = p.nextText().trim();
					break;
				}
				ev = p.next();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			p.close();
		}
		return new Tracker(id);
	}
}
