package com.facebook;

/**
 * Stand-in (see FacebookSdk).
 */
public class GraphResponse {
}
