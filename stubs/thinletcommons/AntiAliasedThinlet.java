package thinletcommons;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import thinlet.Thinlet;

// Replacement for Thinlet-commons' AntiAliasedThinlet: a Thinlet that paints anti-aliased.
public class AntiAliasedThinlet extends Thinlet {

    public void paint(Graphics g) {
	((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	super.paint(g);
    }
}
