/*
 * Keeps the bars and their contents in two parallel lists and rebuilds the whole GridBagLayout on
 * every add and every click. Each bar gets its own row with no vertical weight. Only the open
 * bar's content is added, in the row under it, with weight 1, so it takes the leftover height.
 */
package at.grid.themis.application.api;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Swing accordion: a column of title bars, of which one at a time shows its panel below it and
 * takes the remaining height. A click on a bar opens that bar; the first bar added starts open.
 */
public class Accordion extends JPanel {

	private final List<JButton> bars = new ArrayList<>();
	private final List<Component> contents = new ArrayList<>();
	/**
	 * -1 until the first bar is added; after that, always the index of the open bar.
	 */
	private int openIndex = -1;

	public Accordion() {
		super(new GridBagLayout());
	}

	public void addBar(String title, Component content) {
		addBar(title, null, content);
	}

	public void addBar(String title, Icon icon, Component content) {
		JButton bar = new JButton(title, icon);
		bar.setHorizontalAlignment(SwingConstants.LEFT);
		bar.setFocusPainted(false);
		// The index is fixed when the bar is added; bars are never removed, so it stays valid for
		// the click handler.
		final int index = bars.size();
		bar.addActionListener(e -> openBar(index));
		bars.add(bar);
		contents.add(content);
		// Only the first bar opens by itself; later bars start closed.
		if (openIndex < 0) {
			openIndex = index;
		}
		layoutBars();
	}

	private void openBar(int index) {
		openIndex = index;
		layoutBars();
	}

	private void layoutBars() {
		// Clearing all children drops the content of the bar that was open before, so only one
		// content is ever added.
		removeAll();
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		int row = 0;
		for (int i = 0; i < bars.size(); i++) {
			c.gridy = row++;
			// The constraints object is reused, so the weight is reset to zero for every bar row.
			c.weighty = 0.0;
			add(bars.get(i), c);
			if (i == openIndex) {
				c.gridy = row++;
				c.weighty = 1.0;
				add(contents.get(i), c);
			}
		}
		// Children changed at runtime, so layout and painting are requested again.
		revalidate();
		repaint();
	}
}
