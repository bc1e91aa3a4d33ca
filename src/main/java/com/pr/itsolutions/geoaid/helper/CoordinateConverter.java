/*
 * Converts GRS80 latitude and longitude into planar zone coordinates. Latitude is turned into
 * conformal latitude, and longitude picks a zone, its central meridian and an offset. The two are
 * then mapped to xi and eta, run through a fixed trigonometric series, and scaled. ProjectedPoint
 * only carries the three result values.
 */
package com.pr.itsolutions.geoaid.helper;

public class CoordinateConverter {
    /**
     * Projects GRS80 latitude/longitude onto a four-zone transverse Mercator grid with scale
     * 0.999923. Each zone has its own central meridian, 15, 18, 21 or 24 degrees, and an easting
     * offset of 5.5, 6.5, 7.5 or 8.5 million. Height is passed through unchanged.
     */
    public static ProjectedPoint toProjected(double latitude, double longitude, double height) {
        // First eccentricity of the ellipsoid; the exponent 0.0409095955 in the next statement is
        // exactly half of it.
        double GRS80_e = 0.081819191;
        double phi = Math.toRadians(latitude);
        // conformal latitude on the GRS80 ellipsoid
        double phi_c = (Math.atan(Math.pow((1.0 - Math.sin(phi) * GRS80_e) / (Math.sin(phi) * GRS80_e + 1.0), 0.0409095955)
                * Math.tan(phi / 2.0 + Math.PI / 4)) - Math.PI / 4) * 2.0;
        double N0;
        int p;
        // Zone bounds are closed on the east, so 16.5 falls in the 15 zone, while 17.0 picks p =
        // 18 and N0 = 6500000.
        if (longitude <= 16.5) {
            N0 = 5500000;
            p = 15;
        } else if (longitude > 16.5 && longitude <= 19.5) {
            N0 = 6500000;
            p = 18;
        } else if (longitude > 19.5 && longitude <= 22.5) {
            N0 = 7500000;
            p = 21;
        } else if (longitude > 22.5) {
            N0 = 8500000;
            p = 24;
        } else {
            N0 = 0;
            p = 0;
        }

        double m0 = 0.999923;
        double R = 6367449.146;
        double deltaLambda = Math.toRadians(longitude) - Math.toRadians(p);
        double xi = Math.atan(Math.sin(phi_c) /
                (Math.cos(phi_c) * Math.cos(deltaLambda)));
        // 0.5·ln((1+a)/(1−a)) is atanh(a), with a = cos(phi_c)·sin(deltaLambda).
        double eta = 0.5 * Math.log((1 + Math
                .cos(phi_c) * Math.sin(deltaLambda)) /
                (1 - Math
                        .cos(phi_c) *
                        Math.sin(deltaLambda)
                ));

        double beta1 = 0.000837732;
        double beta2 = 7.608527788826e-07;
        double beta3 = 1.97638019173e-09;
        double beta4 = 2.4433762425e-12;

        double x = (xi + beta1 * Math.sin(2 * xi) * Math.cosh(2 * eta)
                + beta2 * Math.sin(4 * xi) * Math.cosh(4 * eta)
                + beta3 * Math.sin(6 * xi) * Math.cosh(6 * eta)
                + beta4 * Math.sin(8 * xi) * Math.cosh(8 * eta)) * R;
        double y = (eta + beta1 * Math.cos(2 * xi) * Math.sinh(2 * eta)
                + beta2 * Math.cos(4 * xi) * Math.sinh(4 * eta)
                + beta3 * Math.cos(6 * xi) * Math.sinh(6 * eta)
                + beta4 * Math.cos(8 * xi) * Math.sinh(8 * eta)) * R;

        // On the central meridian deltaLambda is 0, so eta and every sinh term are 0 and the
        // returned y is exactly N0, for example 6500000 at longitude 18.0. x then grows with
        // latitude.
        return new ProjectedPoint(x * m0, y * m0 + N0, height);
    }

    /**
     * x is the scaled along-meridian value, y the cross value plus the zone offset, and z the
     * unchanged height; the fields are public and mutable.
     */
    public static class ProjectedPoint {
        public double x;
        public double y;
        public double z;

        public ProjectedPoint(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
