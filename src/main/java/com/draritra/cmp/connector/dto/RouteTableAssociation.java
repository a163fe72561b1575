/*
 * Links a route table to a subnet through an association id.
 */
package com.draritra.cmp.connector.dto;

public class RouteTableAssociation {

    private String routeTableAssociationId;
    private String routeTableId;
    private String subnetId;
    /**
     * Boxed Boolean, so main has three states: null means unset and differs from false, and
     * unboxing it without a check throws NullPointerException.
     */
    private Boolean main;

    public String getRouteTableAssociationId() {
        return routeTableAssociationId;
    }

    public void setRouteTableAssociationId(String routeTableAssociationId) {
        this.routeTableAssociationId = routeTableAssociationId;
    }

    public String getRouteTableId() {
        return routeTableId;
    }

    public void setRouteTableId(String routeTableId) {
        this.routeTableId = routeTableId;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public void setSubnetId(String subnetId) {
        this.subnetId = subnetId;
    }

    public Boolean getMain() {
        return main;
    }

    public void setMain(Boolean main) {
        this.main = main;
    }

}
