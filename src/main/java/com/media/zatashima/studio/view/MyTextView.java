/*
 * A text view that picks a Roboto weight from a styled attribute when it is constructed.
 * applyTypeface reads a type number and the saved app language from the default shared
 * preferences. It then sets either a bundled font (1 thin, 2 or 3 medium, 4 bold, anything else
 * regular) or, for Korean below Lollipop, the current typeface, made bold for types 4 and above.
 * On API 17 and 19, or without attributes, nothing changes, and on any failure it logs and keeps
 * the current typeface.
 */
package com.media.zatashima.studio.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.media.zatashima.studio.AttrIds;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;

@SuppressLint("AppCompatCustomView")
public class MyTextView extends TextView {

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, attrs);
    }

    public void applyTypeface(Context context, AttributeSet attributeSet){
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
            if(attributeSet != null){
                try{
                    int selectedType;
                    boolean isKor;
                    TypedArray a = context.obtainStyledAttributes(attributeSet, AttrIds.myTextView);
                    // The type number is read with getColor, which returns the attribute as an
                    // int; when it is missing the value is 0, which maps to regular.
                    selectedType = a.getColor(0, 0);

                    a.recycle();
                    Typeface typeface = null;
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    // Only a saved language equal to ko, ignoring case, leads to the Korean path;
                    // when no value is saved it defaults to en.
                    String lang = prefs.getString("setting_language", "en");
                    isKor = ("ko").equalsIgnoreCase(lang);
                    if(isKor && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                        // On this path no bundled font is loaded: types 4 and above get bold, all
                        // lower ones keep the current typeface at NORMAL.
                        if(selectedType >= 4){
                            setTypeface(getTypeface(), Typeface.BOLD);
                            return;
                        }
                        typeface = getTypeface();
                    }
                    else{
                        // Example: type 3 loads roboto_medium, the same as 2; type 7 falls to
                        // default and loads roboto_regular.
                        switch(selectedType){
                            default:
                                typeface = ResourcesCompat.getFont(getContext(), R.font.roboto_regular);
                                break;
                            case 1:
                                typeface = ResourcesCompat.getFont(getContext(), R.font.roboto_thin);
                                break;
                            case 2:
                            case 3:
                                typeface = ResourcesCompat.getFont(getContext(), R.font.roboto_medium);
                                break;
                            case 4:
                                typeface = ResourcesCompat.getFont(getContext(), R.font.roboto_bold);
                                break;
                        }
                    }
                    // With NORMAL the chosen font is applied as is, so the weight comes from the
                    // font file rather than a synthetic style.
                    setTypeface(typeface, Typeface.NORMAL);
                }
                catch(Exception e){
                    // A font that fails to load or a failed attribute read ends here, and the text
                    // keeps its current typeface.
                    AppUtils.logException(e);
                    setTypeface(getTypeface(), Typeface.NORMAL);
                }
            }
        }
    }
}
