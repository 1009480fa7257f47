/*
 * Command-line entry point that turns six arguments into a Hadoop job running NYTaxiMapper and
 * NYTaxiReducer over text input. main checks the argument count and hands off to ejecutarJob.
 * ejecutarJob splits the hour range, stores the filter values in the Configuration the mapper
 * reads, wires up classes and paths, and blocks until the job ends. Any exception, including an
 * unsuccessful job, ends the process with status -1.
 */
package lanritia.nytaxi.job;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

import lanritia.mapRed.NYTaxiMapper;
import lanritia.mapRed.NYTaxiReducer;

public class NYTaxiJob {
    public static void main(String[] args) {
        // The order is fixed: hour range, weekday, origin zone, destination zone, input path,
        // output path.
        if (args.length < 6) {
            System.out.println("Se necesitan las carpetas de entrada y salida");
            System.exit(-1);
        }
        String rangoHora = args[0];
        String diaSemana = args[1];
        String Origen = args[2];
        String Destino = args[3];
        String entrada = args[4];
        String salida = args[5];
        try {
            ejecutarJob(entrada, salida, rangoHora, diaSemana, Origen, Destino);
        }catch (Exception e){
            e.printStackTrace();
            System.exit(-1);
        }
    }

    public static void ejecutarJob(String entrada, String salida, String rangoHora, String diaSemana, String Origen, String Destino) throws IOException, ClassNotFoundException, InterruptedException {

        // The range has the form "from-to", so "7-9" gives desdeHora 7 and hastaHora 9. Without a
        // "-" the read of index 1 throws, and main prints the trace and exits with status -1.
        String[] rangosHora = rangoHora.split("-");
        String desdeHora = rangosHora[0];
        String hastaHora = rangosHora[1];
        Configuration conf = new Configuration();
        // These keys must match the ones the mapper reads; values stay strings and are parsed
        // there.
        conf.set("desdeHora", desdeHora);
        conf.set("hastaHora",hastaHora);
        conf.set("diaSemana",diaSemana);
        conf.set("origen",Origen);
        conf.set("destino",Destino);
        Job job = Job.getInstance(conf, "WordCounter Job");
        job.setJarByClass(NYTaxiJob.class);
        job.setMapperClass(NYTaxiMapper.class);
        // The map output types must equal what NYTaxiMapper writes: Text keys and IntWritable cent
        // amounts.
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(IntWritable.class);
        job.setReducerClass(NYTaxiReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(IntWritable.class);
        TextInputFormat.setInputPaths(job, new Path(entrada));
        job.setInputFormatClass(TextInputFormat.class);
        // Hadoop refuses to submit the job if this output directory already exists.
        TextOutputFormat.setOutputPath(job, new Path(salida));
        job.setOutputFormatClass(TextOutputFormat.class);
        // Passing true prints progress to the console while this call blocks until the job
        // finishes.
        boolean completado = job.waitForCompletion(true);
        System.out.println(job.toString());
        // A failed run is reported like any other error, so main exits with status -1.
        if (!completado) {
            throw new IOException("El job no ha terminado correctamente");
        }

    }
}
