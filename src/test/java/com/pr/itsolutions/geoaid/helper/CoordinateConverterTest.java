package com.pr.itsolutions.geoaid.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateConverterTest {
    @Test
    public void pointOnZoneMeridianKeepsZoneOffsetAndMeridianArc() {
        // 52 N on the 21 E meridian: PL-2000 zone 7, no easting away from the meridian
        CoordinateConverter.ProjectedPoint p = CoordinateConverter.toProjected(52.0, 21.0, 100.0);
        assertEquals(7500000.0, p.y, 0.01);
        // 5763343.5 m is the meridian arc to 52 N. PL-2000 scales it by 0.999923, giving about
        // 5762899.7 m; 2 m of tolerance is allowed.
        assertEquals(5763343.5 * 0.999923, p.x, 2.0);
        assertEquals(100.0, p.z, 0.0);
    }
}
