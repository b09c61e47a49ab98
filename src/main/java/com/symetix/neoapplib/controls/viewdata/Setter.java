/*
 * Writes string values from a data set into Android views, with a DataSetType choosing how: plain
 * or HTML text, counters hidden at zero, images, check boxes, visibility, bold text, background
 * colour, or dates shown with weekday and month names from app resources. getInstance(Context)
 * creates the single shared instance and loads those names into static arrays. getInstance()
 * without a context throws until that has happened. getDate and the date case of set rely on the
 * arrays being filled.
 */
package com.symetix.neoapplib.controls.viewdata;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.neoapplib.R;
import com.symetix.neoapplib.db.DataSetType;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class  Setter {
    private static Setter instance;

    /**
     * Twelve month names, January first, which replace the month symbols when a pattern uses MMMM.
     */
    public static String[] russianMon;
    /**
     * Has eight entries because DateFormatSymbols indexes weekdays by Calendar constants, with
     * SUNDAY being 1, so slot 0 is an unused placeholder.
     */
    public static String[] russianWeek;

    public static Setter getInstance(Context context) {
        // Once the instance is built it is returned and the context is ignored, so the names stay
        // as they were first loaded.
        if (instance != null) {
            return instance;
        }

        instance = new Setter();
        russianMon = new String[]{
                (String) context.getResources().getText(R.string.month_jan),
                (String) context.getResources().getText(R.string.month_feb),
                (String) context.getResources().getText(R.string.month_march),
                (String) context.getResources().getText(R.string.month_apr),
                (String) context.getResources().getText(R.string.month_may),
                (String) context.getResources().getText(R.string.month_june),
                (String) context.getResources().getText(R.string.month_july),
                (String) context.getResources().getText(R.string.month_aug),
                (String) context.getResources().getText(R.string.month_sept),
                (String) context.getResources().getText(R.string.month_okt),
                (String) context.getResources().getText(R.string.month_nov),
                (String) context.getResources().getText(R.string.month_dec)
        };

        russianWeek = new String[]{
                (String) context.getResources().getText(R.string.week_nop),
                (String) context.getResources().getText(R.string.week_sunday),
                (String) context.getResources().getText(R.string.week_monday),
                (String) context.getResources().getText(R.string.week_tuesday),
                (String) context.getResources().getText(R.string.week_wednesday),
                (String) context.getResources().getText(R.string.week_thursday),
                (String) context.getResources().getText(R.string.week_friday),
                (String) context.getResources().getText(R.string.week_saturday)
        };

        return instance;
    }

    public static Setter getInstance() throws Exception {
        if (instance != null) {
            return instance;
        }
        // Callers without a context must run after getInstance(Context) has been called once.
        throw new Exception("context initialisation required first");
    }

    /**
     * Converts a year-month-day string into "weekday, day month" using the resource names,
     * printing the day without a leading zero, so 07 becomes 7.
     */
    public String getDate(String input) {
        SimpleDateFormat parser_SDF = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        try {
            // parse reads from the start of the string and need not consume all of it, so a value
            // with a trailing time part still yields its date.
            d = parser_SDF.parse(input);
        } catch (ParseException e) {
            // As in STRING_TO_CUTE_DATE, text that is not a date is returned as it is.
            e.printStackTrace();
            return input;
        }

        // Only the months and weekdays are replaced, and all other symbols come from the default
        // locale. Four or more E or M letters select the full names, which are these arrays.
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        symbols.setMonths(russianMon);
        symbols.setWeekdays(russianWeek);

        SimpleDateFormat formatter = new SimpleDateFormat("EEEEE, d MMMM", symbols);
        return formatter.format(d);
    }

    /**
     * set_type must be non-null, because a switch on a null enum throws, while a null view does
     * nothing. Each case casts view to the widget type it needs, so a mismatched view throws
     * ClassCastException.
     */
    public void set(
            final String     value,
            final View       view,
            final DataSetType    set_type,
            IImageDisplayer  image_displayer,
            final ISetterCallback callback
    ) {
        if( view == null )
            return;

        switch( set_type ) {
            case STRING_TO_TEXTVIEW_SIMPLE: {
                view.setVisibility( View.VISIBLE );
                ((TextView) view).setText( value );
                break;
            }
            case STRING_TO_TEXTVIEW_HTML: {
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(Html.fromHtml(value));
                break;
            }
            // value must be non-null. "0" hides the view so an empty counter takes no space, and
            // any other text, even an empty one, is shown.
            case STRING_TO_TEXTVIEW_CNT: {
                if (!value.equals("0")) {
                    view.setVisibility( View.VISIBLE );
                    ((TextView) view).setText( value );
                } else
                    view.setVisibility(View.GONE);
                break;
            }
            // Works like the counter case but wraps the value in brackets, so "5" shows as "(5)".
            case STRING_TO_HEADER_TEXTVIEW_CNT: {
                if (!value.equals("0")) {
                    view.setVisibility( View.VISIBLE );
                    ((TextView) view).setText( "(" + value + ")" );
                } else
                    view.setVisibility(View.GONE);
                break;
            }
            // Only the exact text "true" shows the image. Anything else makes it INVISIBLE, which,
            // unlike GONE, keeps its layout space.
            case STRING_TO_IMAGE_BLINK: {
                view.setVisibility( View.VISIBLE );
                ((ImageView) view).setVisibility( value.equals("true") ? View.VISIBLE : View.INVISIBLE );
                break;
            }
            case STRING_TO_CUTE_DATE: {
                // A value that fails to parse is shown as raw text, and an empty or null one hides
                // the view.
                SimpleDateFormat parser_SDF = new SimpleDateFormat( "yyyy-MM-dd" );
                Date d = null;
                try {
                    d = parser_SDF.parse(value );
                    DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
                    symbols.setMonths(russianMon);
                    symbols.setWeekdays(russianWeek);

                    SimpleDateFormat formatter = new SimpleDateFormat("EEEEE, d MMMM", symbols);
                    view.setVisibility( View.VISIBLE );
                    ((TextView) view).setText( formatter.format( d ) );
                } catch (ParseException | NullPointerException e) {
                    e.printStackTrace();
                    if( value == null || value.length() == 0 )
                        view.setVisibility( View.GONE );
                    else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(value);
                    }
                }
                break;
            }
            case STRING_TO_TEXTVIEW_MEDIUM: {
                if (value == null || value.length() <= 0) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(value);
                }
                break;
            }
            // image_displayer must be non-null here. Its result is ignored, and the view's
            // visibility is left as it was.
            case STRING_TO_IMAGEVIEW: {
                ImageView image_view = (ImageView) view;

                image_displayer.displayImage(value, image_view);

                break;
            }
            // Visibility follows the result of displayImage, so a missing or failed image takes no
            // layout space.
            case STRING_TO_IMAGEVIEW_OR_GONE: {
                ImageView image_view = (ImageView) view;

                if(
                        image_displayer == null ||
                                value == null ||
                                value.length() == 0
                        ) {
                    image_view.setVisibility(View.GONE);
                    break;
                }

                if(image_displayer.displayImage(value, image_view)) {
                    Log.d("SETTER", "IMG DISPLAYED");
                    image_view.setVisibility(View.VISIBLE);
                } else {
                    Log.d("SETTER", "IMG NOT DISPLAYED");
                    image_view.setVisibility(View.GONE);
                }
                break;
            }
            // value must be non-null. Empty text leaves the box and any earlier listener
            // untouched; otherwise every value except "0" checks the box.
            case BOOL_TO_CHECKBOX_STATE: {
                if (value.length() > 0) {
                    ((CheckBox) view).setChecked( !value.equals( "0" ) );
                    if( callback != null )
                        ((CheckBox) view).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        // Reads the state after the click has toggled it and
                                        // reports it as a single Boolean inside an Object array.
                                        Object[] cb_val = new Object[] {((CheckBox) arg0).isChecked()};
                                        callback.callback( DataSetType.BOOL_TO_CHECKBOX_STATE, cb_val );
                                    }
                                }
                        );
                }
                break;
            }
            // Null, empty and "0" hide the view, and anything else, including "false", shows it.
            case BOOL_TO_VISIBILITY: {
                if(
                        value == null ||
                        value.length() <= 0 ||
                        value.equals("0")
                        )
                    view.setVisibility(View.GONE);
                else
                    view.setVisibility(View.VISIBLE);
                break;
            }
            case BOOL_TO_BOLDED: {
                TextView textView = (TextView) view;
                // Uses the same truth test as the check box case: non-empty and not "0" means
                // bold. value must be non-null.
                if (value.length() > 0 && !value.equals("0")) {
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    textView.setTypeface(Typeface.DEFAULT);
                }
                break;
            }
            case INT_TO_BGCOLOR: {
                try {
                    Log.d("SETTER", "INT_TO_BGCOLOR: " + value);
                    // Parsing as a long and then narrowing lets unsigned 32-bit values up to
                    // 4294967295 through; for example, "4278190335" becomes 0xFF0000FF.
                    int color = (int) Long.parseLong(value);

                    int  b = color        & 0xff;
                    int  g = (color >> 8)  & 0xff;
                    int  r = (color >> 16) & 0xff;
                    int  a = (color >> 24) & 0xff;

                    // a non-black colour without alpha is treated as opaque
                    if(a == 0 && (r != 0 || g != 0 || b != 0))
                        a = 255;

                    // Example: "16711680" is 0x00FF0000, which has alpha 0 and red 255, so it
                    // becomes the opaque 0xFFFF0000, while "0" stays fully transparent black.
                    color = ((a & 0xff) << 24) |
                            ((r & 0xff) << 16) |
                            ((g & 0xff) << 8)  |
                            (b & 0xff);

                    Log.d("SETTER", "r: " + r);
                    Log.d("SETTER", "g: " + g);
                    Log.d("SETTER", "b: " + b);
                    Log.d("SETTER", "a: " + a);
                    view.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(color);
                } catch(Throwable t) {
                    // Any failure, such as null or non-numeric text, hides the view instead of
                    // throwing.
                    t.printStackTrace();
                    view.setVisibility(View.GONE);
                }
                break;
            }
            // Types not handled here leave the view unchanged.
            default: {
                break;
            }
        }
    }
}
