package com.cisco.cpm.spw;

/**
 * Profile placeholder that the tasks and AsynchTaskParameter hold; nothing reads it.
 */
public class SPWProfileObject {
}
