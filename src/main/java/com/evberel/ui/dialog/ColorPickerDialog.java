/*
 * Lets the user choose an ARGB color with a hue wheel, saturation, value and alpha seek bars, and
 * two grids of preset colors, one for normal drawing and one for highlighting. The current choice
 * is kept both as hue, saturation, value and alpha fields and as pickedColor, and every control
 * rebuilds pickedColor from those parts. oldColor is a baseline shown in a second preview and
 * restored on cancel. The starting color and marker mode come from saved state first, then the
 * fragment arguments, then FreehandAnnotationHandler. On OK the choice is written back to that
 * handler, as a highlight color in marker mode and as a normal color otherwise.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.ColorPickerView;

@SuppressWarnings("DeprecatedIsStillUsed")
public class ColorPickerDialog extends DialogFragment
{
    private TextView colorPreview;
    private TextView colorPreviewOld;

    private GridView predefinedColorsGrid;
    private GridView highlightColorsGrid;
    private LinearLayout seekBarContainer;
    private SeekBar alphaSeekBar;
    private SeekBar saturationSeekBar;
    private SeekBar valueSeekBar;
    private TextView alphaText;
    private TextView saturationText;
    private TextView valueText;
    private ColorPickerView colorWheel;

    /**
     * Hue as given by Color.colorToHSV, in degrees from 0 to 360. Saturation and value run from 0
     * to 1, and alpha from 0 to 255.
     */
    private float hue;
    private float saturation;
    private float value;
    private int alpha;
    /**
     * pickedColor is the color being edited. oldColor fills the "old" preview, is restored by
     * cancel and becomes pickedColor on OK.
     */
    private int pickedColor;
    private int oldColor;

    //Indicator to know if the user entered the highlight colors dialog
    private boolean markerMode;

    private Dialog dialog;

    /**
     * No marker flag is stored, so onCreateDialog uses the handler's marker mode.
     */
    public static ColorPickerDialog newInstance(final int color)
    {
        ColorPickerDialog picker = new ColorPickerDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("pickedColor", color);
        picker.setArguments(bundle);
        return picker;
    }

    public static ColorPickerDialog newInstance(final int color, boolean isMarkerMode)
    {
        ColorPickerDialog picker = new ColorPickerDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("pickedColor",color);
        bundle.putBoolean("freehand_markerMode", isMarkerMode);
        picker.setArguments(bundle);
        return  picker;
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState)
    {
        //Get the color which was used before entering the dialog
        int usedColor = FreehandAnnotationHandler.sharedInstance().getUsedColor();
        //Indicates if the marker mode is used
        boolean isMarkerMode = FreehandAnnotationHandler.sharedInstance().isMarkerModeUsed();
        //Values passed to the factory take precedence over the handler's state
        Bundle arguments = getArguments();
        // Factory arguments override the handler values, and a missing key keeps the handler value
        // as the default.
        if (arguments != null)
        {
            usedColor = arguments.getInt("pickedColor", usedColor);
            isMarkerMode = arguments.getBoolean("freehand_markerMode", isMarkerMode);
        }
        //Check if the simple color picker shall be used
        boolean useSimpleColorPicker = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_simple_color_picker),
                AppContext.mResources.getBoolean(R.bool.pref_default_use_simple_color_picker));

        //Refresh the marker mode boolean
        if(savedInstanceState != null &&  savedInstanceState.containsKey("freehand_markerMode"))
        {
            // Saved state comes before the arguments, so a recreated dialog keeps its mode.
            this.markerMode = savedInstanceState.getBoolean("freehand_markerMode");
        }
        else
        {
            this.markerMode = isMarkerMode;
        }

        //Check if a new picked color is available
        if(savedInstanceState != null  &&  savedInstanceState.containsKey("pickedColor"))
        {
            usedColor = savedInstanceState.getInt("pickedColor");
        }
        // Both colors start equal, so the two previews match when the dialog opens.
        this.pickedColor = usedColor;
        this.oldColor    = usedColor;

        AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.mCurrentActivity);

        builder.setTitle(AppContext.mResources.getString(R.string.color_picker_dialog_title));

        @SuppressWarnings("SameParameterValue") View view = AppContext.getLayoutInflater(true).inflate(R.layout.dialog_color_pick_layout, null);
        builder.setView(view);

        //Get the color wheel
        this.colorWheel = view.findViewById(R.id.color_picker_wheel);
        this.colorWheel.setOnColorHueChangeListener(hueChangeListener);
        // The simple picker hides the wheel and all seek bars, leaving only the preset grids.
        this.colorWheel.setVisibility(useSimpleColorPicker ? View.GONE : View.VISIBLE);

        //Container for the seek bars
        this.seekBarContainer =  view.findViewById(R.id.color_picker_seekbar_container);
        this.seekBarContainer.setVisibility(useSimpleColorPicker ? View.GONE : View.VISIBLE);

        //Alpha seek bar for the selected color
        this.alphaSeekBar = view.findViewById(R.id.color_picker_alpha_seekbar);
        this.alphaSeekBar.setOnSeekBarChangeListener(alphaChangeListener);
        // Disable alpha component in marker mode
        this.alphaSeekBar.setEnabled(!this.markerMode);
        // In marker mode the alpha bar is disabled and hidden, so alpha stays at the starting
        // color's value.
        this.alphaSeekBar.setVisibility(this.markerMode ? View.GONE : View.VISIBLE);

        //saturation seek bar for the selected color
        this.saturationSeekBar = view.findViewById(R.id.color_picker_saturation_seekbar);
        this.saturationSeekBar.setOnSeekBarChangeListener(saturationChangeListener);

        //Value seek bar for the selected color
        this.valueSeekBar = view.findViewById(R.id.color_picker_value_seekbar);
        this.valueSeekBar.setOnSeekBarChangeListener(valueChangeListener);

        //Background of the selected color
        this.colorPreview = view.findViewById(R.id.color_picker_color_preview);

        //Background of the "old" selected color
        this.colorPreviewOld    = view.findViewById(R.id.color_picker_color_preview_old);

        //Set a click listener on the selected color
        this.colorPreview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passing true commits the current color as the new baseline, so the old preview
                // changes to match it.
                setPickedColor(pickedColor, true);
            }
        });

        //Set a click listener on the "old" selected color
        this.colorPreviewOld.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passing false brings the baseline color back without moving the baseline itself.
                setPickedColor(oldColor, false);
            }
        });

        this.saturationText = (TextView)view.findViewById(R.id.color_picker_saturation_text);
        this.valueText      = (TextView)view.findViewById(R.id.color_picker_value_text);
        this.alphaText      = (TextView)view.findViewById(R.id.color_picker_alpha_text);

        //Get the grid of the predefined colors
        this.predefinedColorsGrid = view.findViewById(R.id.color_picker_predefined_colors_grid);
        this.predefinedColorsGrid.setAdapter(new ColorPickerPredefinedColorsAdapter(R.array.color_palette_predefined_colors));
        this.predefinedColorsGrid.setOnItemClickListener(this.colorItemClickListener);
        // Only one grid is visible: highlight presets in marker mode, normal presets otherwise.
        this.predefinedColorsGrid.setVisibility(this.markerMode ? View.GONE : View.VISIBLE);

        //Get the grid of predefined highlight colors
        this.highlightColorsGrid = (GridView)view.findViewById(R.id.color_picker_predefined_highlightcolors_grid);
        this.highlightColorsGrid.setAdapter(new ColorPickerPredefinedColorsAdapter(R.array.color_palette_predefined_highlightcolors));
        this.highlightColorsGrid.setOnItemClickListener(this.colorItemClickListener);
        this.highlightColorsGrid.setVisibility(this.markerMode ? View.VISIBLE : View.GONE);

        //Set the picked color in all Views( e.g. seekbars, background, etc)
        this.setPickedColor(this.pickedColor,true);

        //Set the text of all seekbars
        String saturationText    = String.format(AppContext.mResources.getString(R.string.color_picker_saturation_text), this.saturationSeekBar.getProgress());
        String valueText         = String.format(AppContext.mResources.getString(R.string.color_picker_value_text),this.valueSeekBar.getProgress());
        // Alpha text uses the real alpha, not the bar progress, which is offset by the minimum
        // alpha.
        String alphaText         = String.format(AppContext.mResources.getString(R.string.color_picker_alpha_text), this.alpha);
        this.saturationText.setText(saturationText);
        this.valueText.setText(valueText);
        this.alphaText.setText(alphaText);

        //Create the Neg. Button with listener
        builder.setNegativeButton(AppContext.mResources.getString(R.string.cancelText), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                //If the user pushes cancel we want to keep the old color
                pickedColor = oldColor;
            }
        });

        //Create the pos. Button with listener
        builder.setPositiveButton(AppContext.mResources.getString(R.string.okText), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                //If the user keeps this color all the other selected colors aren't needed anymore
                oldColor = pickedColor;

                if (markerMode)
                {
                    // The mode chosen when the dialog opened decides which handler setter receives
                    // the color.
                    FreehandAnnotationHandler.sharedInstance().setPickedHighlightColor(pickedColor);
                }
                else
                {
                    FreehandAnnotationHandler.sharedInstance().setPickedColor(pickedColor);
                }

            }
        });

        //Create the dialog
        this.dialog = builder.create();
        //Update the preview values
        this.updatePreviews();

        return this.dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Guards against a null bundle so the puts below always have a target.
        if (outState == null)
        {
            outState = new Bundle();
        }
        super.onSaveInstanceState(outState);
        // Saved under the same keys as the arguments, and onCreateDialog checks saved state first.
        // oldColor is not saved, so after recreation the baseline equals the last picked color.
        outState.putInt("pickedColor", this.pickedColor);
        outState.putBoolean("freehand_markerMode", this.markerMode);
    }

    public int getPickedColor()
    {
        return this.pickedColor;
    }

    @Override
    public void show( FragmentManager fragmentManager,  String tag)
    {
        // Runs pending transactions so that findFragmentByTag sees fragments from committed
        // transactions. A dialog already present under the tag is then not added a second time.
        fragmentManager.executePendingTransactions();

        if (fragmentManager.findFragmentByTag(tag) == null)
        {
            super.show(fragmentManager, tag);
        }
        this.updatePreviews();
    }

    /**
     * For example, 0x80FF0000 gives hue 0, saturation 1, value 1 and alpha 128, so the saturation
     * and value bars move to 100. The null checks let this run before onCreateDialog has built the
     * views, updating only the fields.
     */
    public void setPickedColor(int pickedColor, boolean resetOldColor)
    {
        this.pickedColor = pickedColor;
        if (resetOldColor)
        {
            this.oldColor = pickedColor;
        }

        float[] hsv = new float[3];
        Color.colorToHSV(this.pickedColor, hsv);
        this.hue        = hsv[0];
        this.saturation = hsv[1];
        this.value      = hsv[2];
        this.alpha      = Color.alpha(this.pickedColor);

        if (this.colorWheel != null)
        {
            this.colorWheel.setColorHue(this.hue);
        }

        if (this.saturationSeekBar != null)
        {
            // Progress is the float times 100, truncated, so a saturation of 0.555 shows as 55.
            this.saturationSeekBar.setProgress((int) (this.saturation * 100));
        }

        if (this.valueSeekBar != null)
        {
            this.valueSeekBar.setProgress((int) (this.value * 100));
        }

        if (this.alphaSeekBar != null)
        {
            int alphaMinValue = AppContext.mResources.getInteger(R.integer.color_picker_alpha_min_value);
            // The alpha bar starts at the minimum alpha from resources. For example, with a
            // minimum of 20, an alpha of 255 gives progress 235.
            this.alphaSeekBar.setProgress(this.alpha - alphaMinValue);
        }

        this.updatePreviews();
    }

    /**
     * Repaints both preview swatches from pickedColor and oldColor, skipping views that do not
     * exist yet.
     */
    private void updatePreviews()
    {
        if (this.colorPreview != null)
        {
            this.colorPreview.setBackgroundColor(this.pickedColor);
            this.colorPreview.invalidate();
        }

        if (this.colorPreviewOld != null)
        {
            this.colorPreviewOld.setBackgroundColor(this.oldColor);
            this.colorPreviewOld.invalidate();
        }
    }

    private AdapterView.OnItemClickListener colorItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // when clicking a predefined color, set it instantly

            final ColorItemHolder holder = (ColorItemHolder) view.getTag();
            // Without a holder in the tag, the click is ignored.
            if (holder != null)
            {
                // remember the current color as the old one
                oldColor = pickedColor;

                // set new color
                setPickedColor(holder.color, false);
            }
        }
    };

    private ColorPickerView.OnColorHueChangeListener hueChangeListener = new ColorPickerView.OnColorHueChangeListener()
    {
        @Override
        public void onColorHueSelectionSet(float hue)
        {
            SIGNificantLog.d("onColorHueSet: " + hue);
            updateColorFromHue(hue);
        }

        @Override
        public void onColorHueSelectionChanged(float hue)
        {
            SIGNificantLog.d("onColorHueChanged: " + hue);
            updateColorFromHue(hue);
        }

        // Only the hue changes; the current alpha, saturation and value are reused and the seek
        // bars stay as they are.
        private void updateColorFromHue(float hue)
        {
            // hue changed, update dependant value
            ColorPickerDialog.this.hue = hue;
            ColorPickerDialog.this.pickedColor = Color.HSVToColor(ColorPickerDialog.this.alpha , new float[]{
                    ColorPickerDialog.this.hue,
                    ColorPickerDialog.this.saturation,
                    ColorPickerDialog.this.value});

            ColorPickerDialog.this.updatePreviews();
        }
    };

    private SeekBar.OnSeekBarChangeListener saturationChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Only user drags rebuild the color. The programmatic setProgress in setPickedColor,
            // whose value is truncated, therefore cannot overwrite the exact saturation.
            if (fromUser)
            {
                int maxSaturation = AppContext.mResources.getInteger(R.integer.color_picker_saturation_max_value);
                // For example, with a maximum of 100, a progress of 50 gives a saturation of 0.5.
                ColorPickerDialog.this.saturation = ((float) progress) / maxSaturation;
                ColorPickerDialog.this.pickedColor = Color.HSVToColor(ColorPickerDialog.this.alpha, new float[]{
                        ColorPickerDialog.this.hue,
                        ColorPickerDialog.this.saturation,
                        ColorPickerDialog.this.value});
                ColorPickerDialog.this.updatePreviews();
            }

            // The label follows every progress change, programmatic ones included.
            if (ColorPickerDialog.this.saturationText != null)
            {
                String saturationText = String.format(AppContext.mResources.getString(R.string.color_picker_saturation_text), progress);
                ColorPickerDialog.this.saturationText.setText(saturationText);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {

        }
    };

    private SeekBar.OnSeekBarChangeListener valueChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // As with saturation, only user drags change the stored value and color.
            if (fromUser)
            {
                int maxValue = AppContext.mResources.getInteger(R.integer.color_picker_value_max_value);
                ColorPickerDialog.this.value = ((float) progress) / maxValue;
                ColorPickerDialog.this.pickedColor = Color.HSVToColor(ColorPickerDialog.this.alpha , new float[]{
                        ColorPickerDialog.this.hue,
                        ColorPickerDialog.this.saturation,
                        ColorPickerDialog.this.value});

                ColorPickerDialog.this.updatePreviews();
            }

            if (ColorPickerDialog.this.valueText != null)
            {
                String valueText = String.format(AppContext.mResources.getString(R.string.color_picker_value_text), progress);
                ColorPickerDialog.this.valueText.setText(valueText);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {

        }
    };

    private SeekBar.OnSeekBarChangeListener alphaChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            int alphaMinValue = AppContext.mResources.getInteger(R.integer.color_picker_alpha_min_value);
            // Adds the minimum back before the fromUser check, so both the stored alpha and the
            // label use the real alpha, not the bar position.
            progress += alphaMinValue;

            if (fromUser)
            {
                ColorPickerDialog.this.alpha = progress;
                ColorPickerDialog.this.pickedColor = Color.HSVToColor(ColorPickerDialog.this.alpha, new float[]{
                        ColorPickerDialog.this.hue,
                        ColorPickerDialog.this.saturation,
                        ColorPickerDialog.this.value});

                ColorPickerDialog.this.updatePreviews();
            }

            if (ColorPickerDialog.this.alphaText != null)
            {
                String alphaText = String.format(AppContext.mResources.getString(R.string.color_picker_alpha_text), progress);
                ColorPickerDialog.this.alphaText.setText(alphaText);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {

        }
    };

    /**
     * Supplies one swatch per entry of an integer array resource. With no array, getCount is 0.
     */
    public class ColorPickerPredefinedColorsAdapter extends BaseAdapter
    {
        private int[] colors;

        public ColorPickerPredefinedColorsAdapter(int colorResource)
        {
            this.colors = AppContext.mResources.getIntArray(colorResource);
        }

        @Override 
        public int getCount()
        {
            return this.colors != null ? this.colors.length : 0;
        }

        @Override
        public Integer getItem(int position)
        {
            // An index outside the array, or a missing array, yields 0 instead of throwing.
            return this.colors != null && position >= 0 && position < this.colors.length ? this.colors[position] : 0;
        }

        @Override
        public long getItemId(int position)
        {
            // Every item reports id 0; clicks find their color through the view's tag.
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ColorItemHolder holder;
            // A new row view is inflated only when none is recycled; recycled views reuse the
            // holder stored in their tag.
            if (convertView == null)
            {
                convertView      = AppContext.getLayoutInflater(true).inflate(R.layout.color_item_layout, null);
                holder           = new ColorItemHolder();
                holder.colorView = convertView.findViewById(R.id.color_item);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ColorItemHolder)convertView.getTag();
            }

            // The color is written into the holder on every bind, so the click listener reads the
            // color of the swatch currently shown, even in a recycled view.
            holder.color = this.colors[position];
            holder.colorView.setBackgroundColor(holder.color);
            // The inner swatch takes no clicks or focus, so touches reach the GridView and fire
            // its item click listener.
            holder.colorView.setClickable(false);
            holder.colorView.setFocusable(false);
            holder.colorView.setFocusableInTouchMode(false);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }
    }

    /**
     * Stored in each row view's tag: the swatch view and the color it currently shows.
     */
    static class ColorItemHolder
    {
        public ImageView colorView;
        public int color;
    }
}
