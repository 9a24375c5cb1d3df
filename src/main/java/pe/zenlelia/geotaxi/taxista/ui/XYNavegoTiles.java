/*
 * Supplies osmdroid with tile URLs built from one fixed mapserver address, asking it for tiles in
 * gmap tile mode addressed by x, y and zoom.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.util.Log;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

class XYNavegoTiles extends OnlineTileSourceBase {

        private static final String[] NavegoBaseUrl = {"http://www.tiles.example/wms/mapserv?map=%2Fvar%2Fwww%2Fweb2%2Ftrafico%2Fwm_trafico%2Ftrafico.map&LAYERS=live&SRS=EPSG%3A3857&FORMAT=image/png8"};

        public XYNavegoTiles(final String pName, final ResourceProxy.string pResourceId, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding) {

            // The resource id passed on is always online_mode; pResourceId is not used.
            super(pName, ResourceProxy.string.online_mode, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, NavegoBaseUrl);
        }

        @Override
        public String getTileURLString(final MapTile aTile) {
        	
        	// For x=3, y=5, zoom 12 and ending ".png", the URL is the base followed by
        	// "&mode=tile&tilemode=gmap&tile=3+5+12.png"; the filename ending is appended straight
        	// after the zoom level.
        	String tileUrl = getBaseUrl() + "&mode=tile&tilemode=gmap&tile="
                    + aTile.getX() + "+" + aTile.getY() + "+" + aTile.getZoomLevel()
                    + mImageFilenameEnding;
        	
        	// Logs every built URL at debug level, once per tile request.
        	Log.d("XYNavegoTiles:", tileUrl);

            return tileUrl;
        }
    }
