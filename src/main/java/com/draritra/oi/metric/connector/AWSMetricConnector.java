package com.draritra.oi.metric.connector;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsResult;
import com.amazonaws.services.cloudwatch.model.ListMetricsRequest;
import com.amazonaws.services.cloudwatch.model.ListMetricsResult;
import com.amazonaws.services.cloudwatch.model.Metric;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Pulls CloudWatch metrics for every configured region and turns each "Average" datapoint into an
 * AWSRawMetric tagged with namespace, account and region.
 */
public class AWSMetricConnector {
	private int fPeriod;		// period for metric statistics aggregations
    private String[] fRegions;// AWS regions to fetch metrics from
    private String fAccountId;
    private String fAccessKey;
    private String fSecretKey;
    
    public static final String SOURCE = "AWS CloudWatch Metrics";
    public static final String NAMESPACE = "namespace";
    public static final String REGION = "region";
    public static final String ACCOUNT_ID = "accountId";
    
    public AWSMetricConnector(String regions, int period, String accessKey, String secretKey, String accountId){
        this.fPeriod = period;
        // The regions string must not be null. A value such as "us-east-1, eu-west-1" gives two
        // entries, and the space is trimmed at use.
        this.fRegions = regions.split(",");
        this.fAccountId = accountId;
        this.fAccessKey = accessKey;
        this.fSecretKey = secretKey;
    }
    
    public List<AWSRawMetric> getRawMetrics(long startTime, long endTime) {

        // filled from a parallel stream, so it must be thread-safe
        List<AWSRawMetric> rawMetricList = Collections.synchronizedList(new ArrayList<>());

        if(this.fRegions == null)
            return rawMetricList;

        // fetch metrics from AWS CloudWatch for each region
        for(String region : this.fRegions) {
            
            if(StringUtil.nil(region))
                continue;
            
            String trimmedRegion = region.trim();
            
            // Each region gets its own client. Regions.fromName throws IllegalArgumentException
            // for a name it does not know, which ends the whole fetch.
            AmazonCloudWatchClient client = getCloudWatchClient(trimmedRegion);
            List<Metric> metricList = getMetricList(client);
            
            if(metricList != null)
                metricList.parallelStream().forEach(metric -> {
                    if(metric != null)
                        for(Datapoint datapoint : getMetricStatistics(metric, startTime, endTime, client))
                            if(datapoint != null) {
                                AWSRawMetric rawMetric = toRawMetric(metric, datapoint, trimmedRegion);
                                if(rawMetric!=null)
                                    rawMetricList.add(rawMetric);
                            }
                });
        }
        return rawMetricList;
    }
    
    /**
     * Returns true as soon as any non-blank region lists at least one metric. Only the first page
     * of metrics is read.
     */
    public boolean testRawMetrics(long startTime, long endTime) {

        if(this.fRegions == null)
            return false;

        // fetch metrics from AWS CloudWatch for each region
        for(String region : this.fRegions) {
            
            if(StringUtil.nil(region))
                continue;
            
            AmazonCloudWatchClient client = getCloudWatchClient(region.trim());
            List<Metric> metricList = getMetricListForTestRawMetrics(client);
            
            if(!metricList.isEmpty())
            	return true;
        }
        return false;
    }

    /**
     * Get an Amazon CloudWatch Client using the passed in values and the SDK
     * 
     * @param region
     *            region for target AWS
     * @return AmazonCloudWatchClient
     */
    protected AmazonCloudWatchClient getCloudWatchClient(String region) {
        // Credentials are the fixed keys given to the constructor; a new client is built on every
        // call.
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(fAccessKey, fSecretKey);
        AmazonCloudWatchClient client = new AmazonCloudWatchClient(new StaticCredentialsProvider(awsCreds));
        client.configureRegion(Regions.fromName(region));
        return client;
    }
    
    /**
     * Gather all of the metrics available to the source for this region. Will
     * read in the NextToken if provided and gather next set of metrics if the
     * AWS source provided one
     * 
     * @param client
     *            CloudWatch CLient from SDK
     * @return List<Metric>
     */
    private List<Metric> getMetricList(AmazonCloudWatchClient client) {

        // The first call uses the no-argument listMetrics. The request object only carries the
        // token for later pages, and paging stops once the token is null or blank.
        List<Metric> metrics = new ArrayList<>();

        ListMetricsRequest request = new ListMetricsRequest();
        ListMetricsResult response = client.listMetrics();
        metrics.addAll(response.getMetrics());

        // Check to see if there is a next token, if so make a new call with it
        // and get
        // the additional metrics
        while (!StringUtil.isWhiteSpace(response.getNextToken())) {
            request.setNextToken(response.getNextToken());
            response = client.listMetrics(request);
            metrics.addAll(response.getMetrics());
        }
        return metrics;
    }

    /**
     * One page is enough to show that the keys and region work.
     */
    protected List<Metric> getMetricListForTestRawMetrics(AmazonCloudWatchClient client) {
    	ListMetricsResult listMetrics = client.listMetrics();
        return listMetrics == null ? null : listMetrics.getMetrics();
    }
    
    /**
     * Gather all statistics for the metric pass in for the given time period.
     * Statistics will be captured according to the fPeriod value
     * 
     * @param metric
     *            metric to gather statistics about
     * @param startTime
     * @param endTime
     * @param client
     *            CloudWatch Client from SDK
     * @return List<Datapoint> List of datapoints
     */
    private List<Datapoint> getMetricStatistics(Metric metric, long startTime, long endTime,
            AmazonCloudWatchClient client) {

        // startTime and endTime are epoch milliseconds.
        Date startDate = new Date(startTime);
        Date endDate = new Date(endTime);
        
        List<String> statistics = new ArrayList<>();
        // Only Average is requested, and toRawMetric reads only getAverage, so the two must change
        // together.
        statistics.add("Average");

        GetMetricStatisticsRequest getMetricStatisticsRequest = new GetMetricStatisticsRequest();
        getMetricStatisticsRequest.setMetricName(metric.getMetricName());
        getMetricStatisticsRequest.setNamespace(metric.getNamespace());
        getMetricStatisticsRequest.setDimensions(metric.getDimensions());
        getMetricStatisticsRequest.setStartTime(startDate);
        getMetricStatisticsRequest.setEndTime(endDate);
        // CloudWatch takes the period in seconds. For example, 300 over a one-hour window gives up
        // to 12 datapoints per metric.
        getMetricStatisticsRequest.setPeriod(this.fPeriod);
        getMetricStatisticsRequest.setStatistics(statistics);

        GetMetricStatisticsResult result = client.getMetricStatistics(getMetricStatisticsRequest);
        return result == null ? null : result.getDatapoints();
    }
    
    /**
     * Takes the metric and datapoints and converts that into a raw
     * AWSRawMetric.
     * 
     * @param metric
     *            Cloudwatch metric
     * @param datapoint
     *            Cloudwatch datapoint for the metric
     * @return AWSRawMetric raw metric
     */
    private AWSRawMetric toRawMetric(Metric metric, Datapoint datapoint, String region) {
        HashMap<String, String> ciIdentifier = new HashMap<>();
        for(Dimension dimension : metric.getDimensions())
            if(dimension != null)
                ciIdentifier.put(dimension.getName(), dimension.getValue());
        // The fixed keys are put after the dimensions, so they replace any dimension with the same
        // name.
        ciIdentifier.put(NAMESPACE, metric.getNamespace());
        ciIdentifier.put(ACCOUNT_ID, this.fAccountId);
        ciIdentifier.put(REGION, region);
        
        // A datapoint without an average or a timestamp yields null, and the caller drops it. The
        // value is narrowed from Double to float, and the node is left empty.
        return (datapoint.getAverage()!=null && datapoint.getTimestamp()!=null) ? new AWSRawMetric(metric.getMetricName(), "",
            datapoint.getAverage().floatValue(), datapoint.getTimestamp().getTime(), ciIdentifier, SOURCE) : null;
        
    }
}
