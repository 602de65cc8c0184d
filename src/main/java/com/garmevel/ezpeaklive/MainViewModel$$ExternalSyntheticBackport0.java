/*
 * Declares an empty final class that has no fields or methods.
 */
package com.garmevel.ezpeaklive;

public final class MainViewModel$$ExternalSyntheticBackport0 {}
