/*
 * Stand-in for osmbonuspack's org.osmdroid.bonuspack.overlays.FolderOverlay, which is not served
 * here. Only the members the app calls, written over osmdroid 4.2: an overlay that groups other
 * overlays (the app's markers) and draws them.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;

import java.util.List;

/**
 * Taps and touches are not passed on to the items here, as the library's FolderOverlay does.
 */
public class FolderOverlay extends Overlay {

	/**
	 * osmdroid's own overlay list, without a tiles layer: it can call each item's protected draw.
	 */
	private final OverlayManager mItems = new OverlayManager(null);

	public FolderOverlay(Context context) {
		super(context);
	}

	/**
	 * The live list of items; changing it changes what is drawn.
	 */
	public List<Overlay> getItems() {
		return mItems;
	}

	public boolean add(Overlay item) {
		return mItems.add(item);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The map calls this twice, shadow pass first; onDraw runs both passes for the items.
		if (!shadow) {
			mItems.onDraw(canvas, mapView);
		}
	}
}
