/*
 * Maps a firewall-rule protocol name to its IP protocol number.
 */
package com.draritra.cmp.connector.util;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

/**
 * Mapping of firewall rules protocol name to corresponding protocol number.
 *
 */
 public class ProtocolNumberLookup  implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Keys match exactly and case-sensitively, so "TCP" gives 6 but "tcp" gives null; the values
     * are Integers, but the raw type makes get return Object.
     */
    public static ImmutableMap LOOKUP = ImmutableMap.builder()
            .put("ICMP", 1)
            .put("IPv4", 4)
            .put("TCP", 6)
            .put("UDP", 17)
            .put("RDP", 27)
            .put("IPv6", 41)
            .put("MTP", 92)
            .put("L2TP", 115)
            .build();



}
