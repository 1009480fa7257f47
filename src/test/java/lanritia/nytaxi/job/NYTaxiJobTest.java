/*
 * Runs NYTaxiJob end to end on a temporary CSV folder, in-process through ejecutarJob and as a
 * child JVM through main. One test checks the fare statistics written for a route, day and hour
 * range. The others check the exit status and the exceptions for bad or reused arguments.
 */
package lanritia.nytaxi.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapred.FileAlreadyExistsException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NYTaxiJobTest {

    @TempDir
    Path tmp;

    /**
     * Writes one viajes.csv inside an entrada subfolder and returns the folder, which is what the
     * job takes as its input path.
     */
    private String entrada(String... lineas) throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("entrada"));
        Files.write(dir.resolve("viajes.csv"), List.of(lineas));
        return dir.toString();
    }

    @Test
    void tarifasDeUnaRuta() throws Exception {
        // Only the first three data rows match day 3, hours 7 to 9 and route 132 to 236; each
        // later row changes one of date, hour, pickup or drop-off and carries a 99 total that
        // would show if kept.
        String entrada = entrada(
                "VendorID,tpep_pickup_datetime,tpep_dropoff_datetime,passenger_count,trip_distance,RatecodeID,store_and_fwd_flag,PULocationID,DOLocationID,payment_type,fare_amount,extra,mta_tax,tip_amount,tolls_amount,improvement_surcharge,total_amount",
                "1,2018-01-02 07:15:00,2018-01-02 07:40:00,1,3,1,N,132,236,1,6,0,0,0,0,0,7.5",
                "2,2018-01-02 07:50:00,2018-01-02 08:20:00,2,4,1,N,132,236,1,10,0,0,0,0,0,12.25",
                // green, 19 columns: location IDs at 5 and 6, total at 16
                "2,2018-01-02 09:10:00,2018-01-02 09:30:00,N,1,132,236,1,3.5,15,0,0,5,0,,0,20.5,1,1",
                "1,2018-01-03 07:15:00,2018-01-03 07:40:00,1,3,1,N,132,236,1,6,0,0,0,0,0,99",
                "1,2018-01-02 10:00:00,2018-01-02 10:20:00,1,3,1,N,132,236,1,6,0,0,0,0,0,99",
                "1,2018-01-02 07:15:00,2018-01-02 07:40:00,1,3,1,N,133,236,1,6,0,0,0,0,0,99",
                "1,2018-01-02 07:15:00,2018-01-02 07:40:00,1,3,1,N,132,237,1,6,0,0,0,0,0,99");
        Path salida = tmp.resolve("salida");

        NYTaxiJob.ejecutarJob(entrada, salida.toString(), "7-9", "3", "132", "236");

        // Totals come out in cents: 7.5 and 12.25 give min 750, max 1225 and avg 987, with the
        // half of 987.5 dropped. Per-vehicle keys end the route with a plus, and keys arrive
        // sorted, so green comes before total and yellow.
        assertEquals(List.of(
                "RF2_green_3-9-132-236+-max\t2050",
                "RF2_green_3-9-132-236+-min\t2050",
                "RF2_green_3-9-132-236+-avg\t2050",
                "RF2_total_3-7-132-236-max\t1225",
                "RF2_total_3-7-132-236-min\t750",
                "RF2_total_3-7-132-236-avg\t987",
                "RF2_total_3-9-132-236-max\t2050",
                "RF2_total_3-9-132-236-min\t2050",
                "RF2_total_3-9-132-236-avg\t2050",
                "RF2_yellow_3-7-132-236+-max\t1225",
                "RF2_yellow_3-7-132-236+-min\t750",
                "RF2_yellow_3-7-132-236+-avg\t987"),
                Files.readAllLines(salida.resolve("part-r-00000")));
    }

    /**
     * Starts main in a separate JVM with this JVM's java binary and classpath, so its exit status
     * can be read without ending the test run.
     */
    private static Process main(String... argumentos) throws Exception {
        List<String> comando = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), NYTaxiJob.class.getName()));
        comando.addAll(List.of(argumentos));
        return new ProcessBuilder(comando).redirectErrorStream(true).start();
    }

    @Test
    void estadoDeSalida() throws Exception {
        Process p = main("7-9", "3");
        String salida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(255, p.waitFor());
        assertTrue(salida.contains("Se necesitan las carpetas de entrada y salida"), salida);

        Process sinGuion = main("7", "3", "132", "236", entrada("x"), tmp.resolve("salida").toString());
        // The child's merged output is drained so it cannot block on a full pipe before exiting.
        sinGuion.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertEquals(255, sinGuion.waitFor());
    }

    @Test
    void argumentosErroneos() throws Exception {
        String entrada = entrada("1,2018-01-02 07:15:00,2018-01-02 07:40:00,1,3,1,N,132,236,1,6,0,0,0,0,0,7.5");

        // Called directly, an hour argument without a dash fails with an array index exception,
        // not an exit status.
        assertThrows(ArrayIndexOutOfBoundsException.class, () ->
                NYTaxiJob.ejecutarJob(entrada, tmp.resolve("sinGuion").toString(), "7", "3", "132", "236"));

        Path fallida = tmp.resolve("diaNoNumerico");
        assertThrows(IOException.class, () ->
                NYTaxiJob.ejecutarJob(entrada, fallida.toString(), "7-9", "martes", "132", "236"));
        assertFalse(Files.exists(fallida.resolve("_SUCCESS")));

        // Reusing the failed job's output path shows that the failed run still left its output
        // directory behind.
        assertThrows(FileAlreadyExistsException.class, () ->
                NYTaxiJob.ejecutarJob(entrada, fallida.toString(), "7-9", "3", "132", "236"));
    }
}
