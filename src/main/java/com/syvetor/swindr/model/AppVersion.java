/*
 * Holds the check_version answer: a version string, a message about it and the integer can_use.
 */
package com.syvetor.swindr.model;

public class AppVersion {
    public String new_version;
    public String version_message;
    public int can_use;
}
