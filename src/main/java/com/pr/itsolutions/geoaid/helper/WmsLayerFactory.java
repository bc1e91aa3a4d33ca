/*
 * Creates osmdroid tile overlays backed by WMS GetMap requests, with two preset layers for
 * cadastre and utility networks. createWmsOverlay builds a fixed URL prefix ending in BBOX=. Its
 * tile source completes that prefix per tile by converting the tile's x, y and zoom into Web
 * Mercator bounds in metres. The overlay is added to the map disabled.
 */
package com.pr.itsolutions.geoaid.helper;

import android.content.Context;
import android.graphics.Color;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Builds WMS tile overlays for the map.
 *
 * Each overlay uses a tile source that turns tile indices into WMS
 * GetMap requests with an EPSG:3857 bounding box.
 */
public class WmsLayerFactory {

    /**
     * Half the width of the Web Mercator world in metres, pi times 6378137; x and y both range
     * from minus to plus this value.
     */
    private static final double EPSG3857_HALF_WORLD = 2.0037508342789244E07;

    public static TilesOverlay createCadastreLayer(MapView map, Context context) {
        return createWmsOverlay(map, context,
                "https://integracja02.gugik.gov.pl/cgi-bin/KrajowaIntegracjaEwidencjiGruntow?",
                "dzialki,budynki,numery_dzialek", 0, 20, "EwidencjaGruntow", true);
    }

    public static TilesOverlay createUtilitiesLayer(MapView map, Context context) {
        return createWmsOverlay(map, context,
                "https://integracja.gugik.gov.pl/cgi-bin/KrajowaIntegracjaUzbrojeniaTerenu?",
                "przewod_wodociagowy,przewod_kanalizacyjny,przewod_gazowy,przewod_elektroenergetyczny",
                0, 20, "Uzbrojenie terenu", true);
    }

    public static TilesOverlay createWmsOverlay(MapView map, Context context,
            String serviceUrl, String wmsLayerNames, int minZoom, int maxZoom,
            String cacheKey, boolean useVersion130) {
        // WMS 1.3.0 names the reference system parameter CRS and 1.1.1 names it SRS; the bounds
        // are appended in the same order for either version.
        String wmsVersion = useVersion130 ? "1.3.0" : "1.1.1";
        String crsKeyword = useVersion130 ? "CRS" : "SRS";

        final String requestUrl = serviceUrl
                + "SERVICE=WMS&VERSION=" + wmsVersion
                + "&REQUEST=GetMap&STYLES=&FORMAT=image/png&TRANSPARENT=true"
                + "&LAYERS=" + wmsLayerNames
                + "&" + crsKeyword + "=EPSG:3857"
                + "&WIDTH=" + 256
                + "&HEIGHT=" + 256
                + "&BBOX=";

        OnlineTileSourceBase wmsSource = new OnlineTileSourceBase(
                cacheKey != null ? cacheKey : "WMS",
                minZoom, maxZoom, 256, ".png",
                new String[] { requestUrl }) {

            private double[] tileBounds(int tx, int ty, int zoom) {
                // 156543.03392804097 is 2 × EPSG3857_HALF_WORLD / 256, the metres per pixel at
                // zoom 0, halved at each zoom level. Tile rows count from the top, so north falls
                // as ty grows. At zoom 1, tile (0, 0) spans west -20037508.34 to east 0 and south
                // 0 to north 20037508.34.
                double resolution = 156543.03392804097 / Math.pow(2.0, zoom);
                double west  = tx * 256.0 * resolution - EPSG3857_HALF_WORLD;
                double south = EPSG3857_HALF_WORLD - (ty + 1) * 256.0 * resolution;
                double east  = (tx + 1) * 256.0 * resolution - EPSG3857_HALF_WORLD;
                double north = EPSG3857_HALF_WORLD - ty * 256.0 * resolution;
                return new double[] { west, south, east, north };
            }

            @Override
            public String getTileURLString(long pMapTileIndex) {
                int x = MapTileIndex.getX(pMapTileIndex);
                int y = MapTileIndex.getY(pMapTileIndex);
                int z = MapTileIndex.getZoom(pMapTileIndex);
                double[] b = tileBounds(x, y, z);
                // Bounds are joined with Double's default formatting, so values of magnitude 10^7
                // or more print in E notation, such as 2.0037508342789244E7.
                return getBaseUrl() + b[0] + "," + b[1] + "," + b[2] + "," + b[3];
            }
        };

        MapTileProviderBasic tileProvider = new MapTileProviderBasic(context, wmsSource);
        TilesOverlay overlay = new TilesOverlay(tileProvider, context);
        // The transparent loading background lets the map underneath show while tiles load; the
        // overlay stays hidden until a caller enables it.
        overlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        map.getOverlays().add(overlay);
        overlay.setEnabled(false);
        return overlay;
    }

}
