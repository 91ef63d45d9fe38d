/*
 * Draws a framed box as two outlines one pixel apart, the first in one colour and the second in
 * another. The outlines are inset by half the width of a '0' and half the line height of the
 * Label.font. The colours come from the UIManager keys Box.firstColor and Box.secondColor, with
 * gray and white used when a key is absent. setRoundness switches between square and rounded
 * corners. The component is disabled when it is built.
 */
package com.zaltefen.fc.ix.addon.swing.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Simple 4Gl Style "Title Boxes"
 */
public class I4GLFrame extends JComponent {
	protected boolean roundness;  //should rectangle be look like rounded cornered.

	Color fstcolor = Color.gray;
    Color scndcolor = Color.white;

	public I4GLFrame(){
		setEnabled(false);
		configureUI();
	}

  	private void configureUI(){
		// Either key may be absent, and a null result overwrites the field initializer, so the
		// fallbacks below restore the defaults.
		fstcolor = (Color) UIManager.get("Box.firstColor");
		scndcolor = (Color) UIManager.get("Box.secondColor");

		if(fstcolor==null){
			 fstcolor = Color.gray;
		}
		if(scndcolor==null){
			scndcolor = Color.white;
		}
	}

	public void setRoundness(boolean newRoundness){
		roundness = newRoundness;
	}

	public void paint(Graphics g){
		// The insets use Label.font metrics, not the component's own font. For example, a '0'
		// width of 7 and a height of 15 give hor 3 and ver 7, so the first box starts at (3,7) and
		// is 6 px narrower and 14 px shorter than the component.
		FontMetrics f = getFontMetrics((Font) UIManager.get("Label.font") );
		int hor = f.charWidth('0')/2;
		int ver = f.getHeight()/2;
		Dimension bounds = this.getSize();
		Color temp = g.getColor();
		if(!roundness){
			g.setColor(fstcolor);
			g.drawRect(hor,ver,(int)bounds.getWidth()-2*hor,(int)bounds.getHeight()-2*ver);
			g.setColor(scndcolor);
			g.drawRect(hor+1,ver+1,(int)bounds.getWidth()-2*hor,(int)bounds.getHeight()-2*ver);
		}
		else {
			g.setColor(fstcolor);
			// The corner arc is 2*ver, about one line height of the Label.font. The saved colour
			// is restored afterwards so later painting is unaffected.
			g.drawRoundRect(hor,ver,(int)bounds.getWidth()-2*hor,(int)bounds.getHeight()-2*ver,2*ver,2*ver);
			g.setColor(scndcolor);
			g.drawRoundRect(hor+1,ver+1,(int)bounds.getWidth()-2*hor,(int)bounds.getHeight()-2*ver,2*ver,2*ver);
		}
		g.setColor(temp);
	}
}
