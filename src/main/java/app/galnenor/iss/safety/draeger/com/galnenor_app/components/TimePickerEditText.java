/*
 * Text field that opens a TimePickerClearDialog when it gains focus, or when it is tapped while
 * already focused, and keeps the chosen hour and minute in a Calendar. The text is shown in the
 * device's time format, with ":00" appended in test mode. Clear empties only the text and leaves
 * the Calendar as it was. setTime loads a starting value and sets test mode; getTextString
 * converts the shown text for the database.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimePickerEditText extends EditText {

  private Context context;
  private final Calendar myCalendar = Calendar.getInstance();
  private boolean isTest;

  public TimePickerEditText(Context context) {
     super(context);
     // Listeners are not set up in the layout editor preview.
     if(!isInEditMode()){
         initialize(context);
     }
  }

  public TimePickerEditText(Context context, AttributeSet attrs) {
     super(context, attrs);
     if(!isInEditMode()){
         initialize(context);
     }
  }

  public TimePickerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
     super(context, attrs, defStyleAttr);
     if(!isInEditMode()){
         initialize(context);
     }
  }

  private final TimePickerDialog.OnTimeSetListener timeSetListener =
          (view, hourOfDay, minute) -> {
      // The picked time is applied only while the picker view is shown.
      if(view.isShown()){
          myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
          myCalendar.set(Calendar.MINUTE, minute);
          updateLabel();
      }
  };

  private void initialize(Context context){
      this.context = context;

      setFocusableInTouchMode(true);
      setOnFocusChangeListener((v, hasFocus) -> {
          if(hasFocus){
              showTimePicker();
          }
      });
      setOnClickListener(v -> {
          // The first tap opens the picker through the focus change, so a click opens it only when
          // the field already has focus, which avoids a second dialog.
          if(isFocused()){
              showTimePicker();
          }
      });
  }

  public void updateLabel(){
      DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
      this.setText(format.format(myCalendar.getTime()) + (isTest? ":00" : ""));
  }

  private void showTimePicker(){
      TimePickerClearDialog timePickerDialog = new TimePickerClearDialog(
          context,
          timeSetListener,
          myCalendar.get(Calendar.HOUR_OF_DAY),
          myCalendar.get(Calendar.MINUTE));

      timePickerDialog.show();
      // Buttons exist only after show(), so they are overridden here. Clear empties the text but
      // keeps the Calendar, so getTime still returns the last picked time.
      timePickerDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
          TimePickerEditText.this.setText("");
          timePickerDialog.cancel();
      });
      timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> timePickerDialog.cancel());
  }

  public String getTextString(){
      // Needs the view to have been created with an Activity context because of the cast; the same
      // ":00" suffix as updateLabel is appended in test mode.
      return DateConverter.getDbFormattedTime(this.getText().toString(), (Activity) context) + (isTest ? ":00" : "");
  }

  public Date getTime() {
      return myCalendar.getTime();
  }

  public void setTime(Date time, boolean isTest){
      myCalendar.setTime(time);
      this.isTest = isTest;
      updateLabel();
  }
}
