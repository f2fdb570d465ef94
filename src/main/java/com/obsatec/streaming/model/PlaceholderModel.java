/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.obsatec.streaming.model;

public final class PlaceholderModel {
}
