package com.taldavel.mobile.mobileforms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.DatePickerDialogFragment;
import com.taldavel.mobile.common.DrawingCaptureView;
import com.taldavel.mobile.common.TimePickerDialogFragment;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Renders one storyboard form page described in XML. Values go to the storyboard context and to
 * per-employee remembered values. Each field's guid is set as the tag of its view or container,
 * and later lookups use findViewWithTag, so guids must be unique within the page.
 */
public class StoryboardPageSimpleFragment extends Fragment implements
	HostedActivityHooks,
	DatePickerDialogFragment.DatePickerListener,
	TimePickerDialogFragment.TimePickerListener
{
	
	/**
	 * Storyboard context bundle taken from the host intent. Committed values, button values and
	 * markers are written into it by key.
	 */
	private Bundle mStoryboardContext;

	private String mPageGuid;
	
	/**
	 * Signature strokes keyed by valueGuid. This map is filled in onSaveInstanceState and read by
	 * addSignature when the view is rebuilt.
	 */
	private HashMap<String, Path> mSignaturePaths = new HashMap<String, Path>();

	/**
	 * Adds a button to the layout.
	 * @param buttonElement The button element.
	 * @param buttonContainer The container to add the button to, or null if the button goes in a new container.
	 */
	private ViewGroup addButton(XmlElement buttonElement, ViewGroup buttonContainer)
	{
		// Pull the XML element apart
		int languageIndex = AppSettings.getEmployeeLanguage(this.getContext());
		String guid = buttonElement.getAttribute("guid");
		XmlElement captionsXml = buttonElement.getChild("texts");
		String caption = StoryboardContext.findLocalizedString(captionsXml, languageIndex);
		
		// Get the inflater service
		LayoutInflater mInflater = this.getActivity().getLayoutInflater();

		// See if we have a parent container view for the button
		if (buttonContainer == null)
		{
			// Inflate the button container
			buttonContainer = (LinearLayout)mInflater.inflate(R.layout.form_item_button_bar, null);
		}
		
		// Set up the button
		Button button = (Button)mInflater.inflate(R.layout.form_item_button, buttonContainer, false);
		button.setText(caption);
		button.setTag(guid);
		buttonContainer.addView(button);
		
		// Handle the button actions
		String clickAction = null;
		XmlElement actionsElement = buttonElement.getChild("actions");
		if (actionsElement != null)
		{
			// A click handler is attached only when some action is "next" or "close", in any case.
			// A button whose actions contain neither gets no handler. On click, onButtonClick
			// looks the actions up again from the page XML.
			for (XmlElement actionElement : actionsElement.getChildren())
			{
				clickAction = actionElement.getAttribute("type");
				if (clickAction != null && (
					clickAction.toLowerCase().equals("next") ||
					clickAction.toLowerCase().equals("close")))
				{
					// Create a button click handler
					final String clickGuid = guid;
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onButtonClick(v, clickGuid);
						}
					});
					
					break;
				}
			}
		}
		
		return buttonContainer;
		
	}
	
	/**
	 * Adds a check box to the layout.
	 * @param checkBoxElement The check box element.
	 */
	private ViewGroup addCheckBox(XmlElement checkBoxElement)
	{
		// Pull the XML element apart
		int languageIndex = AppSettings.getEmployeeLanguage(this.getContext());
		String guid = checkBoxElement.getAttribute("guid");
		XmlElement captionsXml = checkBoxElement.getChild("texts");
		String caption = StoryboardContext.findLocalizedString(captionsXml, languageIndex);
		String value = checkBoxElement.getAttribute("value");
		String valueGuid = checkBoxElement.getAttribute("valueGuid");
		
		// Get the inflater service
		LayoutInflater mInflater = this.getActivity().getLayoutInflater();
		
		// Override the value if we're using a value GUID
		if (valueGuid != null)
		{
			// Get a MRU value
			String key = String.format("%s:ClockMRU:Form:%s", AppSettings.getEmployeeGuid(this.getContext()), valueGuid);
			com.taldavel.mobile.datamodel.SavedState state = new com.taldavel.mobile.datamodel.SavedState();
			String mruValue = state.getValue(this.getContext(), key);
			if (mruValue != null && mruValue.length() > 0)
			{
				value = mruValue;
			}
		}
		
		// Inflate the check box prompt container
		LinearLayout promptContainer = (LinearLayout)mInflater.inflate(R.layout.form_item_checkbox, null);
		
		// Set up the check box
		CheckBox checkBox = (CheckBox)promptContainer.findViewById(R.id.CheckBoxValue);
		checkBox.setTag(guid);
		TextView checkBoxPrompt = (TextView)promptContainer.findViewById(R.id.TextViewLabel);
		checkBoxPrompt.setText(caption);
		if (value != null && value.length() > 0)
		{
			// Only "1" checks the box; any other non-empty value unchecks it. An empty or absent
			// value leaves the state from the layout.
			if (value.equals("1"))
			{
				checkBox.setChecked(true);
			}
			else
			{
				checkBox.setChecked(false);
			}
		}
		
		return promptContainer;
	}

	/**
	 * Adds a date time piker field to the layout.
	 * @param pickerElement The XML element for this picker.
	 * @param isDatePicker True if this is a date picker, otherwise it is a time picker.
	 */
	private ViewGroup addDateTimePicker(XmlElement pickerElement, boolean isDatePicker)
	{
		// Get attributes
		String value = pickerElement.getAttribute("value");
		
		// Pull the XML element apart
		int languageIndex = AppSettings.getEmployeeLanguage(this.getContext());
		String guid = pickerElement.getAttribute("guid");
		XmlElement captionsXml = pickerElement.getChild("texts");
		String caption = StoryboardContext.findLocalizedString(captionsXml, languageIndex);
		String required = pickerElement.getAttribute("required");
		
		// Get the inflater service
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		
		// Check for required
		String captionDecorated = caption;
		if (required != null && required.toLowerCase().equals("true"))
		{
			// "required" is matched case-insensitively against "true". Required fields get a
			// leading "*" on their caption.
			captionDecorated = "*" + caption;
		}
		
		// Inflate the date time prompt container
		LinearLayout promptContainer = (LinearLayout)inflater.inflate(R.layout.form_item_date_time_picker, null);
		
		// Set up the prompt
		TextView captionLabel = (TextView)promptContainer.findViewById(R.id.TextViewLabel);
		captionLabel.setText(captionDecorated);
		
		// Set up the date picker value display
		final TextView dateTimeLabel = (TextView)promptContainer.findViewById(R.id.TextViewDateTimeLabel);
		final String clickGuid = guid;
		dateTimeLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDateTimePickerTap(clickGuid, isDatePicker);
			}
		});
		
		// Set up the clear button
		final ImageButton clearButton = (ImageButton)promptContainer.findViewById(R.id.ImageButtonClear);
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				// Clearing resets both text and tag, so performCommit commits nothing for this
				// field and the earlier remembered value stays.
				dateTimeLabel.setText(null);
				dateTimeLabel.setTag(null);
				clearButton.setVisibility(View.GONE);
			}
		});
		
		// Update the tag
		promptContainer.setTag(guid);
		
		// If we have a predefined value, then set it
		if (value != null && value.length() > 0)
		{
			setValueForDateTimePicker(isDatePicker, value, dateTimeLabel);
		}
		
		// Override the value if we're using a value GUID
		String valueGuid = pickerElement.getAttribute("valueGuid");
		// A non-empty remembered value replaces the predefined one, so the last committed entry
		// wins over the XML "value".
		if (valueGuid != null)
		{
			// Get a MRU value
			String key = String.format("%s:ClockMRU:Form:%s", AppSettings.getEmployeeGuid(this.getContext()), valueGuid);
			com.taldavel.mobile.datamodel.SavedState state = new com.taldavel.mobile.datamodel.SavedState();
			String mruValue = state.getValue(this.getContext(), key);
			if (mruValue != null && mruValue.length() > 0)
			{
				setValueForDateTimePicker(isDatePicker, mruValue, dateTimeLabel);
			}
		}
		
		// Show the clear button if needed
		if (dateTimeLabel.getText() != null && dateTimeLabel.getText().length() > 0)
		{
			clearButton.setVisibility(View.VISIBLE);
		}
		
		return promptContainer;
	}
	
	/**
	 * Adds a drop-down to the layout.
	 * @param comboBoxElement The combo box element.
	 */
	private ViewGroup addDropDown(XmlElement comboBoxElement)
	{
		// Get attributes
		String value = comboBoxElement.getAttribute("value");
		
		// Pull the XML element apart
		int languageIndex = AppSettings.getEmployeeLanguage(this.getContext());
		String guid = comboBoxElement.getAttribute("guid");
		XmlElement captionsXml = comboBoxElement.getChild("texts");
		String caption = StoryboardContext.findLocalizedString(captionsXml, languageIndex);
		String required = comboBoxElement.getAttribute("required");
		String hasDefault = comboBoxElement.getAttribute("hasDefault");
		
		// Get the inflater service
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		
		// Check for required
		String captionDecorated = caption;
		if (required != null && required.toLowerCase().equals("true"))
		{
			captionDecorated = "*" + caption;
		}
		
		// Inflate the combo box prompt container
		LinearLayout promptContainer = (LinearLayout)inflater.inflate(R.layout.form_item_combobox, null);
		
		// Set up the prompt
		TextView captionLabel = (TextView)promptContainer.findViewById(R.id.TextViewLabel);
		captionLabel.setText(captionDecorated);
		
		// Get the list of drop down items
		final List<Hashtable<String, String>> items = getItems(this.getContext(), guid, StoryboardContext.getPageElementForGuid(mStoryboardContext, mPageGuid));
		
		// Set up the drop down label display
		final TextView dropDownLabel = (TextView)promptContainer.findViewById(R.id.TextViewSpinnerLabel);
		dropDownLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDropDownTap(items, guid, promptContainer);
			}
		});
		
		// Set up the clear button
		final ImageButton clearButton = (ImageButton)promptContainer.findViewById(R.id.ImageButtonClear);
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dropDownLabel.setText(null);
				dropDownLabel.setTag(null);
				clearButton.setVisibility(View.GONE);
			}
		});
		
		// Update the tag
		promptContainer.setTag(guid);
		
		// If we have a predefined value, then set it
		if (value != null && value.length() > 0)
		{
			setValueForDropDown(items, value, dropDownLabel);
		}

		// If we have a default value, then set it
		if ((hasDefault == null || Boolean.parseBoolean(hasDefault) == true) && dropDownLabel.getTag() == null && items.size() > 0)
		{
			setValueForDropDown(items, items.get(0).get("value"), dropDownLabel);
		}
		
		// Override the value if we're using a value GUID
		String valueGuid = comboBoxElement.getAttribute("valueGuid");
		if (valueGuid != null)
		{
			// Get a MRU value
			String key = String.format("%s:ClockMRU:Form:%s", AppSettings.getEmployeeGuid(this.getContext()), valueGuid);
			com.taldavel.mobile.datamodel.SavedState state = new com.taldavel.mobile.datamodel.SavedState();
			String mruValue = state.getValue(this.getContext(), key);
			if (mruValue != null && mruValue.length() > 0)
			{
				setValueForDropDown(items, mruValue, dropDownLabel);
			}
		}
		
		// Show the clear button if needed
		if (dropDownLabel.getText() != null && dropDownLabel.getText().length() > 0)
		{
			clearButton.setVisibility(View.VISIBLE);
		}
		
		return promptContainer;
	}

	/**
	 * Adds an entity picker field to the layout.
	 * @param pickerElement The XML element for this picker.
	 * @param entityType The type of the entity (1 employee, 2 jobsite, 3 cost code, 4 equipment).
	 */
	private ViewGroup addEntityPicker(XmlElement pickerElement, int entityType)
	{
		// Get attributes
		String value = pickerElement.getAttribute("value");
		
		// Pull the XML element apart
		int languageIndex = AppSettings.getEmployeeLanguage(this.getContext());
		String guid = pickerElement.getAttribute("guid");
		XmlElement captionsXml = pickerElement.getChild("texts");
		String caption = StoryboardContext.findLocalizedString(captionsXml, languageIndex);
		String required = pickerElement.getAttribute("required");
		
		// Get the inflater service
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		
		// Check for required
		String captionDecorated = caption;
		if (required != null && required.toLowerCase().equals("true"))
		{
			captionDecorated = "*" + caption;
		}
		
		// Inflate the entity picker container
		LinearLayout promptContainer = (LinearLayout)inflater.inflate(R.layout.form_item_entity_picker, null);
		
		// Set up the prompt
		TextView captionLabel = (TextView)promptContainer.findViewById(R.id.TextViewLabel);
		captionLabel.setText(captionDecorated);
		
		// Set up the entity picker value display
		final TextView entityLabel = (TextView)promptContainer.findViewById(R.id.TextViewEntityLabel);
		final String clickGuid = guid;
		final int clickEntityType = entityType;
		entityLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onEntityPickerTap(clickGuid, clickEntityType);
			}
		});
		
		// Set up the clear button
		final ImageButton clearButton = (ImageButton)promptContainer.findViewById(R.id.ImageButtonClear);
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				entityLabel.setText(null);
				entityLabel.setTag(null);
				clearButton.setVisibility(View.GONE);
			}
		});
		
		// Update the tag
		promptContainer.setTag(guid);
		
		// If we have a predefined value, then set it
		if (value != null && value.length() > 0)
		{
			setValueForEntityPicker(entityType, value, entityLabel);
		}

		// Override the value if we're using a value GUID
		String valueGuid = pickerElement.getAttribute("valueGuid");
		if (valueGuid != null)
		{
			// Get a MRU value
			String key = String.format("%s:ClockMRU:Form:%s", AppSettings.getEmployeeGuid(this.getContext()), valueGuid);
			com.taldavel.mobile.datamodel.SavedState state = new com.taldavel.mobile.datamodel.SavedState();
			String mruValue = state.getValue(this.getContext(), key);
			if (mruValue != null && mruValue.length() > 0)
			{
				setValueForEntityPicker(entityType, mruValue, entityLabel);
			}
		}
		
		// Show the clear button if needed
		if (entityLabel.getText() != null && entityLabel.getText().length() > 0)
		{
			clearButton.setVisibility(View.VISIBLE);
		}
		
		return promptContainer;
	}
	
	/**
	 * Adds a human readable label to the layout.
	 * @param labelElement The label element.
	 */
	private ViewGroup addLabel(XmlElement labelElement)
	{
		// Pull the XML element apart
		int languageIndex = AppSettings.getEmployeeLanguage(this.getContext());
		String guid = labelElement.getAttribute("guid");
		XmlElement captionsXml = labelElement.getChild("texts");
		String caption = StoryboardContext.findLocalizedString(captionsXml, languageIndex);

		// Get the inflater service
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		
		// Inflate the label container
		LinearLayout promptContainer = (LinearLayout)inflater.inflate(R.layout.form_item_label, null);
		
		// Set up the label
		TextView labelTextView = (TextView)promptContainer.findViewById(R.id.TextViewValue);
		labelTextView.setText(caption);
		labelTextView.setTag(guid);
		
		return promptContainer;
	}

	/**
	 * Adds a navigation button to the layout.
	 * @param buttonElement The button element.
	 * @param buttonContainer The container to add the button to.
	 */
	private void addNavigation(XmlElement buttonElement, ViewGroup buttonContainer)
	{
		// Pull the XML element apart
		int languageIndex = AppSettings.getEmployeeLanguage(this.getContext());
		String guid = buttonElement.getAttribute("guid");
		XmlElement captionsXml = buttonElement.getChild("texts");
		String caption = StoryboardContext.findLocalizedString(captionsXml, languageIndex);
		
		// Get the inflater service
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		
		// Set up the button
		buttonContainer.setVisibility(View.VISIBLE);
		Button button = (Button)inflater.inflate(R.layout.form_item_navigation_button, buttonContainer, false);
		button.setText(caption);
		button.setTag(guid);

		// Add the button to the front of the container
		buttonContainer.addView(button, 0);
		
		// Handle the button actions
		String clickAction = null;
		XmlElement actionsElement = buttonElement.getChild("actions");
		if (actionsElement != null)
		{
			for (XmlElement actionElement : actionsElement.getChildren())
			{
				clickAction = actionElement.getAttribute("type");
				if (clickAction != null && (
					clickAction.toLowerCase().equals("next") ||
					clickAction.toLowerCase().equals("close")))
				{
					// Create a button click handler
					final String clickGuid = guid;
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onButtonClick(v, clickGuid);
						}
					});
					
					break;
				}
			}
		}
		
	}

	/**
	 * Adds a paragraph text box to the layout.
	 * @param textElement The text box element.
	 */
	private ViewGroup addParagraphText(XmlElement textElement)
	{
		// Pull the XML element apart
		int languageIndex = AppSettings.getEmployeeLanguage(this.getContext());
		String guid = textElement.getAttribute("guid");
		XmlElement captionsXml = textElement.getChild("texts");
		String caption = StoryboardContext.findLocalizedString(captionsXml, languageIndex);
		String value = textElement.getAttribute("value");
		String valueGuid = textElement.getAttribute("valueGuid");
		String required = textElement.getAttribute("required");
		
		// Get the inflater service
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		
		// Override the value if we're using a value GUID
		if (valueGuid != null && !guid.equalsIgnoreCase("055A25D3-5F1B-408E-8937-3DA192AA49F0"))
		{
			// Get a MRU value
			String key = String.format("%s:ClockMRU:Form:%s", AppSettings.getEmployeeGuid(this.getContext()), valueGuid);
			// One fixed field guid is never prefilled from the remembered value. For all other
			// fields, a non-empty remembered value replaces "value".
			com.taldavel.mobile.datamodel.SavedState state = new com.taldavel.mobile.datamodel.SavedState();
			String mruValue = state.getValue(this.getContext(), key);
			if (mruValue != null && mruValue.length() > 0)
			{
				value = mruValue;
			}
		}
		
		// Check for required
		String captionDecorated = caption;
		if (required != null && required.toLowerCase().equals("true"))
		{
			captionDecorated = "*" + caption;
		}
		
		// Inflate the text prompt container
		LinearLayout promptContainer = (LinearLayout)inflater.inflate(R.layout.form_item_paragraphtext, null);
		
		// Set up the prompt
		TextView textPrompt = (TextView)promptContainer.findViewById(R.id.TextViewLabel);
		textPrompt.setText(captionDecorated);
		EditText textEditor = (EditText)promptContainer.findViewById(R.id.EditTextValue);
		textEditor.setText(value);
		textEditor.setTag(guid);
		// Paragraph text is capped at 4000 characters; simple text boxes are capped at 256.
		textEditor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4000) });
		
		return promptContainer;
	}
	
	/**
	 * Adds a drawing area to the layout.
	 * @param drawingAreaElement The drawing are element.
	 */
	private ViewGroup addSignature(XmlElement drawingAreaElement)
	{
		// Pull the XML element apart
		int languageIndex = AppSettings.getEmployeeLanguage(this.getContext());
		String guid = drawingAreaElement.getAttribute("guid");
		XmlElement captionsXml = drawingAreaElement.getChild("texts");
		String caption = StoryboardContext.findLocalizedString(captionsXml, languageIndex);
		String required = drawingAreaElement.getAttribute("required");
		
		// Get the inflater service
		LayoutInflater mInflater = this.getActivity().getLayoutInflater();
		
		// Override the value if we're using a value GUID
		String valueGuid = drawingAreaElement.getAttribute("valueGuid");

		// Check for required
		String captionDecorated = caption;
		if (required != null && required.toLowerCase().equals("true"))
		{
			captionDecorated = "*" + caption;
		}
		
		// Inflate the signature prompt container
		LinearLayout promptContainer = (LinearLayout)mInflater.inflate(R.layout.form_item_signature, null);
		
		// Set up the signature
		TextView signaturePrompt = (TextView)promptContainer.findViewById(R.id.TextViewLabel);
		signaturePrompt.setText(captionDecorated);
		final DrawingCaptureView drawingCaptureView = (DrawingCaptureView)promptContainer.findViewById(R.id.DrawingCaptureView);
		final ImageButton clearButton = (ImageButton)promptContainer.findViewById(R.id.ImageButtonClear);

		// Retore the signature paths
		if (mSignaturePaths != null && mSignaturePaths.containsKey(valueGuid))
		{
			// Restores strokes that onSaveInstanceState kept for this valueGuid, so a recreated
			// view shows the signature drawn before.
			drawingCaptureView.setPath(mSignaturePaths.get(valueGuid));
		}
		
		// Set up properties
		drawingCaptureView.setTag(guid);
		drawingCaptureView.setStrokeColor(Color.BLACK);
		
		// Set up a view-specific touch handler
		drawingCaptureView.setOnTouchListener(new View.OnTouchListener()
		{
			// Blocking parent interception keeps an enclosing scroll container from taking the
			// gesture while drawing, and it is released on finger up. Returning false leaves the
			// event to the view's own touch handling, so strokes are still drawn.
			@SuppressLint("ClickableViewAccessibility")
		    public boolean onTouch(View v, MotionEvent event)
			{
		        // Request layout does not allow parent intercept touch
				v.getParent().requestDisallowInterceptTouchEvent(true);

		        // Lift finger up
		        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
		        {
		            // Allow parent intercept touch
		        	v.getParent().requestDisallowInterceptTouchEvent(false);
		        }
		        
		        // Continue with processing 
		        return false;
		    }
		});

		// Set up events
		drawingCaptureView.setDrawingCaptureViewEventListener(new DrawingCaptureView.DrawingCaptureViewEventListener()
		{
			@Override
			public void onDrawingCaptureViewSigned()
			{
				clearButton.setVisibility(View.VISIBLE);
			}
		});
		
		// Set up a click handler
		clearButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
				// INVISIBLE rather than GONE keeps the button's space, so the signature row does
				// not shift when it is cleared.
				clearButton.setVisibility(View.INVISIBLE);
		    	drawingCaptureView.clear();
		    }
		});

		if (valueGuid != null)
		{
			// Get a MRU value
			String key = String.format("%s:ClockMRU:Form:%s", AppSettings.getEmployeeGuid(this.getContext()), valueGuid);
			com.taldavel.mobile.datamodel.SavedState state = new com.taldavel.mobile.datamodel.SavedState();
			String mruValue = state.getValue(this.getContext(), key); // path

			if (mruValue != null && mruValue.length() > 0)
			{
				byte[] image = readFormImage(mruValue, false);
				drawingCaptureView.setPlaceholderImage(image);
			}
		}
		
		// Show the clear button if needed
		if (drawingCaptureView.isSigned())
		{
			clearButton.setVisibility(View.VISIBLE);
		}
		else
		{
			clearButton.setVisibility(View.INVISIBLE);
		}
		
		return promptContainer;
		
	}

	/**
	 * Adds a simple text box to the layout.
	 * @param textElement The text box element.
	 */
	private ViewGroup addSimpleText(XmlElement textElement)
	{
		// Pull the XML element apart
		int languageIndex = AppSettings.getEmployeeLanguage(this.getContext());
		String guid = textElement.getAttribute("guid");
		XmlElement captionsXml = textElement.getChild("texts");
		String caption = StoryboardContext.findLocalizedString(captionsXml, languageIndex);
		String value = textElement.getAttribute("value");
		String valueGuid = textElement.getAttribute("valueGuid");
		String required = textElement.getAttribute("required");
		
		// Get the inflater service
		LayoutInflater mInflater = this.getActivity().getLayoutInflater();
		
		// Override the value if we're using a value GUID
		if (valueGuid != null)
		{
			// Get a MRU value
			String key = String.format("%s:ClockMRU:Form:%s", AppSettings.getEmployeeGuid(this.getContext()), valueGuid);
			com.taldavel.mobile.datamodel.SavedState state = new com.taldavel.mobile.datamodel.SavedState();
			String mruValue = state.getValue(this.getContext(), key);
			if (mruValue != null && mruValue.length() > 0)
			{
				value = mruValue;
			}
		}
		
		// Check for required
		String captionDecorated = caption;
		if (required != null && required.toLowerCase().equals("true"))
		{
			captionDecorated = "*" + caption;
		}
		
		// Inflate the simple text prompt container
		LinearLayout promptContainer = (LinearLayout)mInflater.inflate(R.layout.form_item_textbox, null);
		
		// Set up the prompt
		TextView textPrompt = (TextView)promptContainer.findViewById(R.id.TextViewLabel);
		textPrompt.setText(captionDecorated);
		EditText textEditor = (EditText)promptContainer.findViewById(R.id.EditTextValue);
		textEditor.setText(value);
		textEditor.setTag(guid);
		textEditor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(256) });
		
		// Check for a decimal input
		String input = textElement.getAttribute("input");
		if (input != null && input.equals("decimal"))
		{
			// This only changes the keyboard. performValidation separately requires
			// Double.parseDouble to accept any non-empty text.
			textEditor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		
		return promptContainer;
		
	}
	

	/**
	 * Commits a value to the storyboard context.
	 * @param key The key for the new value.
	 * @param value The new value.
	 */
	private void commitValue(String key, String value)
	{
		// Get the storyboard context
		mStoryboardContext.putString(key, value);
		
		// Log the commit notice
		String valueLog = value;
		if (valueLog != null && valueLog.length() > 8)
		{
			valueLog = String.format("%s...", value.substring(0, 8));
		}
		// Only the first 8 characters of the key and value are logged. The key must be at least 8
		// characters long or substring throws.
		LogFile.i("SBPS:Commit:" + key.substring(0, 8) + "=" + valueLog);

		// Keep track of the most recently used value
		String keyMru = String.format("%s:ClockMRU:Form:%s", AppSettings.getEmployeeGuid(this.getContext()), key);
		com.taldavel.mobile.datamodel.SavedState state = new com.taldavel.mobile.datamodel.SavedState();
		state.setValue(this.getContext(), keyMru, value, true);
	}
	
	/**
	 * Formats a local date as a string.
	 * @param date The date.
	 * @return The local date as a string.
	 */
	private static String formatDateLocal(Date date)
	{
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		return df.format(date);
	}

	/**
	 * Formats a date as a string.
	 * @param date The date.
	 * @return The date as a string.
	 */
	private static String formatDateStandard(Date date)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(date);
	}
	
	/**
	 * Formats a local time as a string.
	 * @param date The date.
	 * @return The local time as a string.
	 */
	private static String formatTimeLocal(Date date)
	{
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
		return df.format(date);
	}
	
	/**
	 * Formats a time as a string.
	 * @param date
	 * @return The time as a string.
	 */
	private static String formatTimeStandard(Date date)
	{
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		return df.format(date);
	}
	/**
	 * Gets the items parsed from XML for a drop-down field.
	 * @param context The context.
	 * @param fieldGuid The field GUID to find a field for.
	 * @param pageElement The page element.
	 * @return The items parsed from the XML.
	 */
	private static List<Hashtable<String, String>> getItems(Context context, String fieldGuid, XmlElement pageElement)
	{
		// Walk the fields
		XmlElement field = null;
		XmlElement fieldsElement = pageElement.getChild("fields");
		for (XmlElement fieldsChild : fieldsElement.getChildren())
		{
			// Guids are compared exactly, case-sensitively, and the first match wins. A guid not
			// found on the page is logged, and the method returns null.
			if (fieldsChild.getAttribute("guid").equals(fieldGuid))
			{
				field = fieldsChild;
				break;
			}
		}
		if (field == null)
		{
			LogFile.e("SBPS:getItems:FieldNotFound:" + fieldGuid);
			return null;
		}

		// Convert the items
		List<Hashtable<String, String>> results = new ArrayList<Hashtable<String, String>>();
		XmlElement fieldItemsElement = field.getChild("items");
		for (XmlElement fieldItemChild : fieldItemsElement.getChildren())
		{
			// Pull the item apart
			String displayValue;
			String underlyingValue;
			// Multi-language texts
			if (fieldItemChild.getChild ("texts") != null) {
				XmlElement itemXML = fieldItemChild.getChild("texts");
				displayValue = StoryboardContext.findLocalizedString (itemXML, AppSettings.getEmployeeLanguage(context));
			} else {
				// Plain element value
				displayValue = fieldItemChild.getValue();
			}
			// Without a "value" attribute, the stored value is the display text.
			underlyingValue = fieldItemChild.getAttribute("value");
			if (underlyingValue == null)
			{
				underlyingValue = displayValue;
			}
			
			// Store the results
			Hashtable<String, String> info = new Hashtable<String, String>();
			info.put("name", displayValue);
			info.put("value", underlyingValue);
			results.add(info);
		}
		
		return results;
	}

	/**
	 * Handles the activity result for a storyboard page.
	 * @param resultCode The result code.
	 * @param data The data.
	 */
	private void onActivityResultStoryboard(int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}

		// Get the context
		Bundle context;
		Bundle extras = data.getExtras();
		context = extras.getBundle("storyboardContext");

		// A result without a context bundle or without "fieldGuid" is treated as the end of the
		// storyboard: the data is handed to the host activity and it finishes.
		if (context == null || !context.containsKey("fieldGuid"))
		{
			// The only thing that would happen here is finish code, so
			//  we should just exit
			if (resultCode == Activity.RESULT_OK)
			{
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
			
			return;
		}

		// Pull the values from the context
		String fieldGuid, entityGuid, entityDescription;
		fieldGuid = context.getString("fieldGuid");
		entityGuid = null;
		entityDescription = null;
		// When several entity pairs are present, the last check wins: equipment over activity,
		// activity over employee, employee over jobsite. Each pair counts only when both its guid
		// and its name are present.
		if (context.getString("jobsiteGuid") != null && context.getString("jobsiteName") != null)
		{
			entityGuid = context.getString("jobsiteGuid");
			entityDescription = context.getString("jobsiteName");
		}
		if (context.getString("employeeGuid") != null && context.getString("employeeName") != null)
		{
			entityGuid = context.getString("employeeGuid");
			entityDescription = context.getString("employeeName");
		}
		if (context.getString("activityGuid") != null && context.getString("activityName") != null)
		{
			entityGuid = context.getString("activityGuid");
			entityDescription = context.getString("activityName");
		}
		if (context.getString("equipmentGuid") != null && context.getString("equipmentName") != null)
		{
			entityGuid = context.getString("equipmentGuid");
			entityDescription = context.getString("equipmentName");
		}
		
		// If we didn't get a valid entity (cancel?), then do nothing
		if (entityGuid == null)
		{
			return;
		}
		
		// Find the label for the field
		LinearLayout promptContainer = (LinearLayout)getView().findViewWithTag(fieldGuid);
		TextView entityLabel = (TextView)promptContainer.findViewById(R.id.TextViewEntityLabel);
		entityLabel.setText(entityDescription);
		entityLabel.setTag(entityGuid);
		ImageButton clearButton = (ImageButton)promptContainer.findViewById(R.id.ImageButtonClear);
		clearButton.setVisibility(View.VISIBLE);

	}
	
	/**
	 * Handles a button click event.
	 * @param clickedView The view that sent the event.
	 * @param guid The guid for the form button.
	 */
	private void onButtonClick(View clickedView, String guid)
	{
		// Log the click
		LogFile.i("SBPS:Click:" + guid);
		
		// Find the field
		XmlElement field = null;
		XmlElement fieldsElement = StoryboardContext.getPageElementForGuid(mStoryboardContext, mPageGuid).getChild("fields");
		for (XmlElement fieldsChild : fieldsElement.getChildren())
		{
			if (fieldsChild.getAttribute("guid").equals(guid))
			{
				field = fieldsChild;
				break;
			}
		}
		if (field == null)
		{
			LogFile.e("SBPS:Click:FieldNotFoundFor:" + guid);
			return;
		}
		
		// Store the value into the field if this button is a keyed off action
		if (field.getAttribute("valueGuid") != null)
		{
			// A button with a valueGuid writes its fixed "value" attribute straight into the
			// storyboard context before its actions run, so those actions already see it. Unlike
			// commitValue, this leaves no remembered value.
			String value = field.getAttribute("value");
			String key = field.getAttribute("valueGuid");

			// Insert the new value into the storyboard context
			mStoryboardContext.putString(key, value);
			
			// Log the value
			LogFile.i("SBPS:InsertSC:" + key.substring(0, 8) + "=" + value);
			
		}
		
		// Handle the actions
		XmlElement actionsElement = field.getChild("actions");
		if (actionsElement != null)
		{
			for (XmlElement actionElement : actionsElement.getChildren())
			{
				String actionType = actionElement.getAttribute("type");
				// Actions run in document order. "next" or "close" navigates and ends the loop, so
				// any actions after it are ignored. A "commit" that fails validation also ends the
				// loop, which keeps a following "next" from leaving the page. A commit that passes
				// continues with the next action.
				if (actionType.equals("next") || actionType.equals("close"))
				{
					// Show the next page or close
					StoryboardContext.showNextPageOrClose(mStoryboardContext, this.getContext(), this, mPageGuid, actionType);
					
					break;
				}	
				else if (actionType.equals("commit"))
				{
					// Validate and commit the form values
					if (performValidation() == true)
					{
						performCommit();
					}
					else
					{
						break;
					}
				}
			}
		}

	}

	/**
	 * Handles a tap event on the date time picker value label.
	 * @param guid The guid for the form control.
	 * @param isDatePicker True if this is a date picker.
	 */
	private void onDateTimePickerTap(String guid, boolean isDatePicker)
	{
		// Get the current date time
		final LinearLayout promptContainer = (LinearLayout)getView().findViewWithTag(guid);
		TextView dateTimeLabel = (TextView)promptContainer.findViewById(R.id.TextViewDateTimeLabel);
		if (isDatePicker)
		{
			// Start a date dialog
			Date dialogDate = parseDateLocal(dateTimeLabel.getText().toString());
			// The calendar starts at now and moves to the displayed value only when the label
			// parses, so an empty or unreadable label opens the dialog on the current date or
			// time.
			Calendar c = Calendar.getInstance();
			if (dialogDate != null)
			{
				c.setTime(dialogDate);
			}
			DatePickerDialogFragment df = DatePickerDialogFragment.newInstance(this,
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			// The field guid is used as the dialog tag. It comes back as the tag argument of
			// onDateSet or onTimeSet, which uses it to find the prompt container.
			df.show(getFragmentManager(), guid);
		}
		else
		{
			// Start a time dialog
			Date dialogTime = parseTimeLocal(dateTimeLabel.getText().toString());
			Calendar c = Calendar.getInstance();
			if (dialogTime != null)
			{
				c.setTime(dialogTime);
			}
			TimePickerDialogFragment tf = TimePickerDialogFragment.newInstance(this,
					c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE));
			tf.show(getFragmentManager(), guid);
		}
	}

	/**
	 * Sets the value of a date time picker field.
	 * @param guid The guid for the form control.
	 * @param isDatePicker True if this is a date picker.
	 * @param formattedValue The formatted value to set.
	 */
	private void onDateTimeSet(String guid, boolean isDatePicker, String formattedValue)
	{
		// Find the label for the field
		LinearLayout promptContainer = (LinearLayout)getView().findViewWithTag(guid);
		TextView dateTimeLabel = (TextView)promptContainer.findViewById(R.id.TextViewDateTimeLabel);
		dateTimeLabel.setText(formattedValue);
		ImageButton clearButton = (ImageButton)promptContainer.findViewById(R.id.ImageButtonClear);
		clearButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles a tap event on the drop-down label.
	 * @param items The items to show for the drop down.
	 * @param fieldGuid The field GUID the tap was for.
	 * @param dropDownTextView The view associated with the drop down control.
	 */
	private void onDropDownTap(List<Hashtable<String, String>> items, final String fieldGuid, View dropDownTextView)
	{
		MenuBuilder menu = new MenuBuilder(this.getContext());
		MenuPopupHelper popup = new MenuPopupHelper(this.getContext(), menu, dropDownTextView);
		int index = 0;
		for (Hashtable<String, String> item : items)
		{
			// The menu item id is the item's index in the list. The selection callback uses that
			// id to index a fresh getItems result built from the same page XML, so both lists must
			// keep the same order.
			menu.add(0, index, index, item.get("name"));
			index++;
		}
		menu.setCallback(new MenuBuilder.Callback()
		{
			@Override
			public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item)
			{
				// Find the label for the field
				LinearLayout promptContainer = (LinearLayout)getView().findViewWithTag(fieldGuid);
				TextView dropDownLabel = (TextView)promptContainer.findViewById(R.id.TextViewSpinnerLabel);
				
				// Set the display label and tag for the selected item
				List<Hashtable<String, String>> items = getItems(getContext(),
						fieldGuid,
						StoryboardContext.getPageElementForGuid(mStoryboardContext, mPageGuid));
				dropDownLabel.setText(items.get(item.getItemId()).get("name"));
				dropDownLabel.setTag(items.get(item.getItemId()).get("value"));
				ImageButton clearButton = (ImageButton)promptContainer.findViewById(R.id.ImageButtonClear);
				clearButton.setVisibility(View.VISIBLE);
				
				return true;
			}

			@Override
			public void onMenuModeChange(MenuBuilder menuBuilder)
			{
			}
		});
		popup.show();
	}

	/**
	 * Handles a tap event on the entity picker label.
	 * @param fieldGuid The field GUID the tap was for.
	 * @param entityType The type of entity to display.
	 */
	private void onEntityPickerTap(String fieldGuid, int entityType)
	{
		// Populate the next page
		Bundle nextPageBundle = new Bundle();
		nextPageBundle.putString("fieldGuid", fieldGuid);
		// Codes 1 to 4 select the employee, jobsite, cost code or equipment page; any other value
		// adds no page. The new bundle carries only fieldGuid, which comes back in the result and
		// locates the field again.
		switch (entityType)
		{
		case 1:
			StoryboardContext.addPage(nextPageBundle, Constants.GUID_STORYBOARD_PAGE_EMPLOYEE);
			break;
		case 2:
			StoryboardContext.addPage(nextPageBundle, Constants.GUID_STORYBOARD_PAGE_JOBSITE);
			break;
		case 3:
			StoryboardContext.addPage(nextPageBundle, Constants.GUID_STORYBOARD_PAGE_COST_CODE);
			break;
		case 4:
			StoryboardContext.addPage(nextPageBundle, Constants.GUID_STORYBOARD_PAGE_EQUIPMENT);
			break;
		}
		StoryboardContext.showNextPageOrClose(nextPageBundle, this.getContext(), this, null, "next");
	}

	/**
	 * Parses a local date from a string.
	 * @return The date that was parsed, or null on failure.
	 */
	private static Date parseDateLocal(String value)
	{
		if (value == null || value.length() == 0)
		{
			return null;
		}
		try
		{
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			return df.parse(value);
		}
		catch (Exception ex)
		{
			LogFile.e(ex);
		}
		return null;
	}
	
	/**
	 * Parses a standard date from a string.
	 * @return The date that was parsed, or null on failure.
	 */
	private static Date parseDateStandard(String value)
	{
		if (value == null || value.length() == 0)
		{
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try
		{
			return df.parse(value);
		}
		catch (Exception ex)
		{
			LogFile.e(ex);
		}
		return null;
	}
	
	/**
	 * Parses a local time from a string.
	 * @return The time that was parsed, or null on failure.
	 */
	private static Date parseTimeLocal(String value)
	{
		if (value == null || value.length() == 0)
		{
			return null;
		}
		try
		{
			DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
			return df.parse(value);
		}
		catch (Exception ex)
		{
			LogFile.e(ex);
		}
		return null;
	}
	
	/**
	 * Parses a standard time from a string.
	 * @return The time that was parsed, or null on failure.
	 */
	private static Date parseTimeStandard(String value)
	{
		if (value == null || value.length() == 0)
		{
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		try
		{
			return df.parse(value);
		}
		catch (Exception ex)
		{
			LogFile.e(ex);
		}
		return null;
	}
	
	/**
	 * Commits the page.
	 */
	private void performCommit()
	{
		// Log the action
		LogFile.i("SBPS:Commit");

		// Get the page
		XmlElement pageElement = StoryboardContext.getPageElementForGuid(mStoryboardContext, mPageGuid);
		
		// Figure out values from the sub elements
		XmlElement fieldElements = pageElement.getChild("fields");
		for (XmlElement fieldElement : fieldElements.getChildren())
		{
			// Reset the variables
			String fieldType = fieldElement.getAttribute("type");
			String fieldGuid = fieldElement.getAttribute("guid");
			String valueGuid = fieldElement.getAttribute("valueGuid");

			// Check for valueGuid
			if (valueGuid == null || valueGuid.length() == 0)
			{
				// Fields without a valueGuid have nowhere to store a value, which includes labels
				// and most buttons.
				LogFile.i("SBPS:NoValueGuidForField:" + fieldGuid);
				continue;
			}
			
			// Store the value
			if (fieldType.equals("textbox"))
			{
				// Text fields carry the guid on the EditText itself. Pickers and drop-downs carry
				// it on their container instead.
				EditText editText = (EditText)(getView().findViewWithTag(fieldGuid));
				String value = editText.getText().toString();
				// Empty text is not committed, so the earlier remembered value and any storyboard
				// value under this key stay as they were.
				if (value != null && value.length() > 0)
				{
					commitValue(valueGuid, value);
				}
			}
			if (fieldType.equals("paragraphtext"))
			{
				EditText editText = (EditText)(getView().findViewWithTag(fieldGuid));
				String value = editText.getText().toString();
				if (value != null && value.length() > 0)
				{
					commitValue(valueGuid, value);
				}
			}
			if (fieldType.equals("checkbox"))
			{
				CheckBox checkBox = (CheckBox)(getView().findViewWithTag(fieldGuid));
				// Check boxes always commit: "1" when checked and "0" otherwise, matching what
				// addCheckBox reads back.
				commitValue(valueGuid, (checkBox.isChecked() ? "1" : "0"));
			}
			if (fieldType.equals("combobox"))
			{
				LinearLayout dropDownContainer = (LinearLayout)getView().findViewWithTag(fieldGuid);
				TextView dropDownLabel = (TextView)dropDownContainer.findViewById(R.id.TextViewSpinnerLabel);
				// The committed value is the label's tag, which holds the item value, not the
				// displayed name.
				String value = (String)dropDownLabel.getTag();
				if (value != null && value.length() > 0)
				{
					commitValue(valueGuid, value);
				}
			}
			if (fieldType.equals("signature"))
			{
				DrawingCaptureView drawingCaptureView = (DrawingCaptureView)getView().findViewWithTag(fieldGuid);
				if (drawingCaptureView.isSigned())
				{
					// Create a bitmap
					Bitmap bitmap = Bitmap.createBitmap(
							drawingCaptureView.getWidth(),
							drawingCaptureView.getHeight(),
						    Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(bitmap);
					// Starts from a fully transparent bitmap before the view draws itself onto it.
					c.drawARGB(0, 0, 0, 0);

					// Fill the canvas
					drawingCaptureView.draw(c);
					
					// Save the bitmap to storage
					byte[] contents = ImageUtil.encodeBitmapForInternalStorage(bitmap);

					// Get a temp path
					File interimImagePathFile = new File(Misc.getExternalTempFolder(getContext()), valueGuid);
					String interimImagePath = interimImagePathFile.getAbsolutePath();

					// Stage the image
					String value = null;
					try (FileOutputStream out = new FileOutputStream(interimImagePath, false))
					{
						out.write(contents);
						out.close();
						value = "file://" + interimImagePath;
					}
					catch (Exception ex)
					{
						LogFile.e(ex);
					}
					
					// Store the value
					if (value != null && value.length() > 0)
					{
						commitValue(valueGuid, value);
					}

				}
				else
				{
					// An unsigned signature deletes the remembered image, so the next showing of
					// this field gets no placeholder.
					String key = String.format("%s:ClockMRU:Form:%s", AppSettings.getEmployeeGuid(this.getContext()), valueGuid);
					com.taldavel.mobile.datamodel.SavedState state = new com.taldavel.mobile.datamodel.SavedState();
					state.removeValue(this.getContext(), key);
					
				}
			}
			if (fieldType.equals("locationpicker") ||
				fieldType.equals("employeepicker") ||
				fieldType.equals("costcodepicker") ||
				fieldType.equals("equipmentpicker"))
			{
				LinearLayout entityPickerContainer = (LinearLayout)getView().findViewWithTag(fieldGuid);
				TextView entityPickerLabel = (TextView)entityPickerContainer.findViewById(R.id.TextViewEntityLabel);
				String value = (String)entityPickerLabel.getTag();
				if (value != null && value.length() > 0)
				{
					commitValue(valueGuid, value);
				}
			}
			if (fieldType.equals("datepicker"))
			{
				LinearLayout dateTimePickerContainer = (LinearLayout)getView().findViewWithTag(fieldGuid);
				TextView dateTimePickerLabel = (TextView)dateTimePickerContainer.findViewById(R.id.TextViewDateTimeLabel);
				String value = dateTimePickerLabel.getText().toString();
				if (value != null && value.length() > 0)
				{
					// Labels hold the locale's short date. The committed value is converted to
					// yyyy-MM-dd, the form that setValueForDateTimePicker parses back when
					// prefilling.
					commitValue(valueGuid, formatDateStandard(parseDateLocal(value)));
				}
			}
			if (fieldType.equals("timepicker"))
			{
				LinearLayout dateTimePickerContainer = (LinearLayout)getView().findViewWithTag(fieldGuid);
				TextView dateTimePickerLabel = (TextView)dateTimePickerContainer.findViewById(R.id.TextViewDateTimeLabel);
				String value = dateTimePickerLabel.getText().toString();
				if (value != null && value.length() > 0)
				{
					// Times are committed as HH:mm:ss. For example, a label "2:30 PM" under a US
					// locale commits "14:30:00".
					commitValue(valueGuid, formatTimeStandard(parseTimeLocal(value)));
				}
			}
		}
	}

	/**
	 * Sets up the layout.
	 * @param layout The layout of the fragment.
	 */
	private void performLayout(View layout)
	{
		// Get the page to display
		XmlElement pageElement = StoryboardContext.getPageElementForGuid(mStoryboardContext, mPageGuid);
		
		// Update the title
		XmlElement titlesXml = pageElement.getChild("titles");
		String title = StoryboardContext.findLocalizedString(titlesXml, AppSettings.getEmployeeLanguage(this.getContext()));
		this.getActivity().setTitle(title);
		
		// Spin through the fields
		XmlElement fieldsElement = pageElement.getChild("fields");
		List<XmlElement> fields = fieldsElement.getChildren();
		// Sorts fields by their numeric "order" attribute so rows appear in that order. A field
		// with no "order" sorts after any field that has one. The values are compared as integers:
		// orders "3" and "10" give 3 - 10 = -7, so "3" comes first, where a string comparison
		// would put "10" first. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException, so "order" must be a decimal integer.
		Collections.sort(fields, new Comparator<XmlElement>()
		{
			@Override
			public int compare(XmlElement item1, XmlElement item2)
			{
				String order1 = item1.getAttribute("order");
				String order2 = item2.getAttribute("order");
				
				// Handle missing
				if (order1 == null || order2 == null)
				{
					if (order1 == null)
					{
						return 1;
					}
					else
					{
						return -1;
					}
				}
				return Integer.valueOf(order1).intValue() - Integer.valueOf(order2).intValue();
			}
		});
		// Remembers the type of the last row placed so that consecutive "button" fields share one
		// horizontal row. Navigation and cloudmessage fields never update it, so buttons separated
		// only by such fields still join the same row.
		String previousType = null;
		ViewGroup viewRow = null;
		for (XmlElement fieldElement : fields)
		{
			// Parse the field based on the type
			String fieldType = fieldElement.getAttribute("type");
			if (fieldType.equals("button"))
			{
				// If the current row is a button row, use it
				if (previousType != null && previousType.equals("button"))
				{
					addButton(fieldElement, viewRow);
					continue;
				}
				
				// Start a new row
				viewRow = addButton(fieldElement, null);
				((LinearLayout) layout.findViewById(R.id.LinearLayoutFormContent)).addView(viewRow);
				previousType = fieldType;
			}
			if (fieldType.equals("label"))
			{
				viewRow = addLabel(fieldElement);
				((LinearLayout) layout.findViewById(R.id.LinearLayoutFormContent)).addView(viewRow);
				previousType = fieldType;
			}
			if (fieldType.equals("textbox"))
			{
				viewRow = addSimpleText(fieldElement);
				((LinearLayout) layout.findViewById(R.id.LinearLayoutFormContent)).addView(viewRow);
				previousType = fieldType;
			}
			if (fieldType.equals("paragraphtext"))
			{
				viewRow = addParagraphText(fieldElement);
				((LinearLayout) layout.findViewById(R.id.LinearLayoutFormContent)).addView(viewRow);
				previousType = fieldType;
			}
			if (fieldType.equals("checkbox"))
			{
				viewRow = addCheckBox(fieldElement);
				((LinearLayout) layout.findViewById(R.id.LinearLayoutFormContent)).addView(viewRow);
				previousType = fieldType;
			}
			if (fieldType.equals("combobox"))
			{
				viewRow = addDropDown(fieldElement);
				((LinearLayout) layout.findViewById(R.id.LinearLayoutFormContent)).addView(viewRow);
				previousType = fieldType;
			}
			if (fieldType.equals("cloudmessage"))
			{
			}
			if (fieldType.equals("signature"))
			{
				viewRow = addSignature(fieldElement);
				((LinearLayout) layout.findViewById(R.id.LinearLayoutFormContent)).addView(viewRow);
				previousType = fieldType;
			}
			if (fieldType.equals("locationpicker"))
			{
				viewRow = addEntityPicker(fieldElement, 2);
				((LinearLayout) layout.findViewById(R.id.LinearLayoutFormContent)).addView(viewRow);
				previousType = fieldType;
			}
			if (fieldType.equals("employeepicker"))
			{
				viewRow = addEntityPicker(fieldElement, 1);
				((LinearLayout) layout.findViewById(R.id.LinearLayoutFormContent)).addView(viewRow);
				previousType = fieldType;
			}
			if (fieldType.equals("costcodepicker"))
			{
				viewRow = addEntityPicker(fieldElement, 3);
				((LinearLayout) layout.findViewById(R.id.LinearLayoutFormContent)).addView(viewRow);
				previousType = fieldType;
			}
			if (fieldType.equals("datepicker"))
			{
				viewRow = addDateTimePicker(fieldElement, true);
				((LinearLayout) layout.findViewById(R.id.LinearLayoutFormContent)).addView(viewRow);
				previousType = fieldType;
			}
			if (fieldType.equals("timepicker"))
			{
				viewRow = addDateTimePicker(fieldElement, false);
				((LinearLayout) layout.findViewById(R.id.LinearLayoutFormContent)).addView(viewRow);
				previousType = fieldType;
			}
			if (fieldType.equals("navigation"))
			{
				// Navigation buttons go to their own container, not the form content.
				// addNavigation inserts each one at index 0, so they appear in the reverse of the
				// sorted field order.
				addNavigation(fieldElement, (LinearLayout) layout.findViewById(R.id.LinearLayoutNavigationItems));
			}
			if (fieldType.equals("equipmentpicker"))
			{
				viewRow = addEntityPicker(fieldElement, 4);
				((LinearLayout) layout.findViewById(R.id.LinearLayoutFormContent)).addView(viewRow);
				previousType = fieldType;
			}
		}
		
		// Put a version token in the storyboard
		String formVersionGuid = pageElement.getAttribute("formVersionGuid");
		if (formVersionGuid != null)
		{
			// Records the page's formVersionGuid as a key with value "true" each time the layout
			// is built.
			mStoryboardContext.putString(formVersionGuid, "true");
		}

	}
	
	/**
	 * Performs validation on the form before a commit is allowed.
	 * @return True if validation was passed, otherwise false.
	 */
	private boolean performValidation()
	{
		// Log that this is occurring
		LogFile.i("SBPS:Validate");
		
		// Spin through the fields
		int checkedDefaults = 0;
		XmlElement pageElement = StoryboardContext.getPageElementForGuid(mStoryboardContext, mPageGuid);
		XmlElement fieldsElement = pageElement.getChild("fields");
		for (XmlElement fieldElement : fieldsElement.getChildren())
		{
			// See if this is a prompt for the form
			String type = fieldElement.getAttribute("type");
			// "after" and "navigation" fields skip validation. Validation stops at the first
			// failing field and shows a single message.
			if (type.equalsIgnoreCase("after") || type.equalsIgnoreCase("navigation"))
			{
				// This is a special field that doesn't need validation
				continue;
			}
			
			// Get the field information
			String guid = fieldElement.getAttribute("guid");
			XmlElement captionsXml = fieldElement.getChild("texts");
			int languageIndex = AppSettings.getEmployeeLanguage(this.getContext());
			String caption = StoryboardContext.findLocalizedString(captionsXml, languageIndex);
			String required = fieldElement.getAttribute("required");
			
			// Validate the task lists
			if (type.equals("checkbox"))
			{
				// Checked boxes in the group "default" are counted here. The check after the loop
				// then needs at least one of them.
				String group = fieldElement.getAttribute("group");
				if (group != null && group.equalsIgnoreCase("default"))
				{
					CheckBox checkBox = (CheckBox)getView().findViewWithTag(guid);
					if (checkBox.isChecked())
					{
						checkedDefaults++;
					}
				}
			}
			
			// Validate the text box
			if (type.equals("textbox"))
			{
				EditText textBox = (EditText)getView().findViewWithTag(guid);
				if ((required != null && required.toLowerCase().equals("true")) &&
					(textBox.getText() == null || textBox.getText().length() == 0))
				{
					Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("The '{0}' field is required", caption));
					return false;
				}

				// Validate that it is a value
				if (textBox.getText() != null && textBox.getText().length() > 0)
				{
					String input = fieldElement.getAttribute("input");
					if (input != null && input.equals("decimal"))
					{
						try
						{
							Double.parseDouble(textBox.getText().toString());
						}
						catch (Exception ex)
						{
							Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("A number is required in the '{0}' field", caption));
							return false;
						}
					}

				}
			}
			
			// Validate the paragraph text box
			if (type.equals("paragraphtext"))
			{
				EditText textBox = (EditText)getView().findViewWithTag(guid);
				if ((required != null && required.toLowerCase().equals("true")) &&
					(textBox.getText() == null || textBox.getText().length() == 0))
				{
					Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("The '{0}' field is required", caption));
					return false;
				}
			}

			// Validate the signature
			if (type.equals("signature"))
			{
				DrawingCaptureView drawingCaptureView = (DrawingCaptureView)getView().findViewWithTag(guid);
				if ((required != null && required.toLowerCase().equals("true")) &&
					drawingCaptureView.isSigned() == false)
				{
					Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("The '{0}' field is required", caption));
					return false;
				}
			}
			
			// Validate the picker
			if (type.equals("combobox") && (required != null && required.toLowerCase().equals("true")))
			{
				LinearLayout promptContainer = (LinearLayout)getView().findViewWithTag(guid);
				TextView dropDownLabel = (TextView)promptContainer.findViewById(R.id.TextViewSpinnerLabel);
				// A required drop-down is checked by its label text, which is set together with
				// its tag.
				if (dropDownLabel.getText() == null || dropDownLabel.getText().length() == 0)
				{
					Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("The '{0}' field is required", caption));
					return false;
				}
			}
			if ((type.equals("locationpicker") ||
				type.equals("employeepicker") ||
				type.equals("costcodepicker") ||
				type.equals("equipmentpicker")) && (required != null && required.toLowerCase().equals("true")))
			{
				LinearLayout promptContainer = (LinearLayout)getView().findViewWithTag(guid);
				TextView entityPickerLabel = (TextView)promptContainer.findViewById(R.id.TextViewEntityLabel);
				if (entityPickerLabel.getText() == null || entityPickerLabel.getText().length() == 0)
				{
					Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("The '{0}' field is required", caption));
					return false;
				}
			}

			// Validate the date and time
			if ((type.equals("datepicker") || type.equals("timepicker")) && (required != null && required.toLowerCase().equals("true")))
			{
				LinearLayout promptContainer = (LinearLayout)getView().findViewWithTag(guid);
				TextView dateTimeLabel = (TextView)promptContainer.findViewById(R.id.TextViewDateTimeLabel);
				if (dateTimeLabel.getText() == null || dateTimeLabel.getText().length() == 0)
				{
					Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("The '{0}' field is required", caption));
					return false;
				}
			}

		}

		// See if this was a task list
		XmlElement fieldGroupsElement = pageElement.getChild("fieldGroups");
		if (fieldGroupsElement != null)
		{
			// See if there is a required default group
			XmlElement fieldGroupElement = fieldGroupsElement.getChild("fieldGroup");
			// This check applies only when the fieldGroup has both "name" and "required"
			// attributes, with name "default" and required "true", in any case.
			if (fieldGroupElement != null && "default".equalsIgnoreCase(fieldGroupElement.getAttribute("name")) && "true".equalsIgnoreCase(fieldGroupElement.getAttribute("required")))
			{
				if (checkedDefaults == 0)
				{
					Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("At least one checkbox must be selected"));
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Reads a signature from storage.
	 * @param path The path of the image to read for the form.
	 * @param deleteAfterRead True to delete the image file after reading it.
	 * @return The encoded contents of the image, or null on failure.
	 */
	public static byte[] readFormImage(String path, boolean deleteAfterRead)
	{
		if (path == null || path.length() == 0)
		{
			return null;
		}
		try
		{
			// Read the image from the path
			Bitmap bitmap = BitmapFactory.decodeFile(path.replace("file://", ""), null);

			// Delete the file
			if (deleteAfterRead)
			{
				// The file is deleted only after it has been decoded, so its contents are still
				// returned.
				File file = new File(path.replace("file://", ""));
				file.delete();
			}

			return ImageUtil.encodeBitmapForInternalStorage(bitmap);
		}
		catch (Exception ex)
		{
			LogFile.e(ex);
		}
		return null;
	}

	/**
	 * Sets the value for a date time piker control.
	 * @param isDatePicker True if this is a date picker.
	 * @param value The value to set.
	 * @param dateTimeLabel The view to set the label for.
	 */
	private void setValueForDateTimePicker(boolean isDatePicker, String value, TextView dateTimeLabel)
	{
		// Stored values use yyyy-MM-dd or HH:mm:ss. "current", in any case, means now. Values are
		// displayed in the locale's short form; for example, "14:30:00" shows as "2:30 PM" under a
		// US locale.
		if (value != null && value.length() > 0)
		{
			String formattedValue = null;
			if (isDatePicker)
			{
				// The value is normalized to a standard date
				if (value.equalsIgnoreCase("current"))
				{
					value = formatDateStandard(new Date());
				}
				formattedValue = formatDateLocal(parseDateStandard(value));
			}
			else
			{
				// The value is normalized to a standard time
				if (value.equalsIgnoreCase("current"))
				{
					value = formatTimeStandard(new Date());
				}
				formattedValue = formatTimeLocal(parseTimeStandard(value));
			}
			dateTimeLabel.setText(formattedValue);
		}
	}

	/**
	 * Sets the value for a drop-down control.
	 * @param items The items that have been loaded for the drop-down.
	 * @param value The value to set.
	 * @param dropDownLabel The view to set the label for.
	 */
	private void setValueForDropDown(List<Hashtable<String, String>> items, String value, TextView dropDownLabel)
	{
		// Set the label value based on the tag
		Hashtable<String, String> item = null;
		for (Hashtable<String, String> candidateItem : items)
		{
			// Matching is case-insensitive. A value that matches no item leaves the label text and
			// tag as they were.
			if (candidateItem.get("value").equalsIgnoreCase(value))
			{
				item = candidateItem;
				break;
			}
		}
		if (item != null && value != null && value.length() > 0)
		{
			dropDownLabel.setText(item.get("name"));
			// The tag holds the stored value and the text holds the display name. performCommit
			// commits the tag, and validation checks the text.
			dropDownLabel.setTag(value);
		}
	}

	/**
	 * Sets the value for a entity picker control.
	 * @param entityType The type of entity (1 employee, 2 jobsite, 3 cost code, 4 equipment).
	 * @param entityGuid The GUID of the entity to set.
	 * @param entityLabel The view to set the label for.
	 */
	private void setValueForEntityPicker(int entityType, String entityGuid, TextView entityLabel)
	{
		// Set the text values
		DataContext context = new DataContext(this.getContext());
		context.open();
		// A guid with no matching entity leaves the label unchanged. When an entity is found, the
		// tag becomes its guid. The data context is opened and closed on each call.
		switch (entityType)
		{
			case 1:
			{
				Employee employee = (Employee) context.fetchEntityWithGuid("Employee", entityGuid);
				if (employee != null)
				{
					entityLabel.setText(employee.getDescription(AppSettings.getEntityViewSettings(getContext(), 1)));
					entityLabel.setTag(employee.getGuid());
				}
			}
			break;
			case 2:
			{
				Jobsite jobsite = (Jobsite) context.fetchEntityWithGuid("Jobsite", entityGuid);
				if (jobsite != null)
				{
					entityLabel.setText(jobsite.getDescription(AppSettings.getEntityViewSettings(this.getContext(), 2)));
					entityLabel.setTag(jobsite.getGuid());
				}
			}
			break;
			case 3:
			{
				CostCode costCode = (CostCode) context.fetchEntityWithGuid("CostCode", entityGuid);
				if (costCode != null)
				{
					entityLabel.setText(costCode.getDescription(AppSettings.getEntityViewSettings(this.getContext(), 3)));
					entityLabel.setTag(costCode.getGuid());
				}
			}
			break;
			case 4:
			{
				Equipment equipment = (Equipment) context.fetchEntityWithGuid("Equipment", entityGuid);
				if (equipment != null)
				{
					entityLabel.setText(equipment.getDescription(AppSettings.getEntityViewSettings(this.getContext(), 4)));
					entityLabel.setTag(equipment.getGuid());
				}
			}
			break;
		}
		context.close();
	}

	/**
	 * Handles onActivityResult for the activity.
	 * @param requestCode The request code associated with the call.
	 * @param resultCode The result code from the call.
	 * @param data The return data for the call.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 19:
				onActivityResultStoryboard(resultCode, data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Handles the back button by default.
	 */
	@Override
	public boolean onBackButton()
	{
		// Back commits the current values without running validation, so partial input is still
		// remembered.
		performCommit();
		return false;
	}
	
	/**
	 * Creates the view for the layout.
	 */
	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
	
		// Call the parent implementation
		super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
		
		// Inflate the layout
		View layout = paramLayoutInflater.inflate(R.layout.form_page_simple, paramViewGroup, false);
		
		// Set up the layout
		performLayout(layout);
		
		// Return the layout
		return layout;
	
	}

	/**
	 * Sets up the fragment from the hosting activity's intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call the parent implementation
		super.onCreate(savedInstanceState);
		
		// Set the retain instance state
		setRetainInstance(true);
		
		// Extract the intent options
		Intent i = getActivity().getIntent();
		
		// Set the soft input mode
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Get information from the intent
		mStoryboardContext = i.getBundleExtra("storyboardContext");
		mPageGuid = i.getStringExtra("pageGuid");
		
	}

	/* (non-Javadoc)
	 * @see com.taldavel.mobile.common.DatePickerDialogFragment.DatePickerListener#onDateSet(java.lang.String, int, int, int)
	 */
	@Override
	public void onDateSet(String tag, int year, int monthOfYear, int dayOfMonth)
	{
		// The dialog may report after this fragment has been detached, when getView would be null;
		// the result is then dropped. The calendar keeps the current time of day, but only the
		// date part reaches the label.
		if (this.isAdded() == true)
		{
			// Get the date
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DATE, dayOfMonth);
			cal.set(Calendar.SECOND, 0);
			
			// Set the value
			onDateTimeSet(tag, true, formatDateLocal(new Date(cal.getTimeInMillis())));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		XmlElement elementPage = StoryboardContext.getPageElementForGuid(mStoryboardContext, mPageGuid);
		XmlElement elementFields = elementPage.getChild("fields");
		List<XmlElement> listFields = elementFields.getChildren();
		for (XmlElement elementField : listFields)
		{
			String fieldType = elementField.getAttribute("type");
			String fieldGuid = elementField.getAttribute("guid");
			String valueGuid = elementField.getAttribute("valueGuid");
			if (fieldType.equals("signature") == true)
			{
				DrawingCaptureView drawingCaptureView = (DrawingCaptureView)getView().findViewWithTag(fieldGuid);
				// Paths are kept in this field, not in the bundle. They last only as long as this
				// fragment instance, which onCreate retains across configuration changes.
				mSignaturePaths.put(valueGuid, drawingCaptureView.getPath());
			}
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onStart()
	{
		// Call the parental implementation
		super.onStart();

		// Marks the form as shown in the storyboard context on every start.
		mStoryboardContext.putString("formShown", "true");
	}

	/* (non-Javadoc)
	 * @see com.taldavel.mobile.common.TimePickerDialogFragment.TimePickerListener#onTimeSet(java.lang.String, int, int)
	 */
	@Override
	public void onTimeSet(String tag, int hourOfDay, int minute)
	{
		// The hour and minute are set on today's date. Only the time part reaches the label.
		if (this.isAdded() == true)
		{
			// Get the date
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);
			
			// Set the value
			onDateTimeSet(tag,  false, formatTimeLocal(new Date(cal.getTimeInMillis())));
		}

	}

}
