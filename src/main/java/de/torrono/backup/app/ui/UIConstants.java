/*
 * Shared layout constants for JavaFX panes and boxes, so equal paddings and gaps across the UI
 * come from one place. Each Insets name spells out its values in constructor order: top, right,
 * bottom and left. The class cannot be instantiated, and the constants are meant to be referenced
 * directly. Insets objects are immutable, so one instance can be set on many nodes at once.
 */
package de.torrono.backup.app.ui;

import javafx.geometry.Insets;

public class UIConstants {
    
    private UIConstants() {
    }
    
    /*
     * Insets
     */
    public static final Insets PADDING_5_0_10_0 = new Insets(5, 0, 10, 0);
    public static final Insets PADDING_2_5_2_5 = new Insets(2, 5, 2, 5);
    public static final Insets PADDING_20_0_0_0 = new Insets(20, 0, 0, 0);
    public static final Insets PADDING_0_0_0_5 = new Insets(0, 0, 0, 5);
    public static final Insets PADDING_0_10_0_10 = new Insets(0, 10, 0, 10);
    public static final Insets PADDING_0_0_10_0 = new Insets(0, 0, 10, 0);
    public static final Insets PADDING_10_0_10_0 = new Insets(10, 0, 10, 0);
    public static final Insets PADDING_9_10_8_10 = new Insets(9, 10, 8, 10);
    public static final Insets PADDING_10_0_10_20 = new Insets(10, 0, 10, 20);
    public static final Insets PADDING_10_10_10_0 = new Insets(10, 10, 10, 0);
    public static final Insets PADDING_0_10_10_10 = new Insets(0, 10, 10, 10);
    public static final Insets PADDING_10_0_0_0 = new Insets(10, 0, 0, 0);
    public static final Insets PADDING_10_0_0_10 = new Insets(10, 0, 0, 10);
    public static final Insets PADDING_0_5_0_5 = new Insets(0, 5, 0, 5);
    public static final Insets PADDING_0_0_5_0 = new Insets(0, 0, 5, 0);
    /**
     * The single-argument constructor applies 10 to all four sides.
     */
    public static final Insets PADDING_10 = new Insets(10);
    public static final Insets PADDING_5_0_0_0 = new Insets(5, 0, 0, 0);
    public static final Insets PADDING_5_5_5_10 = new Insets(5, 5, 5, 10);
    public static final Insets PADDING_5_0_5_0 = new Insets(5, 0, 5, 0);
    public static final Insets PADDING_0_200_100_10 = new Insets(0, 200, 10, 10);
    public static final Insets PADDING_10_0_10_10 = new Insets(10, 0, 10, 10);
    public static final Insets PADDING_10_10_0_10 = new Insets(10, 10, 0, 10);
    public static final Insets PADDING_0_0_0_10 = new Insets(0, 0, 0, 10);
    public static final Insets PADDING_10_100_0_100 = new Insets(10, 100, 0, 100);
    public static final Insets PADDING_0_10_0_0 = new Insets(0, 10, 0, 0);
    public static final Insets PADDING_0_200_10_10 = new Insets(0, 200, 10, 10);
    
    /*
     * Spacing
     */
    public static final double SPACING_40 = 40;
    /**
     * Double values intended as the spacing argument of HBox and VBox.
     */
    public static final double SPACING_20 = 20;
    public static final double SPACING_10 = 10;
    public static final double SPACING_5 = 5;
    /**
     * A negative spacing makes neighbouring children overlap by 2 px.
     */
    public static final double SPACING_NEGATIVE_2 = -2;
}
