package com.draritra.cmp.connector.dto;

public class LaunchConfiguration {
}
