/*
 * Mutable bean for a named job schedule: a type and a description, then four frequency fields
 * (hourly, daily, weekly, monthly), each paired with a matching count field. Every value, counts
 * included, is stored as a String. No parsing, range check or consistency check between a
 * frequency and its count happens here.
 */
package com.draritra.cmp.connector.dto;

public class JobSchedule {

    private String jobScheduleName;
    private String type;
    private String description;
    /**
     * The frequency fields hold whatever text the caller sets. Nothing here ties them to the type
     * field or requires that only one of them be filled.
     */
    private String hourly;
    private String daily;
    private String weekly;
    private String monthly;
    /**
     * Counts are strings rather than ints, so null means unset and a non-numeric value is accepted
     * as is; callers must parse them before use.
     */
    private String hourlyCount;
    private String dailyCount;
    private String weeklyCount;
    private String monthlyCount;

    public String getJobScheduleName() {
        return jobScheduleName;
    }

    public void setJobScheduleName(String jobScheduleName) {
        this.jobScheduleName = jobScheduleName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHourly() {
        return hourly;
    }

    public void setHourly(String hourly) {
        this.hourly = hourly;
    }

    public String getDaily() {
        return daily;
    }

    public void setDaily(String daily) {
        this.daily = daily;
    }

    public String getWeekly() {
        return weekly;
    }

    public void setWeekly(String weekly) {
        this.weekly = weekly;
    }

    public String getMonthly() {
        return monthly;
    }

    public void setMonthly(String monthly) {
        this.monthly = monthly;
    }

    public String getHourlyCount() {
        return hourlyCount;
    }

    public void setHourlyCount(String hourlyCount) {
        this.hourlyCount = hourlyCount;
    }

    public String getDailyCount() {
        return dailyCount;
    }

    public void setDailyCount(String dailyCount) {
        this.dailyCount = dailyCount;
    }

    public String getWeeklyCount() {
        return weeklyCount;
    }

    public void setWeeklyCount(String weeklyCount) {
        this.weeklyCount = weeklyCount;
    }

    public String getMonthlyCount() {
        return monthlyCount;
    }

    public void setMonthlyCount(String monthlyCount) {
        this.monthlyCount = monthlyCount;
    }
}
