/*
 * Plain mutable holder that callers fill field by field; the colours start null.
 */
package at.grid.themis.ontology;

import java.awt.Color;

/**
 * Display colours of an observation state: background, text colour and urgency level (0 none, 1 due, 2 overdue).
 */
public class DisplayAttributes {

    public Color color;
    public Color textColor;
    public int level = 0;
}
