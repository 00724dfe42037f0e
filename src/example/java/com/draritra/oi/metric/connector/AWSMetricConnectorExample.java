package com.draritra.oi.metric.connector;

import java.time.Instant;

/**
 * Example: runs the connection test, then fetches and prints every metric of the given regions
 * over a window. Arguments: the regions ("us-east-1,eu-west-1"), the period in seconds, and the
 * window's start and end as ISO-8601 instants. The keys and account are dummies.
 */
public class AWSMetricConnectorExample {
    public static void main(String[] args) {
        AWSMetricConnector connector = new AWSMetricConnector(args[0], Integer.parseInt(args[1]),
                "EXAMPLEACCESSKEY", "EXAMPLESECRETKEY", "123456789012");
        long startTime = Instant.parse(args[2]).toEpochMilli();
        long endTime = Instant.parse(args[3]).toEpochMilli();
        System.out.println("testRawMetrics: " + connector.testRawMetrics(startTime, endTime));
        for (AWSRawMetric metric : connector.getRawMetrics(startTime, endTime))
            System.out.println(metric);
    }
}
