/*
 * Pairs a slider and a numeric spinner over one integer range and keeps them in step, with the
 * slider holding the value that getValue and setValue use. Slider moves set the spinner value, and
 * each edit of the spinner's text document is parsed and pushed to the slider. One inner listener
 * handles both directions and holds a flag that stops a slider change it caused from being written
 * back to the spinner. Outside change listeners sit on the slider behind wrappers that report this
 * component as the event source.
 */
package com.telravia.vitex.client.desktop;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * This class is a {@link JComponent} that combines a {@link JSlider} and a {@link JSpinner}.
 * Changes in one component are propagated in real time to the other.
 */
public class JSliderSpinner extends JComponent
{
	private static final long serialVersionUID = 1L;
	
	private final JSlider slider;
	private final JSpinner spinner;
	/**
	 * Text document of the spinner's editor field; listening here lets the slider follow each
	 * keystroke before the spinner commits the text.
	 */
	private final Document document;
	
	/**
	 * One instance is added to both the slider and the document, so the modifyingSlider flag it
	 * holds is shared by both directions.
	 */
	private final Listener listener = new Listener();
	
	// Maps listeners passed to addChangeListener to the wrappers registered on the slider
	private final Map<ChangeListener, ChangeListener> wrappers = new HashMap<ChangeListener, ChangeListener>();
	
	public JSliderSpinner(int minimum, int value, int maximum)
	{
		// Rejects a value outside [minimum, maximum], e.g. (0, 12, 10), before any component is
		// built.
		if (value < minimum)
			throw new IllegalArgumentException("value ("+value+") must be greater than or equal to minimum ("+minimum+")");
		if (value > maximum)
			throw new IllegalArgumentException("value ("+value+") must be less than or equal to maximum ("+maximum+")");
		
		setLayout(new MigLayout());
		
		slider = new JSlider(minimum, maximum, value);
		
		spinner = new JSpinner(new SpinnerNumberModel(value, minimum, maximum, 1));
		((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().addFocusListener(new SelectAll());
		
		slider.setValue((Integer)spinner.getValue());
		
		// A SpinnerNumberModel gives the spinner a NumberEditor by default, so this cast holds for
		// the spinner built above.
		document = ((JSpinner.NumberEditor)spinner.getEditor()).getTextField().getDocument();
		
		slider.addChangeListener(listener);
		document.addDocumentListener(listener);
		
		add(slider, new CC().pushX().grow());
		add(spinner, new CC().wrap());
	}
	
	public void setTickSpacing(int majorTicks, int minorTicks)
	{
		slider.setMajorTickSpacing(majorTicks);
		slider.setMinorTickSpacing(minorTicks);
		
		// Ticks are painted only when both spacings are positive; (10, 0) stores the spacings but
		// leaves ticks hidden.
		slider.setPaintTicks(majorTicks>0 && minorTicks>0);
	}
	
	public boolean getValueIsAdjusting()
	{
		return slider.getValueIsAdjusting();
	}
	
	public void addChangeListener(final ChangeListener listener)
	{
		ChangeListener wrapper = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Every slider change, including one caused by typing in the spinner, reaches the
				// caller as a new event whose source is this component rather than the inner
				// slider.
				listener.stateChanged(new ChangeEvent(JSliderSpinner.this));
			}};
		wrappers.put(listener, wrapper);
		slider.addChangeListener(wrapper);
	}

	public void removeChangeListener(final ChangeListener listener)
	{
		ChangeListener wrapper = wrappers.remove(listener);
		// A listener that was never added through addChangeListener has no wrapper and is passed
		// to the slider as it is.
		slider.removeChangeListener(wrapper != null ? wrapper : listener);
	}
	
	public int getValue()
	{
		return slider.getValue();
	}
	
	public void setValue(int value)
	{
		slider.setValue(value);
	}
	
	private class Listener implements ChangeListener, DocumentListener
	{
		private boolean modifyingSlider;
		
		@Override
		public void stateChanged(ChangeEvent e)
		{
			// Skipped while updateSlider is setting the slider, so the spinner is not set again
			// from inside its own document notification.
			if (!modifyingSlider)
				spinner.setValue(((JSlider)e.getSource()).getValue());
		}
		
		@Override
		public void insertUpdate(DocumentEvent e) {
			updateSlider();
		}
		
		@Override
		public void removeUpdate(DocumentEvent e) {
			updateSlider();
		}
		
		@Override
		public void changedUpdate(DocumentEvent e) {
			updateSlider();
		}
		
		private void updateSlider()
		{
			try
			{
				modifyingSlider = true;
				
				String text = document.getText(0, document.getLength());
				// Blank text, such as after deleting every digit, leaves the slider unchanged; the
				// finally block still clears the flag.
				if (text.trim().isEmpty()) return;
				
				// JSlider.setValue clamps to the slider's range, so typing 150 with a maximum of
				// 100 moves the slider to 100.
				slider.setValue(Integer.parseInt(text));
			}
			catch (BadLocationException e)
			{
				throw new AssertionError(e);
			}
			catch (NumberFormatException e)
			{
				// Not a number; leave the slider unchanged.
			}
			finally
			{
				modifyingSlider = false;
			}
		}
	}
	
	/**
	 * On focus, selects all the text in the spinner's field, so typed digits replace the current
	 * number.
	 */
	private static class SelectAll implements FocusListener
	{
		@Override
		public void focusGained(FocusEvent e)
		{
			JTextComponent source = (JTextComponent)e.getSource();
			source.setText(source.getText());
			source.selectAll();
		}
		
		@Override
		public void focusLost(FocusEvent e) {
		}
	}
}
