/*
 * Stand-in for the MPAndroidChart library, which no package registry serves. It is not the
 * library: it keeps what the app sets and draws each data set as a plain line.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
