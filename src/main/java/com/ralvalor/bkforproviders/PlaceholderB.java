/*
 * Declares an empty final class with no fields or methods.
 */
package com.ralvalor.bkforproviders;

public final class PlaceholderB {
}
