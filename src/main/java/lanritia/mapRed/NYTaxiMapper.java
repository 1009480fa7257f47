/*
 * Reads New York taxi trip CSV lines and emits fare totals in cents for trips that match a pickup
 * weekday, an hour range and an origin/destination zone pair. map reads the filter values from the
 * job configuration, then calls getFields. getFields turns each known column layout into a map of
 * named fields, choosing the layout by column count and, where counts collide, by regex tests on
 * column 0 or 5. map then parses the pickup time and applies the filter. Each matching trip is
 * written twice, once keyed by vehicle group and once under a group-free key, and any line that
 * throws is counted as 1 under the key Basura.
 */
package lanritia.mapRed;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Holds no per-record state; the two compiled patterns are shared by every getFields call on this
 * mapper instance.
 */
public class NYTaxiMapper extends Mapper<LongWritable, Text, Text, IntWritable> {


    /**
     * Searched in column 5, which holds the pickup longitude in the coordinate layouts and an ID or
     * rate code in the others, so a number with a decimal point such as "-73.98" satisfies it. Its
     * result tells apart the 18-, 19- and 20-column layouts.
     */
    Pattern coordinatesPattern = Pattern.compile("(\\-?(180|(1[0-7][0-9]|[0-9]{0,2}))\\.[0-9]{0,6})");
    /**
     * Searched only in column 0, with quotes removed. A hit marks the 7-column layout that starts
     * with a pickup time, and a miss marks the one whose pickup time sits at column 2. It accepts
     * one- or two-digit month, day and time parts.
     */
    Pattern datePattern = Pattern.compile("([0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\\s[0-9]{1,2}:[0-9]{1,2}:[0-9]{1,2})");

    /**
     * Runs once per input line; the key is the line's byte offset and is not read.
     */
    @Override
    protected void map(LongWritable key, Text value, Mapper<LongWritable, Text, Text, IntWritable>.Context context)
            throws IOException, InterruptedException {
        // The filter values are read from the configuration on every call, under the exact keys
        // the job sets before submission.
        Configuration conf = context.getConfiguration();
        String desdeHora = conf.get("desdeHora");
        String hastaHora = conf.get("hastaHora");
        String Origen = conf.get("origen");
        String Destino = conf.get("destino");
        // This is parsed outside the try, so a non-numeric weekday fails the task instead of being
        // counted as Basura; the other filter values are parsed only inside the condition below.
        int diaSemana = Integer.parseInt(conf.get("diaSemana"));
        // For an unrecognized column count the map is empty, so the pickup date below is null, the
        // parse throws and the line is counted as Basura.
        HashMap<String, String> fields = getFields(value.toString());
        //"2019-01-01 05:00:26"  parsear de la forma yyyy-MM-dd HH:mm:ss
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The formatter and the calendar both use the JVM default time zone, so the hour read back
        // is the hour written in the record.
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = formatter.parse(fields.get("PUDate"));
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // DAY_OF_WEEK counts Sunday as 1 through Saturday as 7, so the weekday argument must
            // use that numbering: 2 means Monday.
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            // These empty defaults let layouts that store no PULoc reach the condition and be
            // dropped there rather than throw.
            String locationOri = "";
            String locationDest = "";
            if (fields.containsKey("PULoc")) {
                locationOri = fields.get("PULoc");
            }
            // The 3-column FHV layout has no DOLoc, but its missing Total ends the condition
            // before the empty destination would be parsed.
            if (fields.containsKey("DOLoc")) {
                locationDest = fields.get("DOLoc");
            }
            // Every getFields branch sets vehicle, so it is non-null whenever the date parse above
            // succeeded.
            String taxi_group = fields.get("vehicle");
            // The conditions short-circuit in this order. IDs compare as integers, so "07" matches
            // "7". A record with no total, such as any FHV or FHVHV layout, is dropped without
            // being counted. The hour range is inclusive at both ends: 7-9 keeps 7:00 through 9:59.
            if (!locationOri.equals("") && fields.containsKey("Total")
                    && (weekday == diaSemana && Integer.parseInt(locationOri) == Integer.parseInt(Origen))
                    && (Integer.parseInt(locationDest) == Integer.parseInt(Destino))
                    && (hour >= Integer.parseInt(desdeHora) && hour <= Integer.parseInt(hastaHora))) {
                    // Fare in cents, rounded to the nearest cent, so "7.5" gives 750 and "0.53"
                    // gives 53.
                    int total = Math.round(Float.parseFloat(fields.get("Total")) * 100);
                    // Example: a green trip on weekday 3 at hour 8 from zone 74 to zone 75 costing
                    // 12.30 writes key RF2_green_3-8-74-75+ with value 1230.
                    context.write(new Text("RF2_" + taxi_group + "_" + weekday + "-" + hour + "-" + locationOri + "-"+ locationDest + "+"), new IntWritable(total));
                    // The same amount goes under a key without the group, so trips from every
                    // group share one key per weekday, hour and zone pair.
                    context.write(new Text("RF2_total_" + weekday + "-" + hour + "-" + locationOri + "-" + locationDest), new IntWritable(total));

            }
            // Key2: RF2_grupo_dia-hora-origen-destino+
            // Value2: total
            // Key3: RF2_total_dia-hora-origen-destino
            // Value3: total



        } catch (Exception e) {
            // Any failure is counted as 1 under one shared key instead of failing the task, such
            // as a header line whose date does not parse or a non-numeric location ID.
            context.write(new Text("Basura"), new IntWritable(1));
        }
    }

    /**
     * Splits on plain commas; double quotes are stripped from each value afterwards, not honoured
     * as delimiters.
     */
    public HashMap<String,String> getFields(String value){
        HashMap<String, String> fields = new HashMap<>();
        // Limit -1 keeps trailing empty fields, so a row ending in commas keeps its full column
        // count: "a,b," gives 3 values, not 2.
        String[] values = value.split(",", -1);
        // Rows with fewer than 6 columns test an empty string instead, which cannot contain the
        // pattern's required decimal point.
        Matcher coordinatesMatcher = coordinatesPattern.matcher(values.length > 5 ? values[5] : "");
        boolean matchResults = coordinatesMatcher.find();
        // Quotes are removed first so that a quoted timestamp in column 0 is still found.
        Matcher dateMatcher = datePattern.matcher(values[0].replace("\"",""));
        boolean dateResults = dateMatcher.find();
        // The branch is chosen by column count, and counts 7, 18, 19 and 20 are split further by
        // the two regex results; any other count leaves the map empty.
        if (values.length == 3) //FHV
        {

            // dispatching_base_num,Pickup_DateTime,locationID

            //PDate: 1
            //PLoc: 2


            fields.put("vehicle", "fhv");
            // Every stored value has all double quotes removed.
            fields.put("PUDate", values[1].replace("\"",""));
            // No DOLoc is stored for this layout, so map keeps an empty destination.
            fields.put("PULoc", values[2].replace("\"",""));


        }
        else if (values.length == 5) //FHV
        {
            // dispatching_base_num,Pickup_DateTime,DropOff_datetime,PUlocationID,DOlocationID

            //PDate: 1
            //PLoc: 3
            //DDate: 2
            //DLoc: 4

            fields.put("vehicle", "fhv");
            fields.put("PUDate", values[1].replace("\"",""));
            fields.put("DODate", values[2].replace("\"",""));
            fields.put("PULoc", values[3].replace("\"",""));
            fields.put("DOLoc", values[4].replace("\"",""));


        }
        else if (values.length == 6) //FHV
        {
            //PDate: 1
            //PLoc: 3
            //DDate: 2
            //DLoc: 4

            fields.put("vehicle", "fhv");
            fields.put("PUDate", values[1].replace("\"",""));
            fields.put("DODate", values[2].replace("\"",""));
            fields.put("PULoc", values[3].replace("\"",""));
            fields.put("DOLoc", values[4].replace("\"",""));


        }
        else if (values.length == 7 && dateResults) //FHV
        {
            //PDate: 0
            //PLoc: 2
            //DDate: 1
            //DLoc: 3

            fields.put("vehicle", "fhv");
            // Column 0 matched the date pattern, so the pickup time comes first in this layout.
            fields.put("PUDate", values[0].replace("\"",""));
            fields.put("DODate", values[1].replace("\"",""));
            fields.put("PULoc", values[2].replace("\"",""));
            fields.put("DOLoc", values[3].replace("\"",""));



        }
        else if (values.length == 7 && !dateResults) //FHVHV
        {
            //PDate: 2
            //PLoc: 4
            //DDate: 3
            //DLoc: 5

            fields.put("vehicle", "fhvhv");
            // Column 0 holds no timestamp, so each field sits two columns later than in the
            // 7-column FHV branch.
            fields.put("PUDate", values[2].replace("\"",""));
            fields.put("DODate", values[3].replace("\"",""));
            fields.put("PULoc", values[4].replace("\"",""));
            fields.put("DOLoc", values[5].replace("\"",""));

        }
        else if (values.length == 17)//yellow
        {
            // VendorID,Pickup_DateTime,dropoff_datetime,passenger_count,trip_distance,RateCodeID,Store_and_fwd_flag,PULocationID,DOLocationID,payment_type,fare_amount,extra,mta_tax,tip_amount,tolls_amount,improvement_surcharge,total_amount

            //PDate: 1
            //PLoc: 7
            //DDate: 2
            //DLoc: 8

            fields.put("vehicle", "yellow");
            fields.put("PUDate", values[1].replace("\"",""));
            fields.put("DODate", values[2].replace("\"",""));
            fields.put("PULoc", values[7].replace("\"",""));
            fields.put("DOLoc", values[8].replace("\"",""));


            // Columns 9 to 15 go to Imp1 to Imp7 and column 16 to Total; of these, map reads only
            // Total.
            fields.put("Passenger", values[3].replace("\"",""));

            fields.put("Imp1", values[9].replace("\"",""));
            fields.put("Imp2", values[10].replace("\"",""));
            fields.put("Imp3", values[11].replace("\"",""));
            fields.put("Imp4", values[12].replace("\"",""));
            fields.put("Imp5", values[13].replace("\"",""));
            fields.put("Imp6", values[14].replace("\"",""));
            fields.put("Imp7", values[15].replace("\"",""));

            // map scales this string to cents, so a non-numeric total throws there and the line
            // counts as Basura.
            fields.put("Total", values[16].replace("\"",""));
        }
        else if (values.length == 18 && matchResults)//yellow
        {
            // Registro con coordenadas: sin ubicacion por ID

            //PDate: 1
            //DDate: 2

            fields.put("vehicle", "yellow");
            // This layout stores no PULoc or DOLoc, so map drops the record at its empty-origin
            // test even though it has a Total.
            fields.put("PUDate", values[1].replace("\"",""));
            fields.put("DODate", values[2].replace("\"",""));
            fields.put("Passenger", values[3].replace("\"",""));
            fields.put("Distance", values[4].replace("\"",""));

            fields.put("Imp1", values[10].replace("\"",""));
            fields.put("Imp2", values[11].replace("\"",""));
            fields.put("Imp3", values[12].replace("\"",""));
            fields.put("Imp4", values[13].replace("\"",""));
            fields.put("Imp5", values[14].replace("\"",""));
            fields.put("Imp6", values[15].replace("\"",""));
            fields.put("Imp7", values[16].replace("\"",""));

            fields.put("Total", values[17].replace("\"",""));
        }
        else if (values.length == 18 && !matchResults)//yellow
        {
            // VendorId,Time Start,Time End,NumPax,miles,Rate Code,Store and Forward,PUID,DOID,Payment Type,Fare,Extra,Surcharges,MTA Tax,Tips,Tolls,Improvement Surcharge,Total

            //PDate: 1
            //PLoc: 7
            //DDate: 2
            //DLoc: 8

            fields.put("vehicle", "yellow");
            // Column 5 held no decimal number, so it is read as a rate code and the zone IDs are
            // taken from columns 7 and 8.
            fields.put("PUDate", values[1].replace("\"",""));
            fields.put("DODate", values[2].replace("\"",""));
            fields.put("Passenger", values[3].replace("\"",""));
            fields.put("Distance", values[4].replace("\"",""));
            fields.put("PULoc", values[7].replace("\"",""));
            fields.put("DOLoc", values[8].replace("\"",""));



            fields.put("Imp1", values[10].replace("\"",""));
            fields.put("Imp2", values[11].replace("\"",""));
            fields.put("Imp3", values[12].replace("\"",""));
            fields.put("Imp4", values[13].replace("\"",""));
            fields.put("Imp5", values[14].replace("\"",""));
            fields.put("Imp6", values[15].replace("\"",""));
            fields.put("Imp7", values[16].replace("\"",""));

            fields.put("Total", values[17].replace("\"",""));
        }
        else if (values.length == 19 && matchResults)//yellow
        {
            // Registro con coordenadas: sin ubicacion por ID

            //PDate: 1
            //DDate: 2

            fields.put("vehicle", "yellow");
            // A 19-column row with a decimal number at column 5 is read as a yellow coordinate
            // layout; without one it is read as green.
            fields.put("PUDate", values[1].replace("\"",""));
            fields.put("DODate", values[2].replace("\"",""));
            fields.put("Passenger", values[3].replace("\"",""));
            fields.put("Distance", values[4].replace("\"",""));

            fields.put("Imp1", values[11].replace("\"",""));
            fields.put("Imp2", values[12].replace("\"",""));
            fields.put("Imp3", values[13].replace("\"",""));
            fields.put("Imp4", values[14].replace("\"",""));
            fields.put("Imp5", values[15].replace("\"",""));
            fields.put("Imp6", values[16].replace("\"",""));
            fields.put("Imp7", values[17].replace("\"",""));

            fields.put("Total", values[18].replace("\"",""));

        }
        else if (values.length == 19 && !matchResults)//green
        {
            //PDate: 1
            //PLoc: 5
            //DDate: 2
            //DLoc: 6

            fields.put("vehicle", "green");
            // In this green layout the zone IDs sit at columns 5 and 6 and the passenger count at
            // column 7.
            fields.put("PUDate", values[1].replace("\"",""));
            fields.put("DODate", values[2].replace("\"",""));
            fields.put("PULoc", values[5].replace("\"",""));
            fields.put("DOLoc", values[6].replace("\"",""));


            fields.put("Passenger", values[7].replace("\"",""));
            fields.put("Distance", values[8].replace("\"",""));

            fields.put("Imp1", values[9].replace("\"",""));
            fields.put("Imp2", values[10].replace("\"",""));
            fields.put("Imp3", values[11].replace("\"",""));
            fields.put("Imp4", values[12].replace("\"",""));
            fields.put("Imp5", values[13].replace("\"",""));
            fields.put("Imp6", values[14].replace("\"",""));
            fields.put("Imp7", values[15].replace("\"",""));

            fields.put("Total", values[16].replace("\"",""));
        }
        else if (values.length == 20 && matchResults)//green
        {
            //PDate: 1
            //PLoc: --
            //DDate: 2
            //DLoc: --

            fields.put("vehicle", "green");
            // Like the yellow coordinate branches, this stores no zone IDs, so map drops these
            // records.
            fields.put("PUDate", values[1].replace("\"",""));
            fields.put("DODate", values[2].replace("\"",""));
            fields.put("Passenger", values[9].replace("\"",""));
            fields.put("Distance", values[10].replace("\"",""));



            fields.put("Imp2", values[11].replace("\"",""));
            fields.put("Imp3", values[12].replace("\"",""));
            fields.put("Imp4", values[13].replace("\"",""));
            fields.put("Imp5", values[14].replace("\"",""));
            fields.put("Imp6", values[15].replace("\"",""));
            fields.put("Imp7", values[16].replace("\"",""));

            fields.put("Total", values[17].replace("\"",""));


        }
        else if (values.length == 20 && !matchResults)//green
        {
            //PDate: 1
            //PLoc: 5
            //DDate: 2
            //DLoc: 6

            fields.put("vehicle", "green");
            // Positions match the 19-column green branch; the extra last column is not stored.
            fields.put("PUDate", values[1].replace("\"",""));
            fields.put("DODate", values[2].replace("\"",""));
            fields.put("PULoc", values[5].replace("\"",""));
            fields.put("DOLoc", values[6].replace("\"",""));


            fields.put("Passenger", values[7].replace("\"",""));
            fields.put("Distance", values[8].replace("\"",""));

            fields.put("Imp1", values[9].replace("\"",""));
            fields.put("Imp2", values[10].replace("\"",""));
            fields.put("Imp3", values[11].replace("\"",""));
            fields.put("Imp4", values[12].replace("\"",""));
            fields.put("Imp5", values[13].replace("\"",""));
            fields.put("Imp6", values[14].replace("\"",""));
            fields.put("Imp7", values[15].replace("\"",""));

            fields.put("Total", values[16].replace("\"",""));
        }
        else if (values.length == 21)//green
        {
            // VendorID,lpep_pickup_datetime,Lpep_dropoff_datetime,Store_and_fwd_flag,RateCodeID,Pickup_longitude,Pickup_latitude,Dropoff_longitude,Dropoff_latitude,Passenger_count,Trip_distance,Fare_amount,Extra,MTA_tax,Tip_amount,Tolls_amount,Ehail_fee,improvement_surcharge,Total_amount,Payment_type,Trip_type,
            //PDate: 1
            //PLoc: -
            //DDate: 2
            //DLoc: -

            fields.put("vehicle", "green");
            // This layout carries coordinates rather than zone IDs, so no PULoc is stored and map
            // drops the record.
            fields.put("PUDate", values[1].replace("\"",""));
            fields.put("DODate", values[2].replace("\"",""));

            fields.put("Passenger", values[9].replace("\"",""));
            fields.put("Distance", values[10].replace("\"",""));

            fields.put("Imp1", values[11].replace("\"",""));
            fields.put("Imp2", values[12].replace("\"",""));
            fields.put("Imp3", values[13].replace("\"",""));
            fields.put("Imp4", values[14].replace("\"",""));
            fields.put("Imp5", values[15].replace("\"",""));
            fields.put("Imp6", values[16].replace("\"",""));
            fields.put("Imp7", values[17].replace("\"",""));

            // The total is at index 18, as in the header comment above.
            fields.put("Total", values[18].replace("\"",""));
        }
        // Which keys exist depends on the branch taken, so callers must check for absent keys
        // before using them.
        return fields;
    }
}
