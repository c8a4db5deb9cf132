package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AbgangItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;

import java.util.List;

/**
 * Adapter to display the AbgangItems for an article
 */
public class AbgangItemAdapter
		extends ArrayAdapter<AbgangItem>
{
	/**
	 * Flag if the information displayed as summary
	 */
	private final boolean summary;

	/**
	 * Initialises the AbgangItemAdapter with the given parameters
	 * @param context The Context for deriving resources
	 * @param resource The resource id of the view layout
	 * @param abgangItems The AbgangItems for the article
	 * @param summary The flag, if the information is displayed as summary or not
	 */
	public AbgangItemAdapter(Context context, int resource, List<AbgangItem> abgangItems, boolean summary)
	{
		super(context, resource, abgangItems);
		this.summary = summary;
	}

	/**
	 * Public entry point so callers can refresh the list after changing the AbgangItems from
	 * outside.
	 */
	public void notifyChanged()
	{
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AbgangItem item = getItem(position);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// A new row is inflated on every call and convertView is ignored. A recycled row could
		// still carry the TextWatcher of an earlier item and write counts into it.
		View convertViewFilled = inflater.inflate(R.layout.abgang_record_list_row, parent, false);

		setInfo(convertViewFilled, item);
		initCounts(convertViewFilled, item);

		return convertViewFilled;
	}

	/**
	 * Sets the textviews for records general information, charge an validation date on the given view
	 *
	 * @param view The view to set the text
	 * @param item The item to set the information
	 */
	private void setInfo(View view, AbgangItem item)
	{
		TextView textView = (TextView) view.findViewById(R.id.abgang_record_name_text_view);
		textView.setText(item.getRecordInfo());

		// The charge line appears only for items that are not clothes and have chargen exactly 1.
		// Otherwise the charge view keeps the visibility set in the layout.
		if(item.getType() != ConsumerGoodsType.CLOTHES && item.getChargen() != null && item.getChargen() == 1)
		{
			textView = (TextView) view.findViewById(R.id.abgang_record_charge_text_view);
			textView.setVisibility(View.VISIBLE);
			textView.setText(getChargeText(item));
		}
	}

	/**
	 * Creates the charge information
	 * @param item The Item with the charge information
	 * @return The charge information as text
	 */
	private String getChargeText(AbgangItem item)
	{
		String text = item.getCharge();
		// generate charge a text with validation date
		if(item.getAblaufDatum() != null && !item.getAblaufDatum().isEmpty())
		{
			// The date is appended only when present. For a charge "A1" the text becomes "A1, "
			// followed by the localised date.
			text += ", " + DateConverter.getLocalFormattedDate(item.getAblaufDatum(), getContext());
		}


		return text;
	}

	/**
	 * Creates the editText and textview for displaying
	 * @param view The convertView with the given item as text
	 * @param item The item with the counts
	 */
	private void initCounts(View view, AbgangItem item)
	{
		TextView bestandTextView = (TextView) view.findViewById(R.id.abgang_bestand_text_view);
		EditText meldEditText = (EditText) view.findViewById(R.id.abgang_melde_edit_text);

		// In summary mode the real count is shown read-only and the edit field is hidden.
		// Otherwise the expected count is shown as stock and the real count becomes editable.
		if(summary)
		{
			bestandTextView.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(item.getRealCount())));
			meldEditText.setVisibility(View.GONE);
		}
		else
		{
			bestandTextView.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(item.getExpectedCount())));
			initRealCount(meldEditText, item);
		}
	}

	/**
	 * Creates the count edittext for the user to change the count of the item
	 * @param realCount The count edittext
	 * @param item The item to be changed
	 */
	private void initRealCount(EditText realCount, AbgangItem item)
	{
		// The initial text is set before the watcher is attached, so filling the field does not
		// write back into the item.
		realCount.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(item.getRealCount())));
		realCount.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String str = s.toString();
				try
				{
					item.setRealCount(NumberFormatUtil.replaceDelimiter(str));
				} catch(NumberFormatException e)
				{
					// Unparseable input resets both the item and the field to zero. setText("0")
					// runs this watcher once more with "0".
					item.setRealCount(0.0);
					realCount.setText("0");
				}
			}
		});

		// The first touch on an unfocused field focuses it, selects all text and consumes the
		// event, so typing replaces the old value. Later touches pass through for normal cursor
		// handling.
		realCount.setOnTouchListener((view, event) ->
		{
			EditText edit = (EditText) view;
			if(!edit.isFocused())
			{
				edit.requestFocus();
				edit.selectAll();
				return true;
			}
			return false;
		});
	}
}
