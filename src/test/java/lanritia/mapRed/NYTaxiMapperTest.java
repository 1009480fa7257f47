/*
 * Checks how NYTaxiMapper.getFields reads each trip layout. It picks the vehicle type and the
 * columns for pickup date, locations and total from the column count and, where counts collide,
 * from column contents. linea builds synthetic lines and campos flattens the result into one
 * comparable string.
 */
package lanritia.mapRed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NYTaxiMapperTest {

    private static final String D = "2018-01-02 07:15:00";

    /** A line of the given column count, "0" everywhere but at the given (position, value) pairs. */
    private static String linea(int columnas, Object... posicionValor) {
        String[] valores = new String[columnas];
        Arrays.fill(valores, "0");
        for (int i = 0; i < posicionValor.length; i += 2) {
            // Arguments alternate an Integer position and a String value; an odd count or swapped
            // types fails here with an array or cast exception.
            valores[(Integer) posicionValor[i]] = (String) posicionValor[i + 1];
        }
        return String.join(",", valores);
    }

    private static String campos(String linea) {
        Map<String, String> f = new NYTaxiMapper().getFields(linea);
        // A key the mapper leaves out shows as null through string concatenation, so one string
        // covers present and missing fields alike.
        return f.get("vehicle") + " " + f.get("PUDate") + " " + f.get("PULoc") + " " + f.get("DOLoc") + " " + f.get("Total");
    }

    @Test
    void reglasDeFormato() {
        assertEquals("fhv " + D + " 132 null null", campos(linea(3, 1, "\"" + D + "\"", 2, "\"132\"")));
        assertEquals("fhv " + D + " 132 236 null", campos(linea(5, 1, D, 3, "132", 4, "236")));
        assertEquals("fhv " + D + " 132 236 null", campos(linea(6, 1, D, 3, "132", 4, "236")));
        assertEquals("fhv " + D + " 132 236 null", campos(linea(7, 0, D, 2, "132", 3, "236")));
        // Seven columns read as fhvhv instead of fhv when column 0 holds HV0003, and date and
        // locations then sit two columns further right.
        assertEquals("fhvhv " + D + " 132 236 null", campos(linea(7, 0, "HV0003", 2, D, 4, "132", 5, "236")));
        assertEquals("yellow " + D + " 132 236 7.5", campos(linea(17, 1, D, 7, "132", 8, "236", 16, "7.5")));
        assertEquals("yellow " + D + " null null 7.5", campos(linea(18, 1, D, 5, "-73.98", 17, "7.5")));
        assertEquals("yellow " + D + " 132 236 7.5", campos(linea(18, 1, D, 7, "132", 8, "236", 17, "7.5")));
        assertEquals("yellow " + D + " null null 7.5", campos(linea(19, 1, D, 5, "-73.98", 18, "7.5")));
        // At 19 columns an ID in column 5 means green with total at 16, while a coordinate there,
        // as on the line above, means yellow with total at 18.
        assertEquals("green " + D + " 132 236 20.5", campos(linea(19, 1, D, 5, "132", 6, "236", 16, "20.5")));
        assertEquals("green " + D + " null null 7.5", campos(linea(20, 1, D, 5, "-73.98", 17, "7.5")));
        assertEquals("green " + D + " 180 236 20.5", campos(linea(20, 1, D, 5, "180", 6, "236", 16, "20.5")));
        assertEquals("green " + D + " null null 7.5", campos(linea(20, 1, D, 18, "7.5") + ","));
        // Four columns match no layout and yield an empty map.
        assertTrue(new NYTaxiMapper().getFields(linea(4, 1, D)).isEmpty());
    }
}
