package com.pr.itsolutions.geoaid.helper;

/**
 * The inverse of CoordinateConverter.toProjected: PL-2000 grid coordinates back to GRS80 (WGS84)
 * latitude and longitude. The zone comes from the leading digit of y (5 to 8 million gives the
 * 15, 18, 21 or 24 degree meridian).
 */
public class GeoConverter {
    public static GeoPosition convert(Double x, Double y, Double z) {
        double GRS80_e = 0.081819191;
        double m0 = 0.999923;
        double R = 6367449.146;
        // y = 6 543 210 gives zone 6, N0 = 6 500 000 and the meridian p = 18 degrees.
        int zone = (int) (y / 1000000);
        double N0 = zone * 1000000.0 + 500000;
        double p = zone * 3;

        // x and y − N0 are divided by m0·R to get the normalized values the series works on.
        double xiP = x / (m0 * R);
        double etaP = (y - N0) / (m0 * R);

        // inverse Krueger series for GRS80
        double[] beta = {8.377321681641e-4, 5.905870152220e-8, 1.673482665344e-10, 2.164798040063e-13};
        double xi = xiP;
        double eta = etaP;
        // Four terms, one per beta coefficient. j runs from 1 to 4 to index them.
        for (int j = 1; j <= 4; j++) {
            xi -= beta[j - 1] * Math.sin(2 * j * xiP) * Math.cosh(2 * j * etaP);
            eta -= beta[j - 1] * Math.cos(2 * j * xiP) * Math.sinh(2 * j * etaP);
        }

        // conformal latitude and the longitude from the zone meridian
        double phi_c = Math.asin(Math.sin(xi) / Math.cosh(eta));
        double deltaLambda = Math.atan(Math.sinh(eta) / Math.cos(xi));

        // geodetic latitude from the conformal one, by iteration
        double phi = phi_c;
        // Runs a fixed ten rounds with no convergence test. Each round uses the latitude from the
        // round before.
        for (int i = 0; i < 10; i++) {
            double eSin = GRS80_e * Math.sin(phi);
            phi = 2 * Math.atan(Math.pow((1 + eSin) / (1 - eSin), GRS80_e / 2)
                    * Math.tan(phi_c / 2 + Math.PI / 4)) - Math.PI / 2;
        }

        // Adding the zone meridian p to the offset gives the longitude in degrees.
        return new GeoPosition(Math.toDegrees(phi), p + Math.toDegrees(deltaLambda));
    }

    public static class GeoPosition {
        public double latitude;
        public double longitude;

        public GeoPosition(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
