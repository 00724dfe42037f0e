/*
 * Checks AWSMetricConnector end to end against the local HTTPS CloudWatch server of
 * CloudWatchStandIn. Each test starts that server from its own CSV samples before it builds a
 * connector. The fetch helper flattens the connector's results into sorted text lines, so a whole
 * result can be compared with one assertEquals. The tests cover period averaging and the window's
 * edges, the connection test, ListMetrics paging and an unknown region.
 */
package com.draritra.oi.metric.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloudwatch.CloudWatchStandIn;
import com.sun.net.httpserver.HttpsServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import org.junit.After;
import org.junit.Test;

/**
 * Runs the connector against the CloudWatch stand-in in stubs/, which each test starts on its own
 * samples: region, namespace, metric, form-encoded dimensions, timestamp, value.
 */
public class AWSMetricConnectorTest {
    private static final long START = Instant.parse("2026-12-17T10:00:00Z").toEpochMilli();
    private static final long END = Instant.parse("2026-12-17T11:00:00Z").toEpochMilli();

    /**
     * Holds the server of the running test, which is stopped after each test. Every start binds
     * the same fixed port, so a server left running would make the next start fail.
     */
    private HttpsServer fStandIn;

    @After
    public void stopStandIn() {
        if (fStandIn != null)
            fStandIn.stop(0);
    }

    private void startStandIn(int pageSize, String... samples) throws Exception {
        Path csv = Files.createTempFile("samples", ".csv");
        Files.write(csv, Arrays.asList(samples));
        fStandIn = CloudWatchStandIn.start(csv, pageSize);
    }

    /** One line a datapoint, sorted: metric, timestamp, average and the identifier map by key. */
    private static List<String> fetch(String regions) {
        // Uses a 300-second period over the fixed one-hour window. Sorting the lines, and printing
        // the identifier through a TreeMap, makes the comparison independent of the fetch order
        // and of the map's own iteration order.
        return new AWSMetricConnector(regions, 300, "KEY", "SECRET", "123456789012").getRawMetrics(START, END).stream()
                .map(m -> m.getMetricType() + " " + Instant.ofEpochMilli(m.getTimestamp()) + " " + m.getValue() + " "
                        + new TreeMap<>(m.getCiIdentifier()))
                .sorted().toList();
    }

    @Test
    public void fetchAveragesEachMetricOfEachRegionByPeriod() throws Exception {
        startStandIn(500,
                "us-east-1,AWS/EC2,CPUUtilization,InstanceId=i-1,2026-12-17T10:01:00Z,10",
                "us-east-1,AWS/EC2,CPUUtilization,InstanceId=i-1,2026-12-17T10:04:59Z,20",
                "us-east-1,AWS/EC2,CPUUtilization,InstanceId=i-1,2026-12-17T10:05:00Z,40",
                "us-east-1,AWS/EC2,CPUUtilization,InstanceId=i-1,2026-12-17T11:00:00Z,99",
                "us-east-1,AWS/EC2,CPUUtilization,InstanceId=i-2,2026-12-17T10:02:00Z,7",
                "us-east-1,AWS/EBS,VolumeReadOps,VolumeId=v-1&InstanceId=i-1,2026-12-17T10:31:00Z,3",
                "eu-west-1,AWS/RDS,FreeableMemory,DBInstanceIdentifier=db-1&region=other,2026-12-17T09:59:59Z,5",
                "eu-west-1,AWS/RDS,FreeableMemory,DBInstanceIdentifier=db-1&region=other,2026-12-17T10:10:00Z,1.5",
                "eu-west-1,AWS/RDS,FreeableMemory,DBInstanceIdentifier=db-1&region=other,2026-12-17T10:14:00Z,2.5");

        // The two i-1 samples at 10:01 and 10:04:59 share the first 300-second bucket, giving
        // (10+20)/2 = 15.0 at 10:00. The 10:05 sample opens the next bucket. The 11:00 sample
        // equals END and is excluded, as is 09:59:59, which is before START. The FreeableMemory
        // samples at 10:10 and 10:14 both fall into bucket 600/300 = 840/300 = 2, giving 2.0 at
        // 10:10. The region=other dimension is expected to give way to the connector's own region
        // key.
        assertEquals(List.of(
                "CPUUtilization 2026-12-17T10:00:00Z 15.0 {InstanceId=i-1, accountId=123456789012, namespace=AWS/EC2, region=us-east-1}",
                "CPUUtilization 2026-12-17T10:00:00Z 7.0 {InstanceId=i-2, accountId=123456789012, namespace=AWS/EC2, region=us-east-1}",
                "CPUUtilization 2026-12-17T10:05:00Z 40.0 {InstanceId=i-1, accountId=123456789012, namespace=AWS/EC2, region=us-east-1}",
                "FreeableMemory 2026-12-17T10:10:00Z 2.0 {DBInstanceIdentifier=db-1, accountId=123456789012, namespace=AWS/RDS, region=eu-west-1}",
                "VolumeReadOps 2026-12-17T10:30:00Z 3.0 {InstanceId=i-1, VolumeId=v-1, accountId=123456789012, namespace=AWS/EBS, region=us-east-1}"),
                fetch("us-east-1, eu-west-1"));
    }

    @Test
    public void connectionTestIsTrueOnlyWhenANonBlankRegionListsMetrics() throws Exception {
        startStandIn(500, "eu-west-1,AWS/RDS,FreeableMemory,DBInstanceIdentifier=db-1,2026-12-17T10:10:00Z,1");

        // The blank entry is expected to be skipped, and us-east-1 has no samples, so the result
        // is false. Adding eu-west-1, which lists one metric, makes it true.
        assertFalse(new AWSMetricConnector(" ,us-east-1", 300, "KEY", "SECRET", "1").testRawMetrics(START, END));
        assertTrue(new AWSMetricConnector(" ,us-east-1,eu-west-1", 300, "KEY", "SECRET", "1").testRawMetrics(START, END));
    }

    @Test
    public void fetchFollowsListMetricsPages() throws Exception {
        startStandIn(1,
                "us-east-1,AWS/EC2,CPUUtilization,InstanceId=i-1,2026-12-17T10:00:00Z,1",
                "us-east-1,AWS/EC2,CPUUtilization,InstanceId=i-2,2026-12-17T10:00:00Z,2",
                "us-east-1,AWS/EC2,CPUUtilization,InstanceId=i-3,2026-12-17T10:00:00Z,3");

        // A page size of 1 spreads the three metrics over three ListMetrics pages. All three
        // datapoints arrive only if the connector follows NextToken to the end.
        assertEquals(3, fetch("us-east-1").size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownRegionEndsTheFetch() {
        // No server is started here. The test passes only if fetching with the unknown first
        // region throws IllegalArgumentException.
        fetch("nowhere-1,us-east-1");
    }
}
