/*
 * Turns raw yaw, pitch, speed and altitude values into formatted rows and leaves the row type to
 * the caller through RowFactory. rows passes each value through add, which drops non-finite
 * values, so callers pass NaN to hide a reading. Yaw is wrapped by normalizeYaw first, and every
 * shown value is rounded by formatValue.
 */
package neutron.core.features.viewangles;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Pure formatting for the yaw, pitch, speed, and altitude readouts. */
public final class ViewReadout
{
    private ViewReadout()
    {
    }

    /** The enabled readings; non-finite values are skipped. */
    public static <T> List<T> rows(double yaw, double pitch, double speed, double altitude,
                                   int places, boolean reverse, RowFactory<T> factory)
    {
        // Rows are built in the order Yaw, Pitch, Speed, Altitude, and the reversal only reorders
        // the rows that survived filtering.
        List<T> rows = new ArrayList<>(4);
        add(rows, factory, "Yaw", normalizeYaw(yaw), "°", places);
        add(rows, factory, "Pitch", pitch, "°", places);
        add(rows, factory, "Speed", speed, " b/s", places);
        add(rows, factory, "Altitude", altitude, " b", places);
        if (reverse)
        {
            Collections.reverse(rows);
        }
        return rows;
    }

    private static <T> void add(List<T> rows, RowFactory<T> factory, String name,
                                double value, String unit, int places)
    {
        // The filter also keeps NaN and infinity away from BigDecimal.valueOf, which rejects them.
        if (Double.isFinite(value))
        {
            rows.add(factory.create(name, formatValue(value, places), unit));
        }
    }

    /** Wraps yaw into the range [-180, 180). */
    public static double normalizeYaw(double yaw)
    {
        // Java's remainder keeps the dividend's sign, so the result lies in (-360, 360); the
        // checks fold it into range, so 190 gives -170, -190 gives 170 and 370 gives 10.
        double wrapped = yaw % 360.0D;
        if (wrapped >= 180.0D)
        {
            return wrapped - 360.0D;
        }
        return wrapped < -180.0D ? wrapped + 360.0D : wrapped;
    }

    /** Fixed-precision, grouping-free value. */
    public static String formatValue(double value, int places)
    {
        // valueOf works from the double's shortest decimal string, so 12.345 at two places rounds
        // half up to 12.35; toPlainString never uses exponent notation.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toPlainString();
    }

    public interface RowFactory<T>
    {
        T create(String name, String value, String unit);
    }
}
