package com.nordanix.plugins.aads;

/**
 * Rules that hold back nothing: for development builds, or when the rules are killed.
 */
public class DisabledSuppressionRules implements ISuppressionRules {
}
