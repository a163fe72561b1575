/*
 * Groups a route table's id and network with its routes, associations, tags and propagating
 * gateways.
 */
package com.draritra.cmp.connector.dto;

import java.util.ArrayList;
import java.util.List;

public class RouteTable {

    private String routeTableId;
    private String networkId;
    /**
     * The four lists start empty, never null, and only tags has a setter; routes, associations and
     * propagating gateways are filled by adding to the list their getter returns, since each
     * getter hands back the stored list itself.
     */
    private List<Route> routes = new ArrayList<>();
    private List<RouteTableAssociation> associations = new ArrayList<>();
    private List<Tag> tags = new ArrayList<>();
    private List<PropagatingVgw> propagatingVgws = new ArrayList<>();

    public String getRouteTableId() {
        return routeTableId;
    }

    public void setRouteTableId(String routeTableId) {
        this.routeTableId = routeTableId;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public List<RouteTableAssociation> getAssociations() {
        return associations;
    }

    public List<Tag> getTags() {
        return tags;
    }

    /**
     * Replaces the tag list with the given one, so passing null makes getTags return null.
     */
    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public List<PropagatingVgw> getPropagatingVgws() {
        return propagatingVgws;
    }

}
