/*
 * Stand-in for osmbonuspack's org.osmdroid.bonuspack.overlays.Marker, which is not served here.
 * Only the members the app calls, written over osmdroid 4.2: draws its icon at its position, placed
 * by its anchor; once showInfoWindow is called, its title is written above the icon. The title and
 * position can be read back, as with the library's getters.
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * A tap does nothing here, while the library's Marker opens its info window on a tap.
 */
public class Marker extends Overlay {

	/** Anchor fractions of the icon's width (u) or height (v). */
	public static final float ANCHOR_CENTER = 0.5f;
	public static final float ANCHOR_BOTTOM = 1.0f;

	private GeoPoint mPosition;
	private float mAnchorU = ANCHOR_CENTER;
	private float mAnchorV = ANCHOR_CENTER;
	private String mTitle;
	/**
	 * Null until setIcon, and draw skips a marker with no icon; the library's Marker starts with
	 * its default icon.
	 */
	private Drawable mIcon;
	private boolean mInfoWindowShown;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Marker(MapView mapView) {
		super(mapView.getContext());
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(14 * mScale);
	}

	public void setPosition(GeoPoint position) {
		mPosition = position;
	}

	public GeoPoint getPosition() {
		return mPosition;
	}

	/**
	 * The icon's point at (u, v), as fractions of its size, sits on the position.
	 */
	public void setAnchor(float anchorU, float anchorV) {
		mAnchorU = anchorU;
		mAnchorV = anchorV;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	/**
	 * Minimal info window: the title is drawn above the icon from now on.
	 */
	public void showInfoWindow() {
		mInfoWindowShown = true;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mPosition == null || mIcon == null) {
			return;
		}
		Point point = mapView.getProjection().toPixels(mPosition, null);
		int width = mIcon.getIntrinsicWidth();
		int height = mIcon.getIntrinsicHeight();
		int left = point.x - Math.round(width * mAnchorU);
		int top = point.y - Math.round(height * mAnchorV);
		mIcon.setBounds(left, top, left + width, top + height);
		mIcon.draw(canvas);

		// Plain text lines stand in for the library's info-window bubble view.
		if (mInfoWindowShown && mTitle != null) {
			String[] lines = mTitle.split("\n");
			float lineHeight = mTextPaint.getTextSize() * 1.2f;
			float y = top - lineHeight * (lines.length - 1) - mTextPaint.descent();
			for (String line : lines) {
				canvas.drawText(line, left + width / 2f, y, mTextPaint);
				y += lineHeight;
			}
		}
	}
}
