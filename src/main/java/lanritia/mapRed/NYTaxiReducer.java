/*
 * Reduces each key's integer values to summary statistics, but only for keys whose text contains
 * "RF2". For those keys, one pass over the values gathers the total, count, minimum and maximum,
 * then three records are written under the key suffixed "-max", "-min" and "-avg". Other keys
 * produce no output.
 */
package lanritia.mapRed;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class NYTaxiReducer extends Reducer<Text, IntWritable, Text, IntWritable> {

    @Override
    protected void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
        int tot = 0;
        // The first value always replaces this large starting minimum.
        int min = 100000000;
        int max = 0;
        int count=0;
        for (IntWritable iw : values) {
            tot = tot + iw.get();
          if (key.toString().contains("RF2")) {
              count++;

              if (iw.get() < min) {
                  min = iw.get();
              }
              if (iw.get() > max) {
                  max = iw.get();
              }

          }
        }
        if(key.toString().contains("RF2")) {
            // Integer division truncates, so values 3, 4 and 4 give tot 11, count 3 and avg 3.
            int avg = tot/count;
            context.write(new Text(key + "-max"), new IntWritable(max));
            context.write(new Text(key + "-min"), new IntWritable(min));
            context.write(new Text(key + "-avg"), new IntWritable(avg));



        }
    }
}
