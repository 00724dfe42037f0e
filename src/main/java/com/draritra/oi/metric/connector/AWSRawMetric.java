/*
 * Holds one metric sample: the source metric name, a float value, a timestamp, a map of
 * identifying key/value pairs and several descriptive string labels. The connector in this package
 * builds it with the short constructor and fills the map with the metric's dimension names plus
 * the namespace, accountId and region keys. The long constructor sets every field at once. Setters
 * let later stages fill in the type ID, resource, CI and other labels after creation. Apart from
 * the monitored object type, no field is validated or copied.
 */
package com.draritra.oi.metric.connector;

import java.util.Map;

public class AWSRawMetric {
    /*
     * metricTypeId : ID of metric definition
     * sourceMetricType : metric name from source system.
     * resource : managed resource corresponding to the metric 
     * node : CI corresponding to the metric
     * value : metric value
     * timestamp : metric timestamp
     * ciToMetricID : used to identify CI that mapped to metric
     * source : determine where the metric comes from  
     * sourceInstance : Specifies the instance of the source
     * monitoredObjectType : the corresponding MO type  
     */
    private String fSourceMetricType;
    private String fMonitoredObjectType;
    private String fSource;
    private String fSourceInstance;
    private String fResource;
    private String fNode;
    /**
     * Kept as a float, so a wider value passed in is narrowed by the caller before it arrives
     * here.
     */
    private float fValue;
    private long fTimestamp;
    /**
     * Stored as the same map instance the caller passed in, so later changes to that map show up
     * here.
     */
    private Map<String, String> fCiIdentifier;
    private String fCi;
    private String fMetricTypeId;
    
    public static final String NODE = "node";
    public static final String RESOURCE = "resource";

    /**
     * The only field this constructor normalizes is the monitored object type, which turns null
     * into an empty string. Every other argument is stored as given, nulls included.
     */
    public AWSRawMetric(String metricType, String metricTypeId, String resource, String node, String ci, float value, long timestamp, 
            Map<String, String> ciIdentifier, String source, String sourceInstance, String monitoredObjType) {
    	this.fCiIdentifier = ciIdentifier;
    	this.fMetricTypeId = metricTypeId;
        this.fSourceMetricType = metricType;
        this.fMonitoredObjectType = monitoredObjType==null? "":monitoredObjType;
        this.fSource = source;
        this.fSourceInstance = sourceInstance;
        this.fResource = resource;
        this.fNode = node;
        this.fCi = ci;
        this.fValue = value;
        this.fTimestamp = timestamp;
    }
    
    /**
     * Fields that this constructor does not take are set to empty strings rather than left null.
     * Their getters therefore return "" until a setter replaces them.
     */
    public AWSRawMetric(String metricType, String node, float value, long timestamp, 
            Map<String, String> ciIdentifier, String source) {
        this.fSourceMetricType = metricType;
        this.fSource = source;
        this.fNode = node;
        this.fValue = value;
        this.fTimestamp = timestamp;
        this.fCiIdentifier = ciIdentifier;
        this.fMetricTypeId = "";
        this.fMonitoredObjectType = "";
        this.fSourceInstance = "";
        this.fResource = "";
        this.fCi = "";
    }
    
    public String getMetricTypeId() {
    	return fMetricTypeId;
    }
    
    public String getMetricType() {
        return this.fSourceMetricType;
    }
    
    public String getResource() {
        return this.fResource;
    }

    public String getNode() {
        return this.fNode;
    }

    public float getValue() {
        return this.fValue;
    }
    
    public long getTimestamp() {
        return this.fTimestamp;
    }
    
    public Map<String, String> getCiIdentifier() {
        return this.fCiIdentifier;
    }
    
    public String getSource() {
    	return this.fSource;
    }
    
    public String getSourceInstance() {
        return this.fSourceInstance;
    }
    
    public String getCI() {
    	return this.fCi;
    }
    
    /**
     * Both constructors and the setter already turn null into "", so this check repeats that rule
     * on the read side.
     */
    public String getMonitoredObjectType() {
		return this.fMonitoredObjectType != null ? this.fMonitoredObjectType : "";
	}
    
    public void setMetricTypeId(String metricTypeId) {
    	this.fMetricTypeId = metricTypeId;
    }
    
    public void setMetricType(String name) {
        this.fSourceMetricType = name;
    }
    
    public void setResource(String resource) {
        this.fResource = resource;
    }
    
    public void setNode(String node) {
        this.fNode = node;
    }
    
    public void setValue(float metricValue) {
        this.fValue = metricValue;
    }
    
    public void setTimestamp(long timestamp) {
        this.fTimestamp = timestamp;
    }
    
    public void setCiIdentifier(Map<String, String> ciIdentifier) {
        this.fCiIdentifier = ciIdentifier;
    }
    
    /**
     * Writes the same field as setCiIdentifier, so whichever of the two runs last decides the map.
     */
    public void setCiToMetricID(Map<String, String> ciIdentifier) {
        this.fCiIdentifier = ciIdentifier;    	
    }
    
    public void setCI(String ci) {
    	this.fCi = ci;
    }
    
    public void setSource(String source) {
    	this.fSource = source;
    }
    
    public void setSourceInstance(String sourceInstance) {
    	this.fSourceInstance = sourceInstance;
    }
    
    public void setMonitoredObjectType(String monitoredObjType) {
	     // Null becomes "", matching the constructors, so this field never holds null.
	     this.fMonitoredObjectType = monitoredObjType != null ? monitoredObjType : "";
	}
    
    @Override
    public String toString() {
        // Builds a single bracketed line of name=value pairs and renders the identifier map
        // through its own toString.
        return "RawMetric [" + "fSource=" + fSource + ", fSourceInstance=" + fSourceInstance + ", fMetricType=" + this.fSourceMetricType + ", fResource=" + this.fResource  
                + ", fNode=" + this.fNode + ", fValue=" + this.fValue + ", fTimestamp=" + this.fTimestamp + ", fCiIdentifier=" 
                + this.fCiIdentifier.toString() + ", fCi=" + this.fCi + ", fMonitoredObjectType=" + this.fMonitoredObjectType + "]";
    }
}
