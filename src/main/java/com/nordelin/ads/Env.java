package com.nordelin.ads;

/**
 * Which ad server endpoint Config uses, and how much AdManager logs.
 */
public enum Env {
    PRODUCTION,
    DEVELOPMENT,
    TEST
}
