package com.draritra.cmp.connector.dto;

/**
 * Result of a NetApp qtree creation. Callers use only the type, so it carries no data.
 */
public class Qtree {
}
