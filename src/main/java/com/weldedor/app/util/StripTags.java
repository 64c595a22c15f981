package com.weldedor.app.util;

/**
 * Kept by MessageListener; has no use yet.
 */
public class StripTags {
}
