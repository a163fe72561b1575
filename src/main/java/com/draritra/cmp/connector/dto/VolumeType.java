/*
 * Value holder whose four values are set by the constructor and then only read, with equals and
 * hashCode over those same values.
 */
package com.draritra.cmp.connector.dto;

import java.util.Objects;

/**
 * A block volume type. Equal when all four values are equal, as listings keep them in a set.
 */
public class VolumeType {

    private String id;
    private String name;
    private String region;
    private boolean isPublic;

    public VolumeType(String id, String name, String region, boolean isPublic) {
        this.id = id;
        this.name = name;
        this.region = region;
        this.isPublic = isPublic;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public boolean isPublic() {
        return isPublic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses, and a null argument fails this test, so equals(null)
        // returns false.
        if (!(o instanceof VolumeType)) {
            return false;
        }
        VolumeType other = (VolumeType) o;
        // Objects.equals treats two nulls as equal, so two types whose id, name and region are all
        // null and whose flags match are equal.
        return isPublic == other.isPublic && Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(region, other.region);
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, so equal types share a hash; for
        // example two new VolumeType("a", "b", null, true) objects give one entry in a HashSet.
        return Objects.hash(id, name, region, isPublic);
    }
}
