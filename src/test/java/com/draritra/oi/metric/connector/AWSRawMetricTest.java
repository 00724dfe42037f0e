/*
 * Builds an AWSRawMetric with the connector's REGION key and SOURCE, replaces each field through
 * its setter, and checks the exact toString text. This pins both the setter effects and the
 * printed field order.
 */
package com.draritra.oi.metric.connector;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class AWSRawMetricTest {

    @Test
    public void callerChangesAndPrintsTheConnectorsSample() {
        Map<String, String> ciIdentifier = new HashMap<>();
        ciIdentifier.put(AWSMetricConnector.REGION, "us-east-1");
        AWSRawMetric metric = new AWSRawMetric("CPUUtilization", "", 15.0f, 1797501600000L, ciIdentifier,
                AWSMetricConnector.SOURCE);

        metric.setNode("web-1");
        metric.setResource("cpu");
        metric.setValue(42.5f);
        metric.setTimestamp(1797501900000L);
        metric.setCI("ci-7");
        metric.setSourceInstance("account-1");
        // A null monitored object type is expected to print as empty text after
        // fMonitoredObjectType=.
        metric.setMonitoredObjectType(null);
        ciIdentifier.put(AWSMetricConnector.NAMESPACE, "AWS/EC2");
        // The namespace is added after construction and then passed as a sorted copy, so the
        // printed identifier lists namespace before region.
        metric.setCiToMetricID(new TreeMap<>(ciIdentifier));

        assertEquals("RawMetric [fSource=AWS CloudWatch Metrics, fSourceInstance=account-1, fMetricType=CPUUtilization,"
                + " fResource=cpu, fNode=web-1, fValue=42.5, fTimestamp=1797501900000,"
                + " fCiIdentifier={namespace=AWS/EC2, region=us-east-1}, fCi=ci-7, fMonitoredObjectType=]", metric.toString());
    }
}
