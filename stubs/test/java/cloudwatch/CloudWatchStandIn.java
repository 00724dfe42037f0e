// Stand-in for AWS CloudWatch, which this machine cannot reach. It serves the two calls that
// AWSMetricConnector makes, ListMetrics and GetMetricStatistics, in CloudWatch's query protocol over
// HTTPS on localhost, computed from samples in a CSV file. JDK only; no signature check.
package cloudwatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: java CloudWatchStandIn.java SAMPLES.csv [PAGE_SIZE]. Each CSV row is
 * region,namespace,metric,dimensions,timestamp,value with the dimensions form-encoded,
 * Name=Value&Name=Value, and the timestamp in ISO-8601; blank lines and lines starting with # are skipped.
 */
public class CloudWatchStandIn {
    /** The port that com/amazonaws/partitions/override/endpoints.json points the SDK at. */
    public static final int PORT = 18443;
    private static final String XMLNS = "http://monitoring.amazonaws.com/doc/2010-08-01/";
    private static final Pattern CREDENTIAL_REGION = Pattern.compile("Credential=[^/]+/[^/]+/([^/]+)/");

    /** A metric is its namespace, name and dimensions; the dimensions are kept sorted by name. */
    private record Metric(String namespace, String name, TreeMap<String, String> dimensions) {}

    private record Sample(String region, Metric metric, Instant timestamp, double value) {}

    private final List<Sample> fSamples = new ArrayList<>();
    private final int fPageSize;

    private CloudWatchStandIn(Path csv, int pageSize) throws IOException {
        this.fPageSize = pageSize;
        for (String line : Files.readAllLines(csv)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] cells = line.split(",", -1);
            fSamples.add(new Sample(cells[0].trim(), new Metric(cells[1], cells[2], form(cells[3])),
                    Instant.parse(cells[4]), Double.parseDouble(cells[5])));
        }
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 500);
        System.out.println("CloudWatch stand-in serving " + args[0] + " on https://localhost:" + PORT);
    }

    /**
     * Serves the samples of the CSV file on localhost:PORT, with at most pageSize metrics a
     * ListMetrics page, until the returned server is stopped.
     */
    public static HttpsServer start(Path csv, int pageSize) throws Exception {
        CloudWatchStandIn standIn = new CloudWatchStandIn(csv, pageSize);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    /** Makes a self-signed certificate for localhost with the JDK's keytool. */
    private static SSLContext selfSignedContext() throws Exception {
        Path store = Files.createTempDirectory("cloudwatch-stand-in").resolve("localhost.p12");
        String password = "stand-in";
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", password)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool could not make a certificate");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Matcher credential = CREDENTIAL_REGION.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        String region = credential.find() ? credential.group(1) : "";
        String action = form.getOrDefault("Action", "");
        String body;
        int status = 200;
        if (action.equals("ListMetrics"))
            body = listMetrics(region, form);
        else if (action.equals("GetMetricStatistics"))
            body = getMetricStatistics(region, form);
        else {
            status = 400;
            body = "<ErrorResponse><Error><Code>InvalidAction</Code></Error></ErrorResponse>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The region's distinct metrics in order of first appearance, one page from the index in NextToken. */
    private String listMetrics(String region, Map<String, String> form) {
        // Collects every metric of the region and ignores any Namespace, MetricName or Dimensions
        // filter in the request, all of which real ListMetrics applies.
        LinkedHashSet<Metric> distinct = new LinkedHashSet<>();
        for (Sample sample : fSamples)
            if (sample.region().equals(region))
                distinct.add(sample.metric());
        List<Metric> metrics = new ArrayList<>(distinct);
        // NextToken here is a plain index into the metric list, whereas real CloudWatch hands out
        // opaque tokens.
        int from = Integer.parseInt(form.getOrDefault("NextToken", "0"));
        int to = Math.min(from + fPageSize, metrics.size());
        StringBuilder xml = new StringBuilder("<ListMetricsResponse xmlns=\"" + XMLNS + "\"><ListMetricsResult><Metrics>");
        for (Metric metric : metrics.subList(from, to)) {
            xml.append("<member><Namespace>").append(escape(metric.namespace())).append("</Namespace><MetricName>")
                    .append(escape(metric.name())).append("</MetricName><Dimensions>");
            metric.dimensions().forEach((name, value) -> xml.append("<member><Name>").append(escape(name))
                    .append("</Name><Value>").append(escape(value)).append("</Value></member>"));
            xml.append("</Dimensions></member>");
        }
        xml.append("</Metrics>");
        if (to < metrics.size())
            xml.append("<NextToken>").append(to).append("</NextToken>");
        return xml.append("</ListMetricsResult></ListMetricsResponse>").toString();
    }

    /**
     * The Average of the metric's samples with StartTime <= t < EndTime, one datapoint for each
     * bucket of Period seconds, counted from StartTime, that holds samples.
     */
    private String getMetricStatistics(String region, Map<String, String> form) {
        TreeMap<String, String> dimensions = new TreeMap<>();
        for (int i = 1; form.containsKey("Dimensions.member." + i + ".Name"); i++)
            dimensions.put(form.get("Dimensions.member." + i + ".Name"), form.get("Dimensions.member." + i + ".Value"));
        Metric metric = new Metric(form.get("Namespace"), form.get("MetricName"), dimensions);
        Instant start = Instant.parse(form.get("StartTime"));
        Instant end = Instant.parse(form.get("EndTime"));
        long period = Long.parseLong(form.get("Period"));
        TreeMap<Long, double[]> buckets = new TreeMap<>(); // bucket -> {sum, count}
        for (Sample sample : fSamples)
            if (sample.region().equals(region) && sample.metric().equals(metric)
                    && !sample.timestamp().isBefore(start) && sample.timestamp().isBefore(end)) {
                double[] bucket = buckets.computeIfAbsent((sample.timestamp().getEpochSecond() - start.getEpochSecond()) / period,
                        b -> new double[2]);
                bucket[0] += sample.value();
                bucket[1]++;
            }
        StringBuilder xml = new StringBuilder("<GetMetricStatisticsResponse xmlns=\"" + XMLNS + "\"><GetMetricStatisticsResult><Label>")
                .append(escape(metric.name())).append("</Label><Datapoints>");
        // Only Average is returned, whatever Statistics the request names, and no datapoint
        // carries a Unit. CloudWatch returns each requested statistic together with its unit.
        buckets.forEach((bucket, sumAndCount) -> xml.append("<member><Timestamp>").append(start.plusSeconds(bucket * period))
                .append("</Timestamp><Average>").append(sumAndCount[0] / sumAndCount[1]).append("</Average></member>"));
        return xml.append("</Datapoints></GetMetricStatisticsResult></GetMetricStatisticsResponse>").toString();
    }

    /** Reads form-encoded text, "a=1&b=2", into a map sorted by name. */
    private static TreeMap<String, String> form(String text) {
        TreeMap<String, String> map = new TreeMap<>();
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0)
                map.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
