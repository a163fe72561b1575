/*
 * Health check settings for a load balancer: a target string plus the interval, the timeout and
 * the healthy and unhealthy thresholds. The numbers are nullable Integers with no unit or range
 * check here. A caller can therefore tell an omitted setting (null) from an explicit 0, and
 * nothing stops a timeout longer than the interval.
 */
package com.draritra.cmp.connector.dto;

public class LBServiceMonitor {

    private String target;
    private Integer interval;
    private Integer timeout;
    private Integer healthyThreshold;
    private Integer unhealthyThreshold;

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Integer getHealthyThreshold() {
        return healthyThreshold;
    }

    public void setHealthyThreshold(Integer healthyThreshold) {
        this.healthyThreshold = healthyThreshold;
    }

    public Integer getUnhealthyThreshold() {
        return unhealthyThreshold;
    }

    public void setUnhealthyThreshold(Integer unhealthyThreshold) {
        this.unhealthyThreshold = unhealthyThreshold;
    }
}
